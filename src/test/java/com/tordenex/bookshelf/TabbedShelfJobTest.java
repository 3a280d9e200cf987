package com.tordenex.bookshelf;

import static com.tordenex.main.ShelfActions.ids;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabWidget;
import android.widget.TextView;

import app.common.net.HttpClient2;
import app.core.event.AppEvent;

import com.ascendlearning.navigate2ereader.R;
import com.tordenex.main.AppRun;
import com.tordenex.main.PlatformTabHost;
import com.tordenex.main.ShelfActions;
import com.tordenex.main.StandInServer;
import com.tordenex.main.api.ApiUrls;
import com.tordenex.overview.ActivityOverview;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A default-server user (the server field left blank) gets the shelf with tabs: each tab shows its
 * books, a borrowed book is returned from its menu, and the reader refuses an expired loan.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PlatformTabHost.class, PlatformTabHost.PlatformTabSpec.class})
public class TabbedShelfJobTest {

    @Rule
    public final StandInServer server = new StandInServer();

    @Test
    public void eachTabShowsItsBooksAndABorrowedBookIsReturnedFromItsMenu() {
        BookshelfActivity shelf = AppRun.logInDefaultServer(server.url(), "alice@example.com", "alice-pass");
        TabWidget strip = shelf.getTabHost().getTabWidget();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < strip.getTabCount(); i++) {
            labels.add(((TextView) strip.getChildTabViewAt(i).findViewById(R.id.tabsText)).getText().toString());
        }
        assertEquals(List.of("Bought", "Borrowed", "Assigned", "E-Reader 1.0"), labels);
        // The strip is as high as a tab, not as the screen.
        assertEquals(Math.round(48 * shelf.getResources().getDisplayMetrics().density), strip.getHeight());

        // Each tab, tapped, shows its books and no "No books available."; the empty tab shows that message.
        tap(shelf, 0);
        assertOnScreen(shelf, "b200");
        tap(shelf, 1);
        assertOnScreen(shelf, "b300");
        tap(shelf, 2);
        assertOnScreen(shelf, "b100", "b400");
        tap(shelf, 3);
        TextView noBooks = shelf.findViewById(R.id.txtNoResultFound);
        assertTrue(noBooks.isShown());
        assertEquals(shelf.getString(R.string.BOOKSHELF_NO_BOOKS_AVAILABLE), noBooks.getText().toString());

        // Alice's loan of b300 expired in 2020: on the Borrowed tab the reader refuses it (the
        // event the cover of a downloaded book posts) and the overview opens, marked expired.
        tap(shelf, 1);
        ShelfActions.shelfOnTop(shelf);
        AppRun.clearStarted();
        shelf.update(null, new AppEvent("showReader", "{\"key\":\"b300\"}"));
        Intent refused = AppRun.nextStarted(shelf, 20000);
        assertNotNull(refused);
        assertEquals(ActivityOverview.class.getName(), refused.getComponent().getClassName());
        assertEquals("expired", refused.getStringExtra("bookStatus"));

        // Returned from its menu, the loan leaves the shelf (the "borrow a book" slot, id "0", stays) and the server.
        ShelfActions.chooseFromBookMenu(shelf, "b300", shelf.getString(R.string.BOOKSHELF_RETURN_BOOK));
        assertTrue(AppRun.waitFor(() -> ids(shelf.getBooksForTab("library")).equals(List.of("0"))
                && !onScreen(shelf, "b300"), 20000));
        String onServer = new HttpClient2().post(ApiUrls.getBookshelfUrl(), "{\"books\":[]}", null);
        assertTrue(onServer, onServer.contains("\"b100\""));
        assertFalse(onServer, onServer.contains("\"b300\""));
    }

    /** Taps the tab in the tab strip. */
    private static void tap(BookshelfActivity shelf, int tab) {
        shelf.getTabHost().getTabWidget().getChildTabViewAt(tab).performClick();
        AppRun.waitFor(() -> false, 500);
    }

    /** The books' covers are visible on the screen and the no-books message is not. */
    private static void assertOnScreen(BookshelfActivity shelf, String... bookIds) {
        for (String id : bookIds) {
            assertTrue(id, AppRun.waitFor(() -> onScreen(shelf, id), 5000));
        }
        assertFalse(((TextView) shelf.findViewById(R.id.txtNoResultFound)).isShown());
    }

    /** A cover of the book takes up some of the screen (a recycled item view may keep a hidden one). */
    private static boolean onScreen(BookshelfActivity shelf, String bookId) {
        return onScreen(shelf.getWindow().getDecorView(), bookId);
    }

    private static boolean onScreen(View view, String bookId) {
        if (bookId.equals(view.getTag()) && view.isShown() && view.getGlobalVisibleRect(new Rect())) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (onScreen(((ViewGroup) view).getChildAt(i), bookId)) {
                return true;
            }
        }
        return false;
    }
}
