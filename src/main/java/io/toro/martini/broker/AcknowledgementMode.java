package io.toro.martini.broker;

import javax.jms.Session;

/**
 * How a JMS session acknowledges the messages it receives.
 */
public enum AcknowledgementMode {

    /**
     * The only mode; its int is the JMS Session constant, passed unchanged to createSession.
     */
    AUTO_ACKNOWLEDGE(Session.AUTO_ACKNOWLEDGE);

    private final int mode;

    AcknowledgementMode(int mode) {
        this.mode = mode;
    }

    /**
     * @return the mode as {@link javax.jms.Connection#createSession(boolean, int)} takes it
     */
    public int asInt() {
        return mode;
    }
}
