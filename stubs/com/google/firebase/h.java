package com.google.firebase;

/**
 * Stand-in (own code, not Firebase) for the minified FirebaseApp, with only the member g_2 calls:
 * l() is the app's persistence key.
 */
public interface h {

    String l();
}
