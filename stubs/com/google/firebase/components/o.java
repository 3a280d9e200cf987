package com.google.firebase.components;

import com.google.firebase.o.b_2;

import java.util.Set;

/**
 * Stand-in (own code, not Firebase) for firebase-components' minified ComponentContainer: where a
 * component's factory gets its dependencies.
 */
public interface o {

    /** The instance registered for the type. */
    <T> T a(Class<T> type);

    /** Every instance registered for the type. */
    <T> Set<T> b(Class<T> type);

    /** A provider of the instance registered for the type. */
    <T> b_2<T> c(Class<T> type);
}
