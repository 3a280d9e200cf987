/*
 * Two tests narrow the shelf and then clear the narrowing. One types into the options menu's
 * SearchView and presses its close button. The other opens a bookshelf plan link through
 * DeeplinkingActivity and presses the clear-filter button. Both read the tab lists through
 * getBooksForTab, which reflects the active filter. They compare them with the full lists:
 * organization b100 and b400, portal b200, and library b300 with the slot id "0".
 */
package com.tordenex.bookshelf;

import static com.tordenex.main.ShelfActions.ids;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.widget.SearchView;
import android.widget.TextView;

import com.ascendlearning.navigate2ereader.R;
import com.tordenex.datascheme.DeeplinkingActivity;
import com.tordenex.main.AppRun;
import com.tordenex.main.StandInServer;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

/** Searching narrows the shelf to matching books, a subject plan to the plan's books; clearing brings them back. */
@RunWith(RobolectricTestRunner.class)
public class ShelfSearchJobTest {

    @Rule
    public final StandInServer server = new StandInServer();

    @Test
    public void searchNarrowsTheShelfAndClearingRestoresIt() {
        BookshelfActivity shelf = AppRun.logIn(server.url(), "alice@example.com", "alice-pass");
        Menu menu = shadowOf(shelf).getOptionsMenu();
        // The search field is the action view of the action_search menu item.
        SearchView search = (SearchView) menu.findItem(R.id.action_search).getActionView();

        // Matches the title "Everyday Chemistry" (b400) and nothing else.
        search.setQuery("chem", false);
        // With submit false the shelf reacts to the text itself; the condition never holds, so
        // this just waits 300 ms for the filter to apply.
        AppRun.waitFor(() -> false, 300);
        assertEquals(List.of("b400"), ids(shelf.getBooksForTab("organization")));
        // A tab with no match gives an empty list.
        assertEquals(List.of(), ids(shelf.getBooksForTab("portal")));
        assertEquals("chem", shelf.getSearchQuery());

        // The author "A. Shore" finds b200.
        search.setQuery("shore", false);
        AppRun.waitFor(() -> false, 300);
        assertEquals(List.of("b200"), ids(shelf.getBooksForTab("portal")));
        // A new query replaces the old one rather than narrowing it further, so the organization
        // tab is empty again.
        assertEquals(List.of(), ids(shelf.getBooksForTab("organization")));

        // The close button is found by its framework id name; clicking it clears the query to the
        // empty string.
        search.findViewById(search.getContext().getResources().getIdentifier("android:id/search_close_btn", null, null))
                .performClick();
        AppRun.waitFor(() -> false, 300);
        assertEquals("", shelf.getSearchQuery());
        assertEquals(List.of("b100", "b400"), ids(shelf.getBooksForTab("organization")));
        assertEquals(List.of("b200"), ids(shelf.getBooksForTab("portal")));
    }

    @Test
    public void aPlanLinkShowsOnlyThePlansBooksUntilTheFilterIsCleared() {
        ActivityController<BookshelfActivity> shelf = AppRun.logInController(server.url(), "alice@example.com", "alice-pass");

        // A link for the "Humanities" plan (b200, b300) arrives while the shelf is open.
        Intent link = new Intent(Intent.ACTION_VIEW,
                Uri.parse("ereader://open?screenName=bookshelf&planId=plan-humanities&subjectName=Humanities&useremail=alice@example.com"));
        AppRun.clearStarted();
        DeeplinkingActivity linkScreen = Robolectric.buildActivity(DeeplinkingActivity.class, link).setup().get();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent[] next = new Intent[1];
        // Each poll takes the next started intent and skips any that are not for
        // BookshelfActivity; the one-element array carries the match out of the lambda.
        assertTrue(AppRun.waitFor(() -> (next[0] = app.getNextStartedActivity()) != null
                && next[0].getComponent().getClassName().equals(BookshelfActivity.class.getName()), 20000));
        // The link reaches a shelf that is already open, and the pause and resume let it pick up
        // the plan.
        shelf.pause().resume();

        // None of the organization books is in the plan, so that tab empties.
        assertTrue(AppRun.waitFor(() -> ids(shelf.get().getBooksForTab("organization")).isEmpty(), 20000));
        assertEquals(List.of("b200"), ids(shelf.get().getBooksForTab("portal")));
        // The library tab keeps its slot "0" under the plan filter.
        assertEquals(List.of("b300", "0"), ids(shelf.get().getBooksForTab("library")));
        TextView filter = shelf.get().findViewById(R.id.txtSubjectFilter);
        // Only the ending of the label is checked.
        assertTrue(filter.getText().toString(), filter.getText().toString().endsWith(": Humanities"));

        shelf.get().findViewById(R.id.btnClearFilter).performClick();
        // Clearing the filter restores the full organization list.
        assertTrue(AppRun.waitFor(() -> ids(shelf.get().getBooksForTab("organization")).equals(List.of("b100", "b400")), 20000));
        assertEquals(List.of("b200"), ids(shelf.get().getBooksForTab("portal")));
    }
}
