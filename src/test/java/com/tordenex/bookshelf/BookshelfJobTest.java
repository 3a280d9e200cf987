package com.tordenex.bookshelf;

import static com.tordenex.main.ShelfActions.ids;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.GridView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.common.net.HttpClient2;

import com.ascendlearning.navigate2ereader.R;
import com.tordenex.bookshelf.model.Book;
import com.tordenex.main.AppRun;
import com.tordenex.main.ShelfActions;
import com.tordenex.main.StandInServer;
import com.tordenex.main.api.ApiUrls;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The bookshelf lists the user's books from the server by subscription type, and pulling it refreshes. */
@RunWith(RobolectricTestRunner.class)
public class BookshelfJobTest {

    @Rule
    public final StandInServer server = new StandInServer();

    @Test
    public void booksAreListedByTheirSubscriptionType() {
        BookshelfActivity shelf = AppRun.logIn(server.url(), "alice@example.com", "alice-pass");

        assertEquals(List.of("b100", "b400"), ids(shelf.getBooksForTab("organization")));
        assertEquals(List.of("b200"), ids(shelf.getBooksForTab("portal")));
        // The library list ends with the "borrow a book" slot, id "0".
        assertEquals(List.of("b300", "0"), ids(shelf.getBooksForTab("library")));

        // A user of an alternate server (the server field) gets no tabs: the shelf shows the
        // assigned (organization) books.
        assertNull(shelf.getTabHost());
        GridView grid = shelf.findViewById(R.id.grid_library);
        assertTrue(AppRun.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2, 10000));
        assertEquals("Plants and Light", ((Book) grid.getAdapter().getItem(0)).getTitle());
        assertEquals("Everyday Chemistry", ((Book) grid.getAdapter().getItem(1)).getTitle());
        // The empty tab strip takes no room above the grid.
        assertEquals(0, shelf.findViewById(android.R.id.tabs).getHeight());
    }

    @Test
    public void pullToRefreshBringsInABookAddedOnTheServer() throws Exception {
        BookshelfActivity shelf = AppRun.logIn(server.url(), "carol@example.com", "carol-pass");
        assertEquals(List.of("b100"), ids(shelf.getBooksForTab("organization")));

        // Carol redeems an access code elsewhere; the server now gives her b400 as well.
        new HttpClient2().post(ApiUrls.getBookAccessUrl(), "{\"code\":\"CHEM-ORG-0001\"}", null);

        SwipeRefreshLayout pull = ShelfActions.pullToRefresh(shelf);

        assertTrue(AppRun.waitFor(() -> ids(shelf.getBooksForTab("organization")).contains("b400"), 20000));
        assertTrue(AppRun.waitFor(() -> !pull.isRefreshing(), 10000));
    }
}
