package io.toro.martini.tracker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Turns the content of a state into what is indexed for it.
 */
interface StateContentProcessor {

    /**
     * Reads content and writes what is indexed to output; it throws IOException when it cannot.
     */
    void process(InputStream content, OutputStream output) throws IOException;
}
