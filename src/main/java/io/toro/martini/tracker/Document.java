package io.toro.martini.tracker;

import com.google.auto.value.AutoValue;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;

/**
 * A tracked document, with the logs, properties and states that were recorded for it.
 */
@AutoValue
public abstract class Document implements Serializable {

    /**
     * internalId has no default, so build() fails unless it is set.
     */
    public abstract String internalId();

    public abstract String stateName();

    public abstract Collection<Log> logs();

    public abstract Collection<Property> properties();

    public abstract Collection<State> states();

    public abstract Builder toBuilder();

    public static Builder builder() {
        // These defaults let a document be built from its internal id alone: state Unset, with no
        // logs, properties or states.
        return new AutoValue_Document.Builder()
            .stateName("Unset")
            .logs(Collections.emptySet())
            .properties(Collections.emptySet())
            .states(Collections.emptySet());
    }

    @AutoValue.Builder
    public abstract static class Builder {

        public abstract Builder internalId(String internalId);

        public abstract Builder stateName(String stateName);

        public abstract Builder logs(Collection<Log> logs);

        public abstract Builder properties(Collection<Property> properties);

        public abstract Builder states(Collection<State> states);

        public abstract Document build();
    }

    /**
     * The type of a document.
     */
    @AutoValue
    public abstract static class Type implements Serializable {

        public abstract String id();

        /**
         * AutoValue compares by value, so two types with the same id are equal; the tests rely on
         * this.
         */
        public static Type create(String id) {
            return new AutoValue_Document_Type(id);
        }
    }

    /**
     * A state the document was in, received at {@link #timeReceived()} (epoch millis).
     * The content of a state travels beside it, not in it.
     */
    @AutoValue
    public abstract static class State implements Serializable {

        /**
         * equals and hashCode cover uid, name and timeReceived, so a state read back matches the
         * one saved only if all three survive.
         */
        public abstract Long uid();

        public abstract String name();

        /**
         * Epoch millis, as the class comment says; the tests use 1000 and 2000.
         */
        public abstract long timeReceived();

        public static State create(Long uid, String name, long timeReceived) {
            return new AutoValue_Document_State(uid, name, timeReceived);
        }
    }

    /**
     * A key and its value; an empty value marks a removed property.
     */
    @AutoValue
    public abstract static class Property implements Serializable {

        public abstract String key();

        /**
         * Removal is marked by an empty string, not null, so history readers can tell it from a
         * real value.
         */
        public abstract String value();

        public static Property create(String key, String value) {
            return new AutoValue_Document_Property(key, value);
        }
    }

    /**
     * A message logged for a document.
     */
    @AutoValue
    public abstract static class Log implements Serializable {

        /**
         * Two logs with the same message but different uids are not equal.
         */
        public abstract Long uid();

        public abstract String message();

        public static Log create(Long uid, String message) {
            return new AutoValue_Document_Log(uid, message);
        }
    }
}
