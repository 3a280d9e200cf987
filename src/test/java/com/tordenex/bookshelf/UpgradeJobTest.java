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

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ascendlearning.navigate2ereader.R;
import com.tordenex.main.AppRun;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** When the server stops supporting this app version (error 999), the app asks for an upgrade. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeJobTest {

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
    public void anUnsupportedVersionGetsAnUpgradeDialogThatOpensTheStore() throws Exception {
        BookshelfActivity shelf = AppRun.logIn(server, "alice@example.com", "alice-pass");
        stubserver.StubServer.setMinAppVersion("9.0.0");
        ShadowAlertDialog.reset();

        SwipeRefreshLayout pull = shelf.findViewById(R.id.swipeRefreshLayoutGridView);
        pull.setRefreshing(true);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(pull)).onRefresh();

        assertTrue(AppRun.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 20000));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("This version of the app is no longer supported. Please update the app.",
                shadowOf(dialog).getMessage().toString());
        assertFalse(shadowOf(dialog).isCancelable());

        AppRun.clearStarted();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(store);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + shelf.getPackageName(), store.getDataString());
    }
}
