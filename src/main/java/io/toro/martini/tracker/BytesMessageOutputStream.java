/*
 * Adapts a JMS BytesMessage into an OutputStream, so code that writes to streams can fill the
 * message body; each write goes straight to the message, and a JMSException is rethrown as an
 * IOException.
 */
package io.toro.martini.tracker;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.OutputStream;

import javax.jms.BytesMessage;
import javax.jms.JMSException;

/**
 * Allows interacting with a {@link BytesMessage} as a stream.
 */
final class BytesMessageOutputStream extends OutputStream {

    private final BytesMessage message;

    BytesMessageOutputStream(BytesMessage message) {
        // A null message is rejected here, so the write methods never check for it.
        this.message = Preconditions.checkNotNull(message, "null message");
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        try {
            message.writeBytes(b, off, len);
        } catch (JMSException e) {
            // The JMSException is kept as the cause, so stream callers still see the JMS failure.
            throw new IOException(e);
        }
    }

    @Override
    public void write(int b) throws IOException {
        try {
            // Only the low eight bits are written, as OutputStream requires; e.g. 0x1FF is written
            // as the byte 0xFF.
            message.writeByte((byte) b);
        } catch (JMSException e) {
            throw new IOException(e);
        }
    }
}
