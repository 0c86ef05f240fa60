package io.toro.martini.broker;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.Objects;

/**
 * A JMS queue or topic.
 */
public final class JmsDestination implements Destination {

    public enum Type {
        QUEUE,
        TOPIC
    }

    private final String name;
    private final Type type;

    private JmsDestination(String name, Type type) {
        // An empty name fails here as well as a null one, with the same message.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(name), "null destination name");
        this.name = name;
        this.type = Objects.requireNonNull(type, "null destination type");
    }

    public static JmsDestination create(String name, Type type) {
        return new JmsDestination(name, type);
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public String qualifiedName() {
        return type.name().toLowerCase() + "://" + name;
    }

    @Override
    public Type type() {
        return type;
    }
}
