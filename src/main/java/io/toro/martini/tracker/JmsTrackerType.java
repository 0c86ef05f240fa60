/*
 * Moves a Document.Type through JMS as a BytesMessage whose whole body is the FST-serialized type,
 * with no length header. create(Type) wraps a type to be sent through doCreateMessage.
 * create(Message) checks supports and then reads the whole body back into a type.
 */
package io.toro.martini.tracker;

import com.google.common.base.Preconditions;
import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;

import org.nustaq.serialization.FSTConfiguration;

final class JmsTrackerType extends JmsTrackerMessage {

    private static final FSTConfiguration SERDE = FSTConfiguration.createDefaultConfiguration();

    static {
        SERDE.registerClass(Document.Type.class);
        // reads no class but a type (and what FST knows by default), so a message cannot bring in another
        SERDE.setVerifier(Document.Type.class::isAssignableFrom);
    }

    private final Document.Type type;

    private JmsTrackerType(Document.Type type) {
        this.type = Preconditions.checkNotNull(type, "null type");
    }

    private JmsTrackerType(BytesMessage message) {

        final byte[] bytes;

        // Reads the body to its end, since the type is the only thing in it; read errors become
        // IllegalArgumentException.
        try (InputStream is = new BytesMessageInputStream(message)) {
            bytes = ByteStreams.toByteArray(is);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }

        // The verifier set in the static block limits which classes this deserialization will
        // build.
        this.type = (Document.Type) SERDE.asObject(bytes);
    }

    public Document.Type getObj() {
        return type;
    }

    String getTypeName() {
        return type.getClass().getName();
    }

    public Message doCreateMessage(Session session) throws JMSException {
        BytesMessage bm = session.createBytesMessage();
        try {
            byte[] bytes = SERDE.asByteArray(type);
            bm.writeBytes(bytes);
            return bm;
        } catch (Exception e) {
            // Serialization failures are reported as JMSException, so they reach the JmsTemplate
            // like other messaging errors.
            throw new JMSException("Could not write '" + type + "' as bytes " +
                "(i/o error: " + e.getMessage() + ")");
        }
    }

    static JmsTrackerType create(Document.Type type) {
        return new JmsTrackerType(type);
    }

    static JmsTrackerType create(Message message) {
        Preconditions.checkArgument(supports(message), "Message is not supported");
        return new JmsTrackerType(BytesMessage.class.cast(message));
    }

    static boolean supports(Message message) {

        // Non-byte messages are rejected before the base check and the class lookup, and a type
        // name that does not load counts as unsupported.
        if (!(message instanceof BytesMessage)) {
            return false;
        }

        if (!JmsTrackerMessage.supports(message)) {
            return false;
        }

        try {
            Class<?> theClass = Class.forName(extractTypeName(message));
            return Document.Type.class.isAssignableFrom(theClass);
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
