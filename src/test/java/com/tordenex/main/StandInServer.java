package com.tordenex.main;

import org.junit.rules.ExternalResource;

/**
 * The setup the job tests share: before each test the stand-in server starts and the app begins
 * in a new process (AppRun.newProcess); after it the server stops.
 * Use: {@code @Rule public final StandInServer server = new StandInServer();} and
 * {@code server.url()} where the login screen wants the server's address.
 */
public final class StandInServer extends ExternalResource {

    private String url;

    @Override
    protected void before() {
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
