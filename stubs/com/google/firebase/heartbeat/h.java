package com.google.firebase.heartbeat;

/**
 * Stand-in (own code, not Firebase) for firebase-common's minified HeartBeatConsumer, which g_2
 * names: a marker type whose registered instances make g_2 record heartbeats.
 */
public interface h {
}
