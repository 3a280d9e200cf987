package com.google.firebase.o;

/**
 * Stand-in (own code, not Firebase) for firebase-components' minified Provider (inject.Provider):
 * supplies an instance when asked.
 */
public interface b_2<T> {

    T get();
}
