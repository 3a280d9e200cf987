package com.google.firebase.heartbeat;

/**
 * Stand-in (own code, not Firebase) for firebase-common's minified HeartBeatInfo, the second type
 * g_2 is registered under; g_2 implements none of its members, so none are declared.
 */
public interface k {
}
