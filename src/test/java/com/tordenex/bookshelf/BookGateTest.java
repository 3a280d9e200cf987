package com.tordenex.bookshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import app.core.event.AppEvent;

import com.tordenex.main.AppRun;
import com.tordenex.main.ShelfActions;
import com.tordenex.main.StandInServer;
import com.tordenex.overview.ActivityOverview;
import com.tordenex.reader.ReaderActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The shelf opens the reader only for a book the user may read: a book whose subscription expired gets the overview instead. */
@RunWith(RobolectricTestRunner.class)
public class BookGateTest {

    @Rule
    public final StandInServer server = new StandInServer();

    @Test
    public void anExpiredBookIsRefusedByTheReaderAndAnActiveBookOpens() {
        // Erin's school access to b100 ended in 2021; her access to b200 runs until 2099.
        BookshelfActivity shelf = AppRun.logIn(server.url(), "erin@example.com", "erin-pass");
        // The shelf is the task's top activity, as the system reports it.
        ShelfActions.shelfOnTop(shelf);

        AppRun.clearStarted();
        shelf.update(null, new AppEvent("showReader", "{\"key\":\"b100\"}"));
        Intent refused = AppRun.nextStarted(shelf, 20000);
        assertNotNull(refused);
        assertEquals(ActivityOverview.class.getName(), refused.getComponent().getClassName());
        assertEquals("expired", refused.getStringExtra("bookStatus"));

        shelf.update(null, new AppEvent("showReader", "{\"key\":\"b200\"}"));
        Intent opened = AppRun.nextStarted(shelf, 20000);
        assertNotNull(opened);
        assertEquals(ReaderActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("b200", opened.getStringExtra("key"));
    }
}
