package com.google.firebase.components;

/**
 * Stand-in (own code, not Firebase) for firebase-components' minified Dependency: a type a
 * component needs, how many instances (one or a set) and whether directly or through a provider.
 */
public final class u {

    private final Class<?> type;
    private final boolean set;
    private final boolean provider;

    private u(Class<?> type, boolean set, boolean provider) {
        this.type = type;
        this.set = set;
        this.provider = provider;
    }

    /** One instance, required. */
    public static u i(Class<?> type) {
        return new u(type, false, false);
    }

    /** A provider of one instance, required. */
    public static u j(Class<?> type) {
        return new u(type, false, true);
    }

    /** The set of every instance. */
    public static u k(Class<?> type) {
        return new u(type, true, false);
    }
}
