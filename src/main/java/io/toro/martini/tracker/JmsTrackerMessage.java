/*
 * Base for tracker messages built through Spring's MessageCreator. createMessage has the subclass
 * build the message in doCreateMessage and then stamps it with the typeName string property from
 * getTypeName. The static supports and extractTypeName read that property back from received
 * messages.
 */
package io.toro.martini.tracker;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;

import org.springframework.jms.core.MessageCreator;

/**
 * A base class for a tracker-based JMS message.
 */
abstract class JmsTrackerMessage implements MessageCreator {

    /**
     * JmsTrackerObject loads this property's value as a class name.
     */
    private static final String KEY_TYPE_NAME = "typeName";

    /**
     * @return the type name associated with a message.
     */
    abstract String getTypeName();

    @Override
    public Message createMessage(Session session) throws JMSException {
        // The type name is written after the subclass builds the message, so no subclass can leave
        // it out.
        Message message = doCreateMessage(session);
        putTypeName(message, getTypeName());
        return message;
    }

    abstract Message doCreateMessage(Session session) throws JMSException;

    static boolean supports(Message message) {
        if (message == null) {
            return false;
        }
        // The property only has to be present; its value is not checked here.
        return extractTypeName(message) != null;
    }

    static String extractTypeName(Message message) {
        try {
            return message.getStringProperty(KEY_TYPE_NAME);
        } catch (JMSException e) {
            // A failed read counts the same as a missing property.
            return null;
        }
    }

    private static void putTypeName(Message message, String typeName) {
        try {
            message.setStringProperty(KEY_TYPE_NAME, typeName);
        } catch (JMSException e) {
            // Writing fails loudly, while reading falls back to null.
            throw new IllegalArgumentException("Unable to write property '" + KEY_TYPE_NAME +
                    "' to " + message, e);
        }
    }
}
