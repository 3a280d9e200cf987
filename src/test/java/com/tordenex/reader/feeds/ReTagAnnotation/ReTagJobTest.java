/*
 * Checks that a note whose text the page no longer finds can be anchored again on a new selection.
 * The test creates a note, makes the page report it without a place, and checks the stored row. It
 * then starts the re-tag command from the selection menu, picks the note in the orphan list and
 * applies it. Finally it checks the retag request sent to the page and the row stored after the
 * page reports the update.
 */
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
        ReaderPage.pageFindsNoPlaceFor(id);
        // The query joins startRange and spineId with a space, so "-1 p1" is a start of -1 on
        // spine item p1.
        assertEquals(List.of("-1 p1"), ReaderPage.query("SELECT startRange || ' ' || spineId FROM Annotations WHERE id = ?", id));

        ReaderPage.chooseFromSelectionMenu(reader, R.id.re_tag_annotation);
        ReaderPage.pageChecksSelection();
        Intent retagIntent = shadowOf(reader).getNextStartedActivity();
        ReTagAnnotationActivity retag = Robolectric.buildActivity(ReTagAnnotationActivity.class, retagIntent).setup().get();
        ListView orphans = retag.findViewById(R.id.listview_orphan_annotations);
        // Polls until the orphan list holds exactly the one note.
        assertTrue(AppRun.waitFor(() -> orphans.getAdapter() != null && orphans.getAdapter().getCount() == 1, 10000));
        // The row's clickable view is found by the note id set as its tag.
        orphans.getAdapter().getView(0, null, orphans).findViewWithTag(id).performClick();
        retag.findViewById(R.id.btnApply).performClick();

        // The last processAnnotation message sent to the page must be a retag action for this
        // note's id.
        JSONObject request = new JSONObject(ReaderPage.lastNotified(reader, "processAnnotation"));
        assertEquals("retag", request.getString("action"));
        assertEquals(id, request.getJSONObject("data").getString("id"));
        // The page anchors the note on the selection and reports it back.
        ReaderPage.pageUpdatesAnnotation(reader);

        // After the update the row reads startRange 28 on spine p1 with dirty set to 1.
        assertEquals(List.of("28 p1 1"), ReaderPage.query(
                "SELECT startRange || ' ' || spineId || ' ' || dirty FROM Annotations WHERE id = ?", id));
        // No annotation is left in the controller's visible list.
        assertEquals(0, annotations.getVisibleAnnotations().size());
    }
}
