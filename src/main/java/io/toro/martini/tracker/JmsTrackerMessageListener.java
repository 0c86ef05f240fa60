/*
 * Stores incoming tracker messages in a TrackerRepository and acknowledges them. onMessage sorts
 * each message with MessageType.categorize, and the matching handler unwraps it and passes a
 * repository action to handle. handle runs the action and acknowledges only after it succeeds. A
 * RuntimeException from the repository is logged and rethrown without acknowledgement, and a
 * failed acknowledgement after a successful save is only logged. A message of no known kind is
 * acknowledged and skipped.
 */
package io.toro.martini.tracker;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reacts upon incoming tracker object messages (classical JMS message listener/consumer).
 */
public final class JmsTrackerMessageListener implements MessageListener {

    private static final Logger logger = LoggerFactory.getLogger(JmsTrackerMessageListener.class);

    private final TrackerRepository repository;

    /**
     *
     * @param repository  the tracker repository in which to store received objects
     */
    JmsTrackerMessageListener(TrackerRepository repository) {
        // A null repository is rejected at construction, so handle can use it without a check.
        this.repository = Preconditions.checkNotNull(repository, "null repository");
    }

    @Override
    public void onMessage(Message message) {
        MessageType type = MessageType.categorize(message);
        if (type == MessageType.TYPE) {
            handleType(message);
        } else if (type == MessageType.DOCUMENT) {
            handleDocument(message);
        } else if (type == MessageType.STATE) {
            handleState(message);
        } else if (type == MessageType.PROPERTY) {
            handleProperty(message);
        } else if (type == MessageType.LOG) {
            handleLog(message);
        } else {
            handleUnknown(message);
        }
    }

    private void handleUnknown(Message message) {
        try {
            // Unknown messages are acknowledged so they are not delivered again. A JMSException
            // here is dropped, and the warning is then not logged because acknowledge fails first.
            message.acknowledge();
            logger.warn("Received a non tracker-related message '{}', so this is skipped",
                    message);
        } catch (JMSException e) {
            // ignore
        }
    }

    private void handleType(Message message) {
        JmsTrackerType wrapper;
        try {
            // categorize already matched this kind, so an IllegalArgumentException from create
            // means routing broke, and it becomes an AssertionError; the message is then never
            // acknowledged.
            wrapper = JmsTrackerType.create(message);
        } catch (IllegalArgumentException e) {
            throw new AssertionError(
                    "Should never happen -- Did you pass a non-DocumentType message?", e);
        }
        Document.Type obj = wrapper.getObj();
        // The object is unwrapped before handle runs, so the repository is called only with a
        // fully deserialized value.
        handle(message, obj, () -> repository.saveType(obj));
    }

    private void handleDocument(Message message) {
        JmsTrackerObject<Document> wrapper;
        try {
            wrapper = JmsTrackerObject.create(message, Document.class);
        } catch (IllegalArgumentException e) {
            throw new AssertionError(
                    "Should never happen -- Did you pass a non-Document message?", e);
        }
        Document obj = wrapper.getObj();
        handle(message, obj, () -> repository.saveDocument(obj));
    }

    private void handleProperty(Message message) {
        JmsTrackerObject<Document.Property> wrapper;
        try {
            wrapper = JmsTrackerObject.create(message, Document.Property.class);
        } catch (IllegalArgumentException e) {
            throw new AssertionError(
                    "Should never happen -- Did you pass a non-DocumentProperty message?", e);
        }
        String internalId = wrapper.getInternalId();
        Document.Property obj = wrapper.getObj();

        Runnable action;
        // A null or empty value means removal; e.g. value '' removes the key, while 'done' saves
        // it.
        if (Strings.isNullOrEmpty(obj.value())) {
            action = () -> repository.removeProperty(internalId, obj.key());
        } else {
            action = () -> repository.saveProperty(internalId, obj.key(), obj.value());
        }

        handle(message, obj, action);
    }

    private void handleState(Message message) {
        JmsTrackerState wrapper;
        try {
            wrapper = JmsTrackerState.create(message);
        } catch (IllegalArgumentException e) {
            throw new AssertionError(
                    "Should never happen -- Did you pass a non-DocumentState message?", e);
        }
        String internalId = wrapper.getInternalId();
        Document.State state = wrapper.getState();
        // The source is only opened for reading inside the lambda's try-with-resources, so it is
        // closed whether saveState succeeds or fails. An IOException, including one from close, is
        // wrapped in a RuntimeException so that handle treats it as a repository failure and does
        // not acknowledge.
        InputStream source = wrapper.getSource();
        handle(message, state, () -> {
            try {
                try (InputStream is = source) {
                    repository.saveState(internalId, state, is);
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
    }

    private void handleLog(Message message) {
        JmsTrackerObject<Document.Log> wrapper;
        try {
            wrapper = JmsTrackerObject.create(message, Document.Log.class);
        } catch (IllegalArgumentException e) {
            throw new AssertionError(
                    "Should never happen -- Did you pass a non-DocumentLog message?", e);
        }
        String internalId = wrapper.getInternalId();
        Document.Log log = wrapper.getObj();
        // saveLogs takes a collection, so the single log goes in as a one-element set.
        handle(message, log, () -> repository.saveLogs(internalId, Collections.singleton(log)));
    }

    /**
     * The message is acknowledged only after run returns, so it is confirmed only once the
     * repository accepted the object. A JMSException can come only from acknowledge, which means
     * the object is already saved, so only a warning is logged. A RuntimeException is rethrown so
     * that the container redelivers the message.
     */
    private <T> void handle(Message message, T obj, Runnable runnable) {
        try {
            runnable.run();
            message.acknowledge();
        } catch (JMSException ex) {
            logger.warn("The object '{}' was submitted to the repository '{}', but failed " +
                    "to acknowledge the message '{}' due to exception: {}",
                    obj, repository.getClass().getSimpleName(), message, ex.getMessage());
        } catch (RuntimeException ex) {
            logger.error("The repository '{}' threw an exception",
                    repository.getClass().getSimpleName(), ex);
            // unacknowledged, so the container has the message redelivered
            throw ex;
        }
    }

    /**
     * The kinds of tracker message this listener persists.
     */
    private enum MessageType {
        TYPE,
        DOCUMENT,
        PROPERTY,
        STATE,
        LOG,
        UNKNOWN;

        static MessageType categorize(Message message) {
            // The first check that matches decides the kind; a message that matches none is
            // UNKNOWN.
            if (JmsTrackerType.supports(message)) {
                return TYPE;
            } else if (JmsTrackerObject.supports(message, Document.class)) {
                return DOCUMENT;
            } else if (JmsTrackerObject.supports(message, Document.Property.class)) {
                return PROPERTY;
            } else if (JmsTrackerState.supports(message)) {
                return STATE;
            } else if (JmsTrackerObject.supports(message, Document.Log.class)) {
                return LOG;
            } else {
                return UNKNOWN;
            }
        }
    }
}
