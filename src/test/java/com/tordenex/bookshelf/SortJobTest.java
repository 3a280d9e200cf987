/*
 * Robolectric test of the shelf's sort dialog. It logs in against the server rule and runs the
 * sort screen through its activity-for-result round trip with the choose helper. After each choice
 * it checks the book order of the "organization" tab. choose presses the sort button and builds
 * the SortByView activity from the captured intent. It then picks an option by its label, applies,
 * and hands the dialog's result code and intent back to the shelf, pausing and resuming the shelf
 * around it. The last part checks that the stored sort order is read again when the shelf reloads
 * its list on resume.
 */
package com.tordenex.bookshelf;

import static com.tordenex.main.ShelfActions.ids;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.ascendlearning.navigate2ereader.R;
import com.taldatra.util.AppUtils;
import com.tordenex.bookshelf.model.Book;
import com.tordenex.main.AppRun;
import com.tordenex.main.StandInServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** The sort dialog reorders the shelf and the order is kept for later refreshes. */
@RunWith(RobolectricTestRunner.class)
public class SortJobTest {

    @Rule
    public final StandInServer server = new StandInServer();

    @Test
    public void theChosenSortReordersTheShelfAndStays() {
        // The controller, not just the activity, is kept so the test can pause and resume the
        // shelf.
        ActivityController<BookshelfActivity> shelf = AppRun.logInController(server.url(), "alice@example.com", "alice-pass");
        // Baseline order before any sort is chosen; the later assertions compare against it.
        assertEquals(List.of("b100", "b400"), ids(shelf.get().getBooksForTab("organization")));

        // "Plants and Light" (b100), "Everyday Chemistry" (b400): A-Z puts b400 first.
        choose(shelf, R.string.BOOKSHELF_NAME_A_Z);
        assertEquals(List.of("b400", "b100"), ids(shelf.get().getBooksForTab("organization")));

        // Recently added: b100 came in 2024, b400 in 2023.
        choose(shelf, R.string.BOOKSHELF_RECENTLY_ADDED);
        assertEquals(List.of("b100", "b400"), ids(shelf.get().getBooksForTab("organization")));

        // The order is saved, and the shelf keeps it when it is refreshed.
        choose(shelf, R.string.BOOKSHELF_NAME_A_Z);
        // Choosing A-Z stores "ascending" through AppUtils, which is where a later load reads it.
        assertEquals("ascending", AppUtils.getInstance().getSortOrder(shelf.get()));
        // The current list object is held so the refresh can be detected by identity.
        ArrayList<Book> sorted = shelf.get().getBooksForTab("organization");
        shelf.pause().resume();
        // Compares by reference, because the refreshed list has the same contents; a new object
        // shows the reload happened, and the next assertion shows it was sorted again.
        assertTrue(AppRun.waitFor(() -> shelf.get().getBooksForTab("organization") != sorted, 20000));
        assertEquals(List.of("b400", "b100"), ids(shelf.get().getBooksForTab("organization")));
    }

    /** Presses "Sort by", picks the option in the dialog, applies, and returns to the shelf. */
    private static void choose(ActivityController<BookshelfActivity> shelf, int option) {
        shelf.get().findViewById(R.id.btnSortBy).performClick();
        // The click must start the dialog for a result; the same request intent is used below both
        // to build the dialog and to deliver its result.
        ShadowActivity.IntentForResult request = shadowOf(shelf.get()).getNextStartedActivityForResult();
        // Cleared so later lookups of started activities do not find this request again.
        AppRun.clearStarted();
        assertEquals(SortByView.class.getName(), request.intent.getComponent().getClassName());

        // Paused while the dialog is in front, and resumed after the result, so the shelf goes
        // through the same lifecycle as on a device.
        shelf.pause();
        SortByView dialog = Robolectric.buildActivity(SortByView.class, request.intent).setup().get();
        ListView list = dialog.findViewById(R.id.listView_language);
        // The row is found by its visible text, so the test does not depend on the order of the
        // options.
        int position = indexOf(list, dialog.getString(option));
        // The position doubles as the item id.
        list.performItemClick(list.getChildAt(position), position, position);
        dialog.findViewById(R.id.btn_apply).performClick();
        assertTrue(dialog.isFinishing());

        // Passes the dialog's result code and intent to the shelf as onActivityResult would.
        shadowOf(shelf.get()).receiveResult(request.intent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
        shelf.resume();
        // The condition is never true, so this is a fixed 300 ms pause that lets the shelf finish
        // reordering.
        AppRun.waitFor(() -> false, 300);
    }

    private static int indexOf(ListView list, String label) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (label.equals(list.getAdapter().getItem(i))) {
                return i;
            }
        }
        // A missing label fails the test instead of returning an index such as -1.
        throw new AssertionError("no option " + label);
    }
}
