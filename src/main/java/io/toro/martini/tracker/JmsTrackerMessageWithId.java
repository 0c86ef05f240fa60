/*
 * Adds a trackerInternalId string property to the type name written by JmsTrackerMessage. The ID
 * is required at construction, either passed in or read from a received message. createMessage is
 * final here and writes the ID after the base class has built the message and set its type.
 * supports requires both properties.
 */
package io.toro.martini.tracker;

import com.google.common.base.Preconditions;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;

/**
 * A base class for a tracker-based JMS message that has "internal ID" property.
 */
abstract class JmsTrackerMessageWithId extends JmsTrackerMessage {

    private static final String KEY_INTERNAL_ID = "trackerInternalId";

    private final String internalId;

    JmsTrackerMessageWithId(String internalId) {
        // A received message without the property gives null from extractInternalId, so
        // construction fails with a NullPointerException.
        this.internalId = Preconditions.checkNotNull(internalId, "null internalId");
    }

    JmsTrackerMessageWithId(Message message) {
        this(extractInternalId(message));
    }

    /**
     * Gets the internal ID associated with this message.
     */
    String getInternalId() {
        return internalId;
    }

    @Override
    public final Message createMessage(Session session) throws JMSException {
        Message message = super.createMessage(session);
        putInternalId(message, internalId);
        return message;
    }

    static boolean supports(Message message) {
        if (message == null) {
            return false;
        }
        // Both typeName and trackerInternalId must be present.
        return JmsTrackerMessage.supports(message) && extractInternalId(message) != null;
    }

    static String extractInternalId(Message message) {
        try {
            return message.getStringProperty(KEY_INTERNAL_ID);
        } catch (JMSException e) {
            // A failed read counts the same as a missing property.
            return null;
        }
    }

    private static void putInternalId(Message message, String internalId) {
        try {
            message.setStringProperty(KEY_INTERNAL_ID, internalId);
        } catch (JMSException e) {
            // A failed write surfaces from createMessage as an IllegalStateException, not as a
            // JMSException.
            throw new IllegalStateException("Could not put property '" + KEY_INTERNAL_ID +
                    "' with value '" + internalId + "'");
        }
    }
}
