/*
 * Logs in and raises the stub server's minimum app version. A pull-to-refresh then makes the app
 * meet the server's refusal. The test waits for the resulting alert and checks its text and that
 * it cannot be cancelled. Pressing its positive button must start a VIEW intent for the app's
 * store page.
 */
package com.tordenex.bookshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.ascendlearning.navigate2ereader.R;
import com.tordenex.main.AppRun;
import com.tordenex.main.ShelfActions;
import com.tordenex.main.StandInServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** When the server stops supporting this app version (error 999), the app asks for an upgrade. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeJobTest {

    @Rule
    public final StandInServer server = new StandInServer();

    @Test
    public void anUnsupportedVersionGetsAnUpgradeDialogThatOpensTheStore() throws Exception {
        BookshelfActivity shelf = AppRun.logIn(server.url(), "alice@example.com", "alice-pass");
        // Set after login, so login succeeds and the refresh below is the request that meets the
        // higher minimum.
        stubserver.StubServer.setMinAppVersion("9.0.0");
        // Clears recorded dialogs, so the wait below can only succeed on a dialog shown after the
        // refresh.
        ShadowAlertDialog.reset();

        ShelfActions.pullToRefresh(shelf);

        // Polls for up to 20 seconds, since the refusal arrives from a background request.
        assertTrue(AppRun.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 20000));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("This version of the app is no longer supported. Please update the app.",
                shadowOf(dialog).getMessage().toString());
        assertFalse(shadowOf(dialog).isCancelable());

        AppRun.clearStarted();
        // Cleared first so the next started activity read below comes from this click.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main-thread tasks the click posted, so the store intent has been started before
        // it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(store);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store link is built from the app's own package name.
        assertEquals("market://details?id=" + shelf.getPackageName(), store.getDataString());
    }
}
