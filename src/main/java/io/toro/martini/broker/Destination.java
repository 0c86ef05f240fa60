package io.toro.martini.broker;

/**
 * A named destination on the message broker.
 */
public interface Destination {

    /**
     * @return the name of the destination, as the broker knows it
     */
    String name();

    /**
     * @return the name of the destination, prefixed with its type
     */
    String qualifiedName();

    /**
     * Whether the destination is a queue or a topic.
     */
    JmsDestination.Type type();
}
