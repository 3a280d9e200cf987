package com.google.firebase.components;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

/**
 * Stand-in (own code, not Firebase) for firebase-components' minified Component: the types an
 * instance is registered under, the dependencies it needs and the factory that builds it from a
 * container.
 */
public final class n<T> {

    private final List<Class<? super T>> types;
    private final List<u> dependencies;
    private final Function<o, T> factory;

    private n(List<Class<? super T>> types, List<u> dependencies, Function<o, T> factory) {
        this.types = types;
        this.dependencies = dependencies;
        this.factory = factory;
    }

    /** Starts a component registered under the type and the further types. */
    @SafeVarargs
    public static <T> Builder<T> b(Class<T> type, Class<? super T>... furtherTypes) {
        return new Builder<T>(type, furtherTypes);
    }

    public static final class Builder<T> {

        private final List<Class<? super T>> types = new ArrayList<Class<? super T>>();
        private final List<u> dependencies = new ArrayList<u>();
        private Function<o, T> factory;

        private Builder(Class<T> type, Class<? super T>[] furtherTypes) {
            types.add(type);
            types.addAll(Arrays.asList(furtherTypes));
        }

        /** Adds a dependency. */
        public Builder<T> b(u dependency) {
            dependencies.add(dependency);
            return this;
        }

        /** Sets the factory. */
        public Builder<T> e(Function<o, T> factory) {
            this.factory = factory;
            return this;
        }

        /** Builds the component. */
        public n<T> c() {
            return new n<T>(Collections.unmodifiableList(types), Collections.unmodifiableList(dependencies), factory);
        }
    }
}
