/*
 * Adapts the body of a BytesMessage to an InputStream by handing each read to readBytes, so bytes
 * come from the message's current read position onward. JMS failures surface as IOException.
 */
package io.toro.martini.tracker;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.InputStream;

import javax.jms.BytesMessage;
import javax.jms.JMSException;

/**
 * Allows reading the body of a {@link BytesMessage} as a stream, from where the message stands.
 */
final class BytesMessageInputStream extends InputStream {

    private final BytesMessage message;

    BytesMessageInputStream(BytesMessage message) {
        this.message = Preconditions.checkNotNull(message, "null message");
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        // readBytes always fills from index 0. With a nonzero offset it reads into a scratch
        // buffer of len bytes and copies the result into place; with off 0 it fills the caller's
        // array directly. A -1 at the end of the body is passed through unchanged.
        byte[] buf = off == 0 ? b : new byte[len];
        try {
            int read = message.readBytes(buf, len);
            if (read > 0 && buf != b) {
                System.arraycopy(buf, 0, b, off, read);
            }
            return read;
        } catch (JMSException e) {
            throw new IOException(e);
        }
    }

    @Override
    public int read() throws IOException {
        byte[] b = new byte[1];
        // The mask turns a byte such as 0xFF into 255, so a data byte is never mistaken for the -1
        // end marker.
        return read(b, 0, 1) == -1 ? -1 : b[0] & 0xFF;
    }
}
