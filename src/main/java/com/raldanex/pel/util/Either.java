/*
 * Holds either a result or a throwable: fromResult wraps a value in Some, whose get returns it,
 * and fromError wraps a throwable in None, whose get throws it. The or method gives callers a path
 * that never throws, yielding the result or, for None, the given fallback.
 */
package com.raldanex.pel.util;

public abstract class Either<V, T extends Throwable> {
    public abstract V get() throws T;
    public abstract V or(V fallback);

    public static <V, T extends Throwable> Either<V, T> fromResult(V result) {
        return new Some<>(result);
    }

    public static <V, T extends Throwable> Either<V, T> fromError(T error) {
        return new None<>(error);
    }

    private static class None<V, T extends Throwable> extends Either<V, T> {
        private final T throwable;

        private None(T throwable) {
            this.throwable = throwable;
        }

        @Override
        public V get() throws T {
            throw throwable;
        }

        @Override
        public V or(V fallback) {
            return fallback;
        }
    }

    private static class Some<V, T extends Throwable> extends Either<V, T> {
        private final V result;

        private Some(V result) {
            this.result = result;
        }

        @Override
        public V get() throws T {
            return result;
        }

        @Override
        public V or(V fallback) {
            // The fallback is ignored whenever a result is held, even a null one.
            return result;
        }
    }
}
