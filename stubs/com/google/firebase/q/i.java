package com.google.firebase.q;

/**
 * Stand-in (own code, not Firebase) for firebase-common's minified UserAgentPublisher: the user
 * agent string that heartbeats are recorded under.
 */
public interface i {

    String a();
}
