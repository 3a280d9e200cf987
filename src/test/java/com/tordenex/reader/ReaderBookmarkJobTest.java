package com.tordenex.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.ascendlearning.navigate2ereader.R;
import com.tordenex.bookshelf.BookshelfActivity;
import com.tordenex.main.AppRun;
import com.tordenex.main.PlatformTabHost;
import com.tordenex.main.PostingResultReceiver;
import com.tordenex.main.ShelfActions;
import com.tordenex.main.OpenPageDatabaseHelper;
import com.tordenex.main.StandInServer;
import com.tordenex.overview.ActivityOverview;
import com.tordenex.reader.bridge.ReaderWebBridge;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The bookmark button has the page mark the place; the bookmark is stored and listed in the
 * overview, one deleted there is gone from the server after the next sync, and one opened there
 * has the reader show its place.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PostingResultReceiver.class, PlatformTabHost.class, PlatformTabHost.PlatformTabSpec.class})
public class ReaderBookmarkJobTest {

    @Rule
    public final StandInServer server = new StandInServer();

    @Test
    public void aBookmarkFromThePageIsStoredListedAndDeleted() throws Exception {
        BookshelfActivity shelf = AppRun.logIn(server.url(), "alice@example.com", "alice-pass");
        ShelfActions.download(shelf, "organization", "b100");
        ReaderActivity reader = ReaderRun.open(shelf, "b100");
        WebView web = reader.findViewById(R.id.webView);

        shadowOf(reader).clickMenuItem(R.id.item_bookmark);
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().startsWith("javascript:notifyJSObservers('renderBookmark'"));

        // The page answers with the bookmark of the place shown.
        JSONObject mark = new JSONObject().put("id", "bm-1").put("spineId", "p2").put("positionPercent", 10)
                .put("title", "Why leaves are green").put("chapterId", "c1").put("topicId", "t2");
        ReaderWebBridge bridge = (ReaderWebBridge) shadowOf(web).getJavascriptInterface("webViewInterface");
        bridge.updateData(new JSONObject().put("actionType", 104).put("dataType", 4)
                .put("stringParams", mark.toString()).toString());

        JSONObject stored = OpenPageDatabaseHelper.getInstance().getBookmarks("b100");
        JSONArray marks = stored.getJSONArray("bookmarksData");
        assertEquals(1, marks.length());
        assertEquals("bm-1", marks.getJSONObject(0).getString("id"));
        assertTrue(stored.getBoolean("isDirty")); // sent with the next sync

        ExpandableListView list = bookmarksInOverview(reader).findViewById(R.id.list_bookmarks);
        assertTrue(texts(list).toString(), texts(list).contains("Why leaves are green"));

        // A second bookmark; save & sync sends the whole list.
        JSONObject other = new JSONObject(mark.toString()).put("id", "bm-2").put("positionPercent", 60);
        bridge.updateData(new JSONObject().put("actionType", 104).put("dataType", 4)
                .put("stringParams", other.toString()).toString());
        ExpandableListView both = bookmarksInOverview(reader).findViewById(R.id.list_bookmarks);
        shadowOf(reader).clickMenuItem(R.id.item_save_sync);
        assertTrue(AppRun.waitFor(() -> !stored().optBoolean("isDirty", true), 20000));

        // Deleted in the list: the page tells the app (updateData 105 / 4) and it leaves the database.
        // After the next sync the server's answer, which the app keeps, holds only the other bookmark.
        // The row is bound from a row view that showed the other bookmark, as a scrolled list recycles it.
        onRow(both, "bm-1", (topic, i) -> topic.getAdapter().getView(i, topic.getAdapter().getView(1 - i, null, topic), topic)
                .findViewWithTag("delete_bm-1").performClick());
        ReaderPage.pageDeletesBookmark(reader);
        assertEquals("[\"bm-2\"]", ids(stored().getJSONArray("bookmarksData")));
        shadowOf(reader).clickMenuItem(R.id.item_save_sync);
        assertTrue(AppRun.waitFor(() -> !stored().optBoolean("isDirty", true), 20000));
        assertEquals("[\"bm-2\"]", ids(stored().getJSONArray("bookmarksData")));

        // Opened in the overview's list: the overview hands the bookmark back, and the page shows its place, which is kept.
        ActivityOverview overview = bookmarksInOverview(reader);
        onRow(overview.findViewById(R.id.list_bookmarks), "bm-2", (topic, i) -> topic.performItemClick(null, i, 0));
        assertTrue(overview.isFinishing());
        shadowOf(reader).receiveResult(overview.getIntent(), shadowOf(overview).getResultCode(), shadowOf(overview).getResultIntent());
        assertEquals("bm-2", ReaderPage.lastNotified(reader, "moveToBookmarkNative"));
        ReaderPage.pageOpensBookmark(reader);
        String place = ReaderRun.libraryField("b100", "lastReadLocation");
        assertTrue(place, place.contains("\"spineId\":\"p2\"") && place.contains("\"positionPercent\":60"));
    }

    /** Opens the reader's overview on its bookmarks tab. */
    private static ActivityOverview bookmarksInOverview(ReaderActivity reader) {
        shadowOf(reader).clickMenuItem(R.id.item_toc);
        Intent tocIntent = shadowOf(reader).getNextStartedActivityForResult().intent;
        ActivityOverview overview = Robolectric.buildActivity(ActivityOverview.class, tocIntent).setup().get();
        ((TabHost) overview.findViewById(R.id.tabhost)).setCurrentTabByTag("bookmarks");
        AppRun.waitFor(() -> overview.findViewById(R.id.list_bookmarks) != null, 5000);
        return overview;
    }

    private static JSONObject stored() {
        return OpenPageDatabaseHelper.getInstance().getBookmarks("b100");
    }

    private static String ids(JSONArray marks) throws Exception {
        JSONArray ids = new JSONArray();
        for (int i = 0; i < marks.length(); i++) {
            ids.put(marks.getJSONObject(i).getString("id"));
        }
        return ids.toString();
    }

    /** Acts on a bookmark's row (found by its delete button) in the list's topic lists: the topic list and the row's position. */
    private static void onRow(ExpandableListView list, String id, BiConsumer<ListView, Integer> action) {
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                ListView topic = adapter.getChildView(g, c, false, null, list).findViewById(R.id.listview_);
                for (int i = 0; i < topic.getAdapter().getCount(); i++) {
                    if (topic.getAdapter().getView(i, null, topic).findViewWithTag("delete_" + id) != null) {
                        action.accept(topic, i);
                        return;
                    }
                }
            }
        }
        throw new AssertionError("no row for " + id);
    }

    /** Every text the list's rows show, with all groups open. */
    private static List<String> texts(ExpandableListView list) {
        List<String> texts = new ArrayList<>();
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            collect(adapter.getGroupView(g, true, null, list), texts);
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                collect(adapter.getChildView(g, c, c == adapter.getChildrenCount(g) - 1, null, list), texts);
            }
        }
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
