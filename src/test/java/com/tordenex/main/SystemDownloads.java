package com.tordenex.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Pair;

import com.taldatra.service.DownloadService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDownloadManager;

/**
 * Plays the platform's part in the app's downloads: under Robolectric, started services do not
 * run and DownloadManager (a shadow) fetches nothing. This runs the DownloadService the app
 * starts, and fetches each queued DownloadManager request from its URL (the stand-in server)
 * into its destination file, as the system download manager would.
 */
public final class SystemDownloads {

    private static ServiceController<DownloadService> service;

    private SystemDownloads() {
    }

    /** Like AppRun.waitFor, doing the platform's download work between looper runs. */
    public static boolean run(BooleanSupplier condition, long timeoutMs) {
        return AppRun.waitFor(() -> {
            startServices();
            fetchQueued();
            return condition.getAsBoolean();
        }, timeoutMs);
    }

    /** Delivers the start intents the app sent to DownloadService, creating the service as needed. */
    public static void startServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (!DownloadService.class.getName().equals(intent.getComponent().getClassName())) {
                continue;
            }
            if (service == null || service.get().getApplication() != app
                    || shadowOf(service.get()).isStoppedBySelf()) {
                service = Robolectric.buildService(DownloadService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, 1);
        }
    }

    /** Fetches every request the download manager has not handled yet. */
    public static void fetchQueued() {
        DownloadManager manager = (DownloadManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager shadow = shadowOf(manager);
        try (Cursor cursor = manager.query(new DownloadManager.Query())) {
            while (cursor.moveToNext()) {
                long id = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
                DownloadManager.Request request = shadow.getRequest(id);
                ShadowDownloadManager.ShadowRequest state = shadowOf(request);
                if (state.getStatus() == 0) {
                    fetch(state);
                }
            }
        }
    }

    private static void fetch(ShadowDownloadManager.ShadowRequest request) {
        request.setStatus(DownloadManager.STATUS_RUNNING);
        long size = 0;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(request.getUri().toString()).openConnection();
            for (Pair<String, String> header : request.getRequestHeaders()) {
                connection.setRequestProperty(header.first, header.second);
            }
            if (connection.getResponseCode() != 200) {
                request.setStatus(DownloadManager.STATUS_FAILED);
                return;
            }
            Uri destination = request.getDestination();
            try (InputStream in = connection.getInputStream();
                    OutputStream out = new FileOutputStream(new File(destination.getPath()))) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                    size += n;
                }
            }
        } catch (Exception e) {
            request.setStatus(DownloadManager.STATUS_FAILED);
            return;
        }
        request.setTotalSize(size);
        request.setBytesSoFar(size);
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
    }
}
