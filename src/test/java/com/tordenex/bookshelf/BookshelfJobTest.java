package com.tordenex.bookshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.GridView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.common.net.HttpClient2;

import com.ascendlearning.navigate2ereader.R;
import com.tordenex.bookshelf.model.Book;
import com.tordenex.main.AppRun;
import com.tordenex.main.api.ApiUrls;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The bookshelf lists the user's books from the server by subscription type, and pulling it refreshes. */
@RunWith(RobolectricTestRunner.class)
public class BookshelfJobTest {

    private String server;

    @Before
    public void start() {
        server = AppRun.startServer();
        AppRun.newProcess();
    }

    @After
    public void stopServer() {
        AppRun.stopServer();
    }

    @Test
    public void booksAreListedByTheirSubscriptionType() {
        BookshelfActivity shelf = AppRun.logIn(server, "alice@example.com", "alice-pass");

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
    }

    @Test
    public void pullToRefreshBringsInABookAddedOnTheServer() throws Exception {
        BookshelfActivity shelf = AppRun.logIn(server, "carol@example.com", "carol-pass");
        assertEquals(List.of("b100"), ids(shelf.getBooksForTab("organization")));

        // Carol redeems an access code elsewhere; the server now gives her b400 as well.
        new HttpClient2().post(ApiUrls.getBookAccessUrl(), "{\"code\":\"CHEM-ORG-0001\"}", null);

        SwipeRefreshLayout pull = shelf.findViewById(R.id.swipeRefreshLayoutGridView);
        pull.setRefreshing(true);
        listener(pull).onRefresh();

        assertTrue(AppRun.waitFor(() -> ids(shelf.getBooksForTab("organization")).contains("b400"), 20000));
        assertTrue(AppRun.waitFor(() -> !pull.isRefreshing(), 10000));
    }

    private static List<String> ids(ArrayList<Book> books) {
        List<String> ids = new ArrayList<>();
        if (books != null) {
            for (Book book : books) {
                ids.add(book.getBookId());
            }
        }
        return ids;
    }

    /** The pull gesture ends in the layout's refresh listener; the test calls it as the gesture would. */
    private static SwipeRefreshLayout.OnRefreshListener listener(SwipeRefreshLayout layout) throws Exception {
        Field field = SwipeRefreshLayout.class.getDeclaredField("mListener");
        field.setAccessible(true);
        return (SwipeRefreshLayout.OnRefreshListener) field.get(layout);
    }
}
