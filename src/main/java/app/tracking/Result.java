package app.tracking;

import java.util.Objects;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Outcome of an operation: Success carries data, Error carries an exception, Empty carries
 * nothing.
 */
public abstract class Result<T> {

    public static final class Success<T> extends Result<T> {

        public final T data;

        public Success(T data) {
            super(null);
            this.data = data;
        }

        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            return (other instanceof Success) && Objects.equals(this.data, ((Success) other).data);
        }

        public int hashCode() {
            T value = this.data;
            // Success with null data hashes to 0.
            if (value == null) {
                return 0;
            }
            return value.hashCode();
        }

        public String toString() {
            StringBuilder builder = new StringBuilder("Success(data=");
            builder.append(this.data);
            builder.append(')');
            return builder.toString();
        }
    }

    /**
     * The marker argument is ignored, and every subclass passes null.
     */
    public Result(DefaultConstructorMarker marker) {
    }

    public static final class Error extends Result {

        public final Exception exception;

        public Error(Exception exception) {
            super(null);
            this.exception = exception;
        }

        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            return (other instanceof Error) && Objects.equals(this.exception, ((Error) other).exception);
        }

        public int hashCode() {
            return this.exception.hashCode();
        }

        public String toString() {
            StringBuilder builder = new StringBuilder("Error(e=");
            builder.append(this.exception);
            builder.append(')');
            return builder.toString();
        }
    }

    public static final class Empty extends Result {

        /**
         * Shared instance. Empty does not override equals, so separately created Empty objects
         * compare by identity.
         */
        public static final Empty EMPTY = new Empty();

        public Empty() {
            super(null);
        }
    }

    public Result() {
    }
}
