package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Stand-in (own code, not Google Analytics) for com.google.android.gms.analytics.GoogleAnalytics,
 * with only the members the project calls. Its trackers send and store nothing.
 */
public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        Tracker tracker = new Tracker();
        tracker.set("&tid", trackingId);
        return tracker;
    }
}
