package com.tordenex.main;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ascendlearning.navigate2ereader.R;
import com.tordenex.bookshelf.BookshelfActivity;
import com.tordenex.bookshelf.model.Book;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * What a user does on the bookshelf and its book items: press their buttons, pick from their menu,
 * download a book, pull to refresh; and what the tests read back from the shelf.
 */
public final class ShelfActions {

    private ShelfActions() {
    }

    /** Goes to the shelf tab that lists the book (when the shelf shows tabs) and returns the book. */
    public static Book book(BookshelfActivity shelf, String tab, String id) {
        if (shelf.getTabHost() != null) {
            shelf.getTabHost().setCurrentTabByTag(tab);
            AppRun.waitFor(() -> findTagged(shelf, id) != null, 5000);
        }
        for (Book b : shelf.getBooksForTab(tab)) {
            if (b.getBookId().equals(id)) {
                return b;
            }
        }
        throw new AssertionError(id);
    }

    public static View findTagged(BookshelfActivity shelf, String tag) {
        return shelf.getWindow().getDecorView().findViewWithTag(tag);
    }

    /** Clicks the shelf view with this tag (e.g. "downloadBtn_b100", or a book id for its cover). */
    public static void press(BookshelfActivity shelf, String tag) {
        assertTrue(AppRun.waitFor(() -> findTagged(shelf, tag) != null, 5000));
        findTagged(shelf, tag).performClick();
    }

    /**
     * Runs the app until the activity opens a screen of this type and returns its intent; other
     * screens opened meanwhile (such as the first-launch help overlay) are passed over.
     */
    public static Intent nextStarted(Activity from, Class<? extends Activity> type, long timeoutMs) {
        final Intent[] found = new Intent[1];
        AppRun.waitFor(() -> {
            Intent next;
            while ((next = shadowOf(from).getNextStartedActivity()) != null) {
                if (type.getName().equals(next.getComponent().getClassName())) {
                    found[0] = next;
                    return true;
                }
            }
            return false;
        }, timeoutMs);
        return found[0];
    }

    /** Picks the entry with this key (e.g. "Logout", "Help Overlay", "language") in the shelf's drawer. */
    public static void chooseFromDrawer(BookshelfActivity shelf, String key) {
        ListView drawer = shelf.findViewById(R.id.left_drawer);
        int i = 0;
        while (!shelf.getMenuList().getItem(i).equals(key)) {
            i++;
        }
        drawer.performItemClick(null, i, i);
    }

    /** Opens the book's menu with its "more" button and picks the entry with this label. */
    public static void chooseFromBookMenu(BookshelfActivity shelf, String bookId, String label) {
        press(shelf, "moreBtn_" + bookId);
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertTrue(AppRun.waitFor(() -> menu.findViewWithTag(label) != null, 5000));
        View entry = menu.findViewWithTag(label);
        View row = entry;
        while (row.getParent() != menu) {
            row = (View) row.getParent();
        }
        int position = menu.getPositionForView(row);
        menu.performItemClick(entry, position, menu.getItemIdAtPosition(position));
    }

    /**
     * Has the app download the book as a user does: the book's download button on the shelf, then
     * the system's download manager and the app's download service run until the book is marked
     * downloaded. Tests that use it run with @Config(shadows = PostingResultReceiver.class).
     */
    public static Book download(BookshelfActivity shelf, String tab, String bookId) {
        press(shelf, "downloadBtn_" + bookId);
        Book book = book(shelf, tab, bookId);
        if (!SystemDownloads.run(() -> book.getDownloadStatus() == 1, 30000)) {
            throw new AssertionError("the download of " + bookId + " did not finish");
        }
        return book;
    }

    /**
     * Pulls the shelf down to refresh it. The pull gesture ends in the layout's refresh listener;
     * this calls it as the gesture would. Returns the layout, which shows the refresh until it ends.
     */
    public static SwipeRefreshLayout pullToRefresh(BookshelfActivity shelf) {
        SwipeRefreshLayout pull = shelf.findViewById(R.id.swipeRefreshLayoutGridView);
        pull.setRefreshing(true);
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(pull, "mListener").onRefresh();
        return pull;
    }

    /** On a device the app sees its own task with the shelf on top; Robolectric lists no tasks unless told. */
    public static void shelfOnTop(BookshelfActivity shelf) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = shelf.getComponentName();
        shadowOf((ActivityManager) shelf.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(task));
    }

    /** The ids of the books, in their order (none for no list). */
    public static List<String> ids(List<Book> books) {
        List<String> ids = new ArrayList<>();
        if (books != null) {
            for (Book book : books) {
                ids.add(book.getBookId());
            }
        }
        return ids;
    }
}
