package io.toro.martini.tracker;

import com.google.common.collect.Streams;

import java.util.Enumeration;
import java.util.stream.Stream;

final class Enumerations {

    private Enumerations() {
    }

    /**
     * @return a sequential stream over what is left of the enumeration
     */
    static <T> Stream<T> stream(Enumeration<T> enumeration) {
        // Consumes the enumeration; elements already taken are not seen again.
        return Streams.stream(enumeration.asIterator());
    }
}
