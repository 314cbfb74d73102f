/*
 * Models a reference that may be missing, with two private subclasses: Present holds a value and
 * Absent holds nothing. Callers build one through of, which rejects null, or fromNullable, which
 * maps null to Absent. They then check isPresent or isAbsent before calling get, or read the value
 * through or and orNull.
 */
package com.raldanex.pel.util;

public abstract class Optional<T> {
    public abstract T get();
    public abstract T orNull();
    public abstract T or(T defaultValue);

    public abstract boolean isAbsent();
    public abstract boolean isPresent();

    public static <T> Optional<T> absent() {
        return new Absent<T>();
    }

    public static <T> Optional<T> of(T reference) {
        // Present must never hold null, so a null here throws rather than building one.
        if (reference == null) throw new IllegalArgumentException("Use fromNullable() instead for null references");
        return new Present<>(reference);
    }

    public static <T> Optional<T> fromNullable(T reference) {
        if (reference == null) return new Absent<>();
        return new Present<>(reference);
    }

    private static final class Absent<T> extends Optional<T> {

        @Override
        public T get() {
            // Calling get without checking isPresent first fails here; or and orNull are the
            // alternatives that do not throw.
            throw new IllegalStateException("Cannot call get on an absent type");
        }

        @Override
        public boolean isAbsent() {return true;}

        @Override
        public boolean isPresent() {return false;}

        @Override
        public T or(T defaultValue) {
            return defaultValue;
        }

        @Override
        public T orNull() {
            return null;
        }
    }

    private static final class Present<T> extends Optional<T> {
        private final T reference;

        private Present(T reference) {
            this.reference = reference;
        }

        @Override
        public T get() {
            return reference;
        }

        @Override
        public T or(T defaultValue) {
            return reference;
        }

        @Override
        public T orNull() {
            return reference;
        }

        @Override
        public boolean isAbsent() {return false;}

        @Override
        public boolean isPresent() {return true;}
    }
}
