/*
 * Sits in front of another MessageListener. Each incoming message is first handled by the delegate
 * and then, if it is a document, property, log or state tracker message, copied to a second
 * destination through the JmsTemplate. The copy is rebuilt by the matching tracker class from the
 * incoming body, so the body is rewound first. Sends use persistent, non-expiring messages at
 * default priority, configured the same way as JmsTrackerRepository. Send failures are logged and
 * dropped, while exceptions from the delegate propagate and stop the forwarding.
 */
package io.toro.martini.tracker;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import io.toro.martini.broker.AcknowledgementMode;
import io.toro.martini.broker.Destination;
import io.toro.martini.broker.JmsDestination;

import java.util.Objects;
import java.util.function.Function;

import javax.jms.BytesMessage;
import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.jms.core.MessageCreator;

/**
 * This {@link javax.jms.MessageListener} passes each message to a delegate listener
 * and then forwards tracker messages to a JMS Destination.
 */
class TrackerMessageForwardingListener implements MessageListener {

    private static final Logger logger = LoggerFactory.getLogger(TrackerMessageForwardingListener.class);
    private final MessageListener delegate;
    /**
     * The forwarded copies go to this template's default destination, which changeDestination
     * sets.
     */
    private final JmsTemplate jmsTemplate;

    TrackerMessageForwardingListener(JmsTemplate jmsTemplate, Destination destination, MessageListener delegate) {
        this.delegate = Objects.requireNonNull(delegate, "null delegate message listener");
        this.jmsTemplate = Objects.requireNonNull(jmsTemplate, "null jms template");
        // Needs jmsTemplate assigned first; a topic destination turns on pub/sub mode for the
        // forwarded sends.
        changeDestination(destination);
        // Explicit QoS is required for the delivery mode, time to live and priority below to take
        // effect.
        this.jmsTemplate.setExplicitQosEnabled(true);
        this.jmsTemplate.setDeliveryMode(DeliveryMode.PERSISTENT);
        this.jmsTemplate.setTimeToLive(Message.DEFAULT_TIME_TO_LIVE); // forever
        this.jmsTemplate.setPriority(Message.DEFAULT_PRIORITY);
        this.jmsTemplate.setSessionAcknowledgeMode(AcknowledgementMode.AUTO_ACKNOWLEDGE.asInt());
    }

    /**
     * Skips the destination and QoS setup, so the given template is used exactly as the caller
     * configured it.
     */
    @VisibleForTesting
    TrackerMessageForwardingListener(MessageListener delegate, JmsTemplate jmsTemplate) {
        this.delegate = Objects.requireNonNull(delegate, "null delegate");
        this.jmsTemplate = Objects.requireNonNull(jmsTemplate, "null jms template");
    }

    public void setSessionAcknowledgeMode(AcknowledgementMode mode) {
        jmsTemplate.setSessionAcknowledgeMode(mode.asInt());
    }

    void changeDestination(Destination destination) {
        Preconditions.checkArgument(destination != null, "null destination");
        logger.info("Tracker Indexer JMS destination is set to '{}'", destination.qualifiedName());
        jmsTemplate.setDefaultDestinationName(getDestinationName(destination));
        jmsTemplate.setPubSubDomain(destination.type() == JmsDestination.Type.TOPIC);
    }

    protected String getDestinationName(Destination destination) {
        return destination.name();
    }

    @Override
    public void onMessage(Message message) {

        //
        // The message is only forwarded if the delegate handles it without throwing.
        //
        delegate.onMessage(message);

        // The checks run in this order and the first match wins; type messages and all other
        // messages are handled by the delegate only.
        if (JmsTrackerObject.supports(message, Document.class)) {
            sendTrackerMessage(message, msg -> JmsTrackerObject.create(msg, Document.class));
        } else if (JmsTrackerObject.supports(message, Document.Property.class)) {
            sendTrackerMessage(message, msg -> JmsTrackerObject.create(msg, Document.Property.class));
        } else if (JmsTrackerObject.supports(message, Document.Log.class)) {
            sendTrackerMessage(message, msg -> JmsTrackerObject.create(msg, Document.Log.class));
        } else if (JmsTrackerState.supports(message)) {
            sendTrackerMessage(message, JmsTrackerState::create);
        }
    }

    private void sendTrackerMessage(Message message, Function<Message, MessageCreator> converter) {
        try {
            // rewind the body, the delegate may already have read it
            BytesMessage.class.cast(message).reset();
            jmsTemplate.send(converter.apply(message));
        } catch (JMSException e) {
            // Only JMSException is caught and swallowed here, so a failed forward does not reach
            // the listener container as an error; other runtime failures from the converter still
            // propagate.
            logger.debug("Failed to resend message '{}' due to exception", message, e);
        }
    }
}
