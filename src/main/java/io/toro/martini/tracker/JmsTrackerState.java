/*
 * Carries one document state and its binary content in a single JMS BytesMessage, and rebuilds
 * both from a received message. The body starts with the FST-serialized state, whose byte count is
 * stored in the long property stateLength, and the raw content bytes follow. Readers split the
 * body at that offset. Writing goes through doCreateMessage, and reading goes through
 * create(Message), which calls supports first.
 */
package io.toro.martini.tracker;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.InputStream;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;

import org.nustaq.serialization.FSTConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class JmsTrackerState extends JmsTrackerMessageWithId {

    private static final Logger logger = LoggerFactory.getLogger(JmsTrackerState.class);

    /**
     * One FST configuration per class, shared by every instance for both writing and reading.
     */
    private static final FSTConfiguration SERDE = FSTConfiguration.createDefaultConfiguration();

    static {
        SERDE.registerClass(Document.State.class);
        // reads no class but a state (and what FST knows by default), so a message cannot bring in another
        SERDE.setVerifier(Document.State.class::isAssignableFrom);
    }

    private static final String KEY_STATE_LENGTH = "stateLength";
    private final Document.State state;
    /**
     * For an outgoing state this is the caller's stream, which writeContent consumes once; for a
     * received one it is a stream over the message body after the state bytes.
     */
    private final InputStream source;

    private JmsTrackerState(String documentInternalId, Document.State state, InputStream source) {
        super(documentInternalId);
        this.state = Preconditions.checkNotNull(state, "null state");
        this.source = Preconditions.checkNotNull(source, "null source");
    }

    private JmsTrackerState(BytesMessage bm) {
        super(bm);
        // Must run before readContent: readState takes the leading stateLength bytes, and the
        // content stream starts at that same offset.
        this.state = readState(bm);
        this.source = readContent(bm, (int) getStateLength(bm));
    }

    /**
     * Uses the runtime class, so a subclass of Document.State is named as itself; supports()
     * accepts any such subclass.
     */
    String getTypeName() {
        return state.getClass().getName();
    }

    public Document.State getState() {
        return state;
    }

    public InputStream getSource() {
        return source;
    }

    public Message doCreateMessage(Session session) throws JMSException {
        BytesMessage bytesMessage = session.createBytesMessage();
        // The total is used only for the debug log below.
        int total = 0;
        // The state is written first because its length property and leading bytes define where
        // the content begins, so this order must match the reader.
        total += writeState(bytesMessage);
        total += writeContent(bytesMessage);
        logger.debug("Created a BytesMessage for state '{}' containing with size '{}'", state.name(), total);
        return bytesMessage;
    }

    private long writeContent(BytesMessage bytesMessage) throws JMSException {
        // The try block closes the source, so an instance built from a stream can write its
        // content only once.
        try (InputStream is = source) {
            byte[] buf = createBuffer();
            long total = 0;
            // A read may fill less than the buffer, for example 20000 bytes could arrive as 8192,
            // 8192 and 3616, so only the first r bytes of each read are written.
            for (int r; (r = is.read(buf)) != -1; total += r) {
                bytesMessage.writeBytes(buf, 0, r);
            }
            return total;
        } catch (IOException e) {
            throw new RuntimeException("Unable to write source '" + source + "' as JMSMessage", e);
        }
    }

    private long writeState(BytesMessage bytesMessage) throws JMSException {
        try {
            byte[] bytes = SERDE.asByteArray(state);
            int length = bytes.length;
            // The property is set before any bytes are written, and it records exactly how many
            // leading bytes belong to the state.
            setStateLength(bytesMessage, length);
            bytesMessage.writeBytes(bytes);
            return length;
        } catch (Exception e) {
            throw new RuntimeException("Unable to write state '" + state + "' as JMSMessage", e);
        }
    }

    static boolean supports(Message message) {

        // The cheap checks run first, and the class lookup runs only for BytesMessages that pass
        // the base check.
        if (!JmsTrackerMessageWithId.supports(message)) {
            return false;
        }

        if (!(message instanceof BytesMessage)) {
            return false;
        }

        try {

            // A type name that does not load counts as not being a state message, rather than as
            // an error.
            Class<?> theClass = Class.forName(extractTypeName(message));
            return Document.State.class.isAssignableFrom(theClass);

        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    static JmsTrackerState create(Message message) {
        Preconditions.checkArgument(supports(message), "Message is not supported");
        return new JmsTrackerState(BytesMessage.class.cast(message));
    }

    static JmsTrackerState create(String documentInternalId, Document.State state, InputStream source) {
        return new JmsTrackerState(documentInternalId, state, source);
    }

    private static Document.State readState(BytesMessage message) {
        long length = getStateLength(message);
        // The array is sized from the property, so readBytes takes exactly the state bytes.
        byte[] bytes = new byte[(int) length];
        try {
            message.readBytes(bytes);
            // The verifier set in the static block limits which classes this call will
            // instantiate.
            return (Document.State) SERDE.asObject(bytes);
        } catch (JMSException e) {
            throw new IllegalArgumentException("Could not read " + length + " bytes from " +
                message + " due to exception", e);
        }
    }

    private static InputStream readContent(BytesMessage message, int offset) {
        return new BytesMessageInputStream(OffsetByteMessage.create(message, offset));
    }

    private static byte[] createBuffer() {
        return new byte[8192];
    }

    private static void setLength(BytesMessage message, String key, long length) {
        try {
            message.setLongProperty(key, length);
        } catch (JMSException e) {
            throw new IllegalStateException("Couldn't set property '" + key + "' " +
                "with value " + length + "' to " + message + " due to exception", e);
        }
    }

    private static long getLength(BytesMessage message, String key) {
        try {
            return message.getLongProperty(key);
        } catch (JMSException e) {
            // A property that cannot be read reports -1 instead of throwing.
            return -1L;
        }
    }

    private static void setStateLength(BytesMessage message, long length) {
        setLength(message, KEY_STATE_LENGTH, length);
    }

    private static long getStateLength(BytesMessage message) {
        return getLength(message, KEY_STATE_LENGTH);
    }
}
