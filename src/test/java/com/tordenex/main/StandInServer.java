package com.tordenex.main;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The setup the job tests share: before each test the device's external storage is set, the
 * stand-in server starts and the app begins in a new process (AppRun.newProcess); after it the server stops.
 * Use: {@code @Rule public final StandInServer server = new StandInServer();} and
 * {@code server.url()} where the login screen wants the server's address.
 */
public final class StandInServer extends ExternalResource {

    private String url;

    @Override
    protected void before() throws Exception {
        // External storage where a device has it, under a folder named storage (the reader opens downloaded files only from there).
        ShadowEnvironment.setExternalStoragePublicDirectory(RuntimeEnvironment.getTempDirectory().create("storage"));
        url = AppRun.startServer();
        AppRun.newProcess();
    }

    @Override
    protected void after() {
        AppRun.stopServer();
    }

    /** The server's base URL. */
    public String url() {
        return url;
    }
}
