package com.tordenex.overview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ExpandableListView;
import android.widget.TabWidget;
import android.widget.TextView;

import app.core.event.AppEvent;

import com.ascendlearning.navigate2ereader.R;
import com.tordenex.bookshelf.BookshelfActivity;
import com.tordenex.bookshelf.model.Book;
import com.tordenex.main.AppRun;
import com.tordenex.main.PlatformTabHost;
import com.tordenex.main.PostingResultReceiver;
import com.tordenex.main.ShelfActions;
import com.tordenex.main.StandInServer;
import com.tordenex.main.SystemDownloads;
import com.tordenex.reader.ReaderActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Tapping a book that is not downloaded opens its overview with its tabs (from the shelf:
 * overview, contents, enrichments, quizzes; the reader's overview adds bookmarks); the overview
 * downloads it, and a row of its table of contents opens the reader there.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PostingResultReceiver.class, PlatformTabHost.class, PlatformTabHost.PlatformTabSpec.class})
public class OverviewJobTest {

    @Rule
    public final StandInServer server = new StandInServer();

    @Test
    public void tocRowOpensTheReaderAtThatChapter() throws Exception {
        BookshelfActivity shelf = AppRun.logIn(server.url(), "alice@example.com", "alice-pass");
        Book book = ShelfActions.book(shelf, "organization", "b100");

        ShelfActions.press(shelf, "b100");
        Intent opened = ShelfActions.nextStarted(shelf, ActivityOverview.class, 20000);
        assertNotNull(opened);
        ActivityOverview overview = Robolectric.buildActivity(ActivityOverview.class, opened).setup().get();

        assertEquals("Plants and Light", ((TextView) overview.findViewById(R.id.txt_book_title_overview)).getText().toString());
        assertEquals(List.of(overview.getString(R.string.OVERVIEW), overview.getString(R.string.COMMON_TAB_CONTENT),
                overview.getString(R.string.COMMON_TAB_ENRICHMENT), overview.getString(R.string.COMMON_TAB_QUIZZES)),
                tabTitles(overview));

        // The overview's download button downloads the book.
        overview.findViewById(R.id.btn_read).performClick();
        assertTrue(SystemDownloads.run(() -> book.getDownloadStatus() == 1, 20000));

        // The contents tab lists the chapters; the second one opens the reader there.
        ExpandableListView toc = showContents(overview);
        clickChapter(toc, 1);

        assertTrue(overview.isFinishing());
        assertEquals(1, shadowOf(overview).getResultCode());
        JSONObject chosen = new JSONObject(shadowOf(overview).getResultIntent().getStringExtra("data"));
        assertEquals("b100", chosen.getString("key"));
        assertEquals("pages/p3.xhtml", chosen.getString("href"));
        assertEquals("p3", chosen.getString("idref"));

        // The shelf gets the result and opens the reader with it.
        ShelfActions.shelfOnTop(shelf);
        shadowOf(shelf).receiveResult(opened, 1, shadowOf(overview).getResultIntent());
        Intent reader = ShelfActions.nextStarted(shelf, ReaderActivity.class, 10000);
        assertNotNull(reader);
        assertEquals("b100", reader.getStringExtra("key"));
        assertEquals("pages/p3.xhtml", reader.getStringExtra("href"));
    }

    @Test
    public void aSampleBookOpensOnlyItsSampleChapters() throws Exception {
        BookshelfActivity shelf = AppRun.logIn(server.url(), "alice@example.com", "alice-pass");
        // b200 is a sample: a portal subscription with isSample; only chapter 1 is marked forSample.
        Book book = ShelfActions.book(shelf, "portal", "b200");
        assertTrue(book.hasPortalAccess());

        // Its portal tab is hidden after a login with a server address (model type 2), so the tap on
        // its cover is sent as the shelf's event.
        shelf.update(null, new AppEvent("showOverview", "b200"));
        Intent opened = ShelfActions.nextStarted(shelf, ActivityOverview.class, 20000);
        assertNotNull(opened);
        ActivityOverview overview = Robolectric.buildActivity(ActivityOverview.class, opened).setup().get();
        overview.findViewById(R.id.btn_read).performClick();
        assertTrue(SystemDownloads.run(() -> book.getDownloadStatus() == 1, 20000));

        ExpandableListView toc = showContents(overview);
        clickChapter(toc, 1);
        assertFalse(overview.isFinishing());

        clickChapter(toc, 0);
        assertTrue(overview.isFinishing());
        JSONObject chosen = new JSONObject(shadowOf(overview).getResultIntent().getStringExtra("data"));
        assertEquals("pages/p1.xhtml", chosen.getString("href"));
    }

    /** Scrolls the table of contents to the chapter's row and taps it. */
    private static void clickChapter(ExpandableListView toc, int chapter) {
        int position = toc.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(chapter));
        toc.setSelection(position);
        assertTrue(AppRun.waitFor(() -> toc.getFirstVisiblePosition() == position, 5000));
        toc.performItemClick(toc.getChildAt(0), position, toc.getItemIdAtPosition(position));
    }

    private static List<String> tabTitles(ActivityOverview overview) {
        TabWidget tabs = overview.findViewById(android.R.id.tabs);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.add(((TextView) tabs.getChildTabViewAt(i).findViewById(android.R.id.title)).getText().toString());
        }
        return titles;
    }

    private static ExpandableListView showContents(ActivityOverview overview) {
        ((android.widget.TabHost) overview.findViewById(R.id.tabhost)).setCurrentTabByTag("contents");
        assertTrue(AppRun.waitFor(() -> {
            ExpandableListView list = overview.findViewById(R.id.list_contents);
            return list != null && list.getChildCount() >= 2;
        }, 5000));
        return overview.findViewById(R.id.list_contents);
    }
}
