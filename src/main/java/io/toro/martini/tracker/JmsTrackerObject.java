package io.toro.martini.tracker;

import com.google.common.base.Preconditions;
import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Collections;
import java.util.stream.Stream;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;

import org.nustaq.serialization.FSTConfiguration;

/**
 * Wraps a single non-file tracker object to make it directly consumed via JMS.
 * @param <T>  the managed object
 */
final class JmsTrackerObject<T extends Serializable> extends JmsTrackerMessageWithId {

    private static final FSTConfiguration SERDE = FSTConfiguration.createDefaultConfiguration();

    private final T obj;

    private JmsTrackerObject(String internalId, T obj) {
        super(internalId);
        this.obj = Preconditions.checkNotNull(obj, "null obj");
    }

    /**
     * Callers reach this only through create, which checks the message type first.
     */
    private JmsTrackerObject(BytesMessage message) {
        super(message);
        byte[] bytes;
        try (InputStream is = new BytesMessageInputStream(message)) {
            bytes = ByteStreams.toByteArray(is);
        } catch (IOException e) {
            // A read failure surfaces as IllegalArgumentException, the same exception create
            // throws for an unsupported message.
            throw new IllegalArgumentException(e);
        }
        // The cast is unchecked; create compares the typeName property with the requested class
        // before this runs.
        obj = (T) SERDE.asObject(bytes);
    }

    public T getObj() {
        return obj;
    }

    @Override
    final Message doCreateMessage(Session session) throws JMSException {
        BytesMessage bm = session.createBytesMessage();
        try {
            byte[] bytes = SERDE.asByteArray(obj);
            bm.writeBytes(bytes);
            return bm;
        } catch (Exception e) {
            // Any serialization failure is reported as JMSException, the only checked exception
            // MessageCreator allows.
            throw new JMSException("Could not write '" + obj + "' as bytes (" +
                    "i/o error: " + e.getMessage() + ")");
        }
    }

    @Override
    String getTypeName() {
        // This is the runtime class name, so the receiver must be able to load it with
        // Class.forName in supports.
        return obj.getClass().getName();
    }

    /**
     * Tries creating a message.
     * @param message  the message to be inspected
     * @param clazz  a target message type
     * @return the wrapped message
     * @throws IllegalArgumentException if the message does not support this core message type
     */
    static <T extends Serializable> JmsTrackerObject<T> create(Message message, Class<T> clazz) {
        Preconditions.checkArgument(supports(message, clazz), "Message is not supported");
        return new JmsTrackerObject<>((BytesMessage) message);
    }

    static <T extends Serializable> JmsTrackerObject<T> create(String internalId, T obj) {
        return new JmsTrackerObject<>(internalId, obj);
    }

    /**
     * Decides whether a message can be wrapped in an object of this type.
     *
     * @param message the message to be inspected
     * @param clazz a target message type
     * @return {@code true} if the message can be created; otherwise {@code false}
     */
    static boolean supports(Message message, Class<? extends Serializable> clazz) {
        // This check makes the BytesMessage cast in create safe.
        if (!(message instanceof BytesMessage)) {
            return false;
        }
        // This resolves to JmsTrackerMessageWithId.supports, so a typeName and an internal ID are
        // both required. That also keeps Class.forName from seeing null.
        if (!supports(message)) {
            return false;
        }
        try {
            // isAssignableFrom also accepts subclasses of clazz.
            Class<?> theClass = Class.forName(extractTypeName(message));
            return clazz.isAssignableFrom(theClass);
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    static {
        // The same SERDE both writes and reads messages. FST encodes registered classes by
        // registration position, so every node exchanging messages must register this list in the
        // same order.
        SERDE.registerClass(
                Document.class,
                Document.Log.class,
                Document.Property.class,
                Document.State.class,
                Document.Type.class
        );
        // reads no class but these, the empty sets that saveDocument leaves in a Document and what FST
        // knows by default, so a message cannot bring in another
        SERDE.setVerifier(clazz -> Stream.of(Document.class, Document.Log.class, Document.Property.class,
                Document.State.class, Document.Type.class, Collections.emptySet().getClass())
                .anyMatch(allowed -> allowed.isAssignableFrom(clazz)));
    }
}
