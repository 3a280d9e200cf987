package com.tordenex.bookshelf;

import static com.tordenex.main.ShelfActions.ids;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.common.net.HttpClient2;
import app.core.event.AppEvent;

import com.tordenex.main.AppRun;
import com.tordenex.main.StandInServer;
import com.tordenex.main.api.ApiUrls;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** "Return book" on a library loan gives it back: it leaves the shelf here and on the server. */
@RunWith(RobolectricTestRunner.class)
public class ReturnBookJobTest {

    @Rule
    public final StandInServer server = new StandInServer();

    @Test
    public void aReturnedLoanLeavesTheShelf() {
        BookshelfActivity shelf = AppRun.logIn(server.url(), "alice@example.com", "alice-pass");
        assertEquals(List.of("b300", "0"), ids(shelf.getBooksForTab("library")));

        // The book menu's "Return book" entry reaches the shelf as this event.
        shelf.update(null, new AppEvent("returnBook", "b300"));

        assertTrue(AppRun.waitFor(() -> ids(shelf.getBooksForTab("library")).equals(List.of("0")), 20000));

        // The server no longer lists the loan either.
        String onServer = new HttpClient2().post(ApiUrls.getBookshelfUrl(), "{\"books\":[]}", null);
        assertTrue(onServer, onServer.contains("\"b100\""));
        assertFalse(onServer, onServer.contains("\"b300\""));
    }
}
