/*
 * A highlight is made from the selection menu with the second colour button, then reopened by
 * tapping it on the page. The share control in its popup menu leads to group sharing. The test
 * checks three things: the page was sent an update, the page's reported annotation lists the
 * group, and exactly one dirty row stores it.
 */
package com.tordenex.reader.annotation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.PopupWindow;

import com.ascendlearning.navigate2ereader.R;
import com.tordenex.main.AppRun;
import com.tordenex.main.StandInServer;
import com.tordenex.reader.ReaderActivity;
import com.tordenex.reader.ReaderPage;

import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A teacher shares a highlight with a group from the highlight's menu on the page. */
@RunWith(RobolectricTestRunner.class)
public class ShareHighlightJobTest {

    @Rule
    public final StandInServer server = new StandInServer();

    @Test
    public void highlightIsSharedWithTheGroup() throws Exception {
        ReaderActivity reader = ReaderPage.open(server.url(), "bob@example.com", "bob-pass", "b100");

        ReaderPage.chooseFromSelectionMenu(reader, R.id.highlight_annotation);
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btnColor2).performClick();
        ReaderPage.pageChecksSelection();
        JSONObject highlight = ReaderPage.pageCreatesAnnotation(reader);
        String id = highlight.getString("id");
        assertEquals("highlight", highlight.getString("type"));

        ReaderPage.tapAnnotation(id);
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView items = menu.getContentView().findViewById(R.id.listViewPopupWindow);
        // The popup list's rows exist only once the adapter builds them. Row 0 is therefore built
        // directly, and its share control is found by the tag share_ plus the annotation id.
        items.getAdapter().getView(0, null, items).findViewWithTag("share_" + id).performClick();
        ReaderPage.shareWithGroup("g501");
        JSONObject shared = ReaderPage.pageUpdatesAnnotation(reader);

        // The page gets an update action rather than a create, since sharing changes the highlight
        // that already exists.
        assertEquals("update", new JSONObject(ReaderPage.lastNotified(reader, "processAnnotation")).getString("action"));
        assertTrue(shared.getJSONArray("groups").toString().contains("g501"));
        List<String> stored = ReaderPage.query("SELECT groups FROM Annotations WHERE id = ? AND dirty = 1", id);
        // Exactly one dirty row with this id must exist, and its groups column must name the
        // group.
        assertEquals(1, stored.size());
        assertTrue(stored.get(0).contains("g501"));
    }
}
