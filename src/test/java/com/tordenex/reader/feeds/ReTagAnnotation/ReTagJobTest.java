package com.tordenex.reader.feeds.ReTagAnnotation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.ascendlearning.navigate2ereader.R;
import com.tordenex.main.AppRun;
import com.tordenex.main.StandInServer;
import com.tordenex.main.mediator.OpenPageFacade;
import com.tordenex.reader.ReaderActivity;
import com.tordenex.reader.ReaderPage;
import com.tordenex.reader.annotation.feeds.FeedAnnotationController;
import com.tordenex.reader.bridge.ReaderWebBridge;

import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A note whose text is gone from a new book version is placed again on a new selection. */
@RunWith(RobolectricTestRunner.class)
public class ReTagJobTest {

    @Rule
    public final StandInServer server = new StandInServer();

    @Test
    public void orphanedNoteIsPlacedOnTheSelection() throws Exception {
        ReaderActivity reader = ReaderPage.open(server.url(), "alice@example.com", "alice-pass", "b100");
        String id = ReaderPage.createNote(reader, "Stomata open at night.");
        // The page no longer finds the note's text and reports it without a place.
        FeedAnnotationController annotations = (FeedAnnotationController) OpenPageFacade.getInstance().O3("ANNOTATION_PROXY");
        JSONObject orphan = annotations.findAnnotation(id).toJson().put("startRange", -1).put("endRange", -1);
        ReaderWebBridge.getInstance().updateData(new JSONObject().put("actionType", 122).put("dataType", 3)
                .put("stringParams", orphan.toString()).toString());

        ReaderPage.chooseFromSelectionMenu(reader, R.id.re_tag_annotation);
        ReaderPage.answerSelectionFree();
        Intent retagIntent = shadowOf(reader).getNextStartedActivity();
        ReTagAnnotationActivity retag = Robolectric.buildActivity(ReTagAnnotationActivity.class, retagIntent).setup().get();
        ListView orphans = retag.findViewById(R.id.listview_orphan_annotations);
        assertTrue(AppRun.waitFor(() -> orphans.getAdapter() != null && orphans.getAdapter().getCount() == 1, 10000));
        orphans.getAdapter().getView(0, null, orphans).findViewWithTag(id).performClick();
        retag.findViewById(R.id.btnApply).performClick();

        JSONObject request = new JSONObject(ReaderPage.lastNotified(reader, "processAnnotation"));
        assertEquals("retag", request.getString("action"));
        assertEquals(id, request.getJSONObject("data").getString("id"));
        // The page anchors the note on the selection and reports it back.
        request.getJSONObject("data").put("startRange", 120).put("endRange", 150).put("spineId", "p2");
        ReaderWebBridge.getInstance().updateData(new JSONObject().put("actionType", 122).put("dataType", 3)
                .put("stringParams", request.getJSONObject("data").toString()).toString());
        AppRun.waitFor(() -> false, 100);

        assertEquals(List.of("120 p2 1"), ReaderPage.query(
                "SELECT startRange || ' ' || spineId || ' ' || dirty FROM Annotations WHERE id = ?", id));
        assertEquals(0, annotations.getVisibleAnnotations().size());
    }
}
