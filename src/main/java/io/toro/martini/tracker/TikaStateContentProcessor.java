/*
 * Extracts the body text from state content with a Tika parser and writes it to the output as
 * UTF-8, stopping after maxSize characters. Reaching that limit counts as success, keeping the
 * text written so far.
 */
package io.toro.martini.tracker;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import org.apache.tika.exception.TikaException;
import org.apache.tika.exception.WriteLimitReachedException;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.Parser;
import org.apache.tika.sax.BodyContentHandler;
import org.apache.tika.sax.WriteOutContentHandler;
import org.xml.sax.SAXException;

/**
 * Writes the text that a Tika {@link Parser} finds in the content, up to {@code maxSize} characters.
 */
final class TikaStateContentProcessor implements StateContentProcessor {

    private final Parser parser;
    private final int maxSize;

    TikaStateContentProcessor(Parser parser, int maxSize) {
        this.parser = Preconditions.checkNotNull(parser, "null parser");
        this.maxSize = maxSize;
    }

    @Override
    public void process(InputStream content, OutputStream output) throws IOException {
        // The writer is flushed but never closed, so the caller keeps ownership of the output
        // stream.
        Writer writer = new OutputStreamWriter(output, StandardCharsets.UTF_8);
        try {
            parser.parse(content, new BodyContentHandler(new WriteOutContentHandler(writer, maxSize)),
                new Metadata(), new ParseContext());
        } catch (SAXException | TikaException e) {
            // Tika reports the write limit as an exception. That case is swallowed so the
            // truncated text is still flushed, while any other parse failure becomes an
            // IOException.
            if (!WriteLimitReachedException.isWriteLimitReached(e)) {
                throw new IOException("Could not parse the state content", e);
            }
        }
        writer.flush();
    }
}
