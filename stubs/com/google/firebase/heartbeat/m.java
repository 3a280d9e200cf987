package com.google.firebase.heartbeat;

import java.util.List;

/**
 * Stand-in (own code, not Firebase) for firebase-common's minified HeartBeatResult: one user
 * agent and the dates on which it sent a heartbeat.
 */
public final class m {

    private final String userAgent;
    private final List<String> dates;

    m(String userAgent, List<String> dates) {
        this.userAgent = userAgent;
        this.dates = dates;
    }

    /** The user agent. */
    public String c() {
        return userAgent;
    }

    /** The dates, as yyyy-MM-dd in UTC. */
    public List<String> b() {
        return dates;
    }
}
