package com.google.firebase.heartbeat;

/**
 * Supplies the stored heartbeats as an encoded string.
 */
public interface j {
    /**
     * The task's result is the encoded heartbeat payload.
     */
    b.c.a.b.g.i<String> a();
}
