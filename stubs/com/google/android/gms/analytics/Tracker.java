package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in (own code, not Google Analytics) for com.google.android.gms.analytics.Tracker, with
 * only the members the project calls. It sends and stores nothing: the values set are kept in
 * memory for the life of the process.
 */
public class Tracker {

    private final Map<String, String> values = new HashMap<String, String>();

    Tracker() {
    }

    public synchronized void set(String key, String value) {
        values.put(key, value);
    }

    /** Sends nothing: the hit, with the values set on the tracker, is dropped. */
    public void send(Map<String, String> params) {
    }
}
