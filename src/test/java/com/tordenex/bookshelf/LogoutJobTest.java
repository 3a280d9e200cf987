/*
 * Logs out through the drawer and checks that LoginActivity comes up next, and again after a
 * simulated new process.
 */
package com.tordenex.bookshelf;

import static org.junit.Assert.assertEquals;

import com.tordenex.login.LoginActivity;
import com.tordenex.main.AppRun;
import com.tordenex.main.ShelfActions;
import com.tordenex.main.StandInServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Logging out from the bookshelf's drawer returns to the login screen, also on the next start. */
@RunWith(RobolectricTestRunner.class)
public class LogoutJobTest {

    @Rule
    public final StandInServer server = new StandInServer();

    @Test
    public void logoutReturnsToLoginAndTheNextStartGoesThere() {
        BookshelfActivity shelf = AppRun.logIn(server.url(), "alice@example.com", "alice-pass");

        ShelfActions.chooseFromDrawer(shelf, "Logout");

        assertEquals(LoginActivity.class.getName(), AppRun.nextStarted(shelf, 20000).getComponent().getClassName());

        // Once the process restarts, only stored state can send the start to LoginActivity.
        AppRun.newProcess();
        assertEquals(LoginActivity.class.getName(), AppRun.start().getComponent().getClassName());
    }
}
