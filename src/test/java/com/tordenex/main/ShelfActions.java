package com.tordenex.main;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.tordenex.bookshelf.BookshelfActivity;
import com.tordenex.bookshelf.model.Book;

import org.robolectric.RuntimeEnvironment;

/** What a user does on the bookshelf's book items: press their buttons and pick from their menu. */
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
}
