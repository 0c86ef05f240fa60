/*
 * Stores tracker data (documents, types, states, logs and properties) as persistent messages on
 * one JMS destination, and answers lookups by browsing that destination without consuming
 * anything. Each write wraps an item in a tracker message class (JmsTrackerObject, JmsTrackerType
 * or JmsTrackerState) and passes it to the JmsTemplate as a MessageCreator. Each read goes through
 * streamQueue, which filters the browsed messages by kind and internal id and rebuilds them with
 * the matching create method. Every query rescans the destination from its head, so its cost grows
 * with the number of messages held. Any lookup that reaches streamQueue throws once
 * changeDestination has picked a topic, and the paging, deletion and parent/child methods throw
 * UnsupportedOperationException.
 */
package io.toro.martini.tracker;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.io.ByteStreams;

import io.toro.common.data.Page;
import io.toro.common.data.Pageable;
import io.toro.martini.broker.AcknowledgementMode;
import io.toro.martini.broker.Destination;
import io.toro.martini.broker.JmsDestination;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.time.LocalDateTime;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.jms.DeliveryMode;
import javax.jms.Message;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jms.core.JmsTemplate;

class JmsTrackerRepository implements TrackerRepository {

    private static final Logger logger = LoggerFactory.getLogger(JmsTrackerRepository.class);

    /**
     * Every send and browse goes through this template, so its default destination, QoS and
     * acknowledge mode, all set by this class, apply to reads and writes alike.
     */
    private final JmsTemplate jmsTemplate;

    JmsTrackerRepository(JmsTemplate jmsTemplate, Destination destination) {
        this.jmsTemplate = Objects.requireNonNull(jmsTemplate, "null jms template");
        // Needs jmsTemplate assigned first, so the field is set before this call; a null
        // destination fails here with IllegalArgumentException.
        changeDestination(destination);
        // Without explicit QoS, JmsTemplate ignores the delivery mode, time to live and priority
        // set below and uses the connection defaults.
        this.jmsTemplate.setExplicitQosEnabled(true);
        // Persistent delivery keeps messages across a broker restart; this matters because the
        // destination itself is the only store this repository reads from.
        this.jmsTemplate.setDeliveryMode(DeliveryMode.PERSISTENT);
        this.jmsTemplate.setTimeToLive(Message.DEFAULT_TIME_TO_LIVE); // forever
        this.jmsTemplate.setPriority(Message.DEFAULT_PRIORITY);
        this.jmsTemplate.setSessionAcknowledgeMode(AcknowledgementMode.AUTO_ACKNOWLEDGE.asInt());
    }

    /**
     * Switches both writes and reads to the new destination. A topic turns on pub/sub mode, which
     * makes checkCanRetrieveObjects reject later lookups, while a queue allows browsing. The
     * logged qualified name can differ from the name actually used, which comes from
     * getDestinationName.
     */
    void changeDestination(Destination destination) {
        Preconditions.checkArgument(destination != null, "null destination");
        logger.info("Tracker JMS destination is set to '{}'", destination.qualifiedName());
        jmsTemplate.setDefaultDestinationName(getDestinationName(destination));
        jmsTemplate.setPubSubDomain(destination.type() == JmsDestination.Type.TOPIC);
    }

    /**
     * Hook for subclasses that map a Destination to a different JMS name; by default the plain
     * name is used.
     */
    protected String getDestinationName(Destination destination) {
        return destination.name();
    }

    public void setSessionAcknowledgeMode(AcknowledgementMode mode) {
        jmsTemplate.setSessionAcknowledgeMode(mode.asInt());
    }

    /**
     * The paged and search queries below cannot be answered by browsing, and each one throws
     * UnsupportedOperationException.
     */
    @Override
    public Page<Document> findDocuments(Pageable pageable) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Page<Document> findDocumentsByType(String typeId, Pageable pageable) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Page<Document> findDocumentsLaterThan(LocalDateTime localDateTime, Pageable pageable) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Page<Document> findDocumentsBetween(LocalDateTime startDate, LocalDateTime endDate, Pageable pageable) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Page<Document.Type> findTypes(Pageable pageable) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Page<Document.Type> findTypes(DocumentTypeSearchParam params, Pageable pageable) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void saveDocument(Document document) {
        //
        // Logs, properties and states are sent as messages of their own,
        // so they are stripped from the Document before it is sent.
        //
        Document actual = document.toBuilder()
            .logs(Collections.emptySet())
            .properties(Collections.emptySet())
            .states(Collections.emptySet())
            .build();
        // The internal id travels with the message, and findDocumentByInternalId later matches on
        // it.
        jmsTemplate.send(JmsTrackerObject.create(actual.internalId(), actual));
    }

    @Override
    public boolean documentExists(String documentInternalId) {
        // When the document exists, this browses the queue twice, because findDocumentByInternalId
        // also looks up the current state.
        return findDocumentByInternalId(documentInternalId).isPresent();
    }

    @Override
    public Optional<Document> findDocumentByInternalId(String documentInternalId) {

        // A null or empty id returns before any browse, so it never reaches the topic check
        // either.
        if (Strings.isNullOrEmpty(documentInternalId)) {
            return Optional.empty();
        }

        // Takes the first document message with this id in queue order, so a later saveDocument
        // for the same id is not what this returns.
        Optional<Document> document = streamQueue(stream -> stream
            .filter(m -> JmsTrackerObject.supports(m, Document.class))
            .map((m) -> JmsTrackerObject.create(m, Document.class))
            .filter((m) -> m.getInternalId().equals(documentInternalId))
            .findFirst()
            .map(JmsTrackerObject::getObj));

        if (!document.isPresent()) {
            return document;
        }

        // A second browse, for the latest state. Its content goes to a null stream because only
        // the name is needed, and with no states at all the name becomes "Unset".
        String currentState = findCurrentState(documentInternalId, ByteStreams.nullOutputStream())
            .map(Document.State::name)
            .orElse("Unset");

        // The returned copy gets the current state name attached; the message on the queue is left
        // unchanged.
        return Optional.of(document
            .get()
            .toBuilder()
            .stateName(currentState)
            .build());
    }

    @Override
    public boolean deleteDocumentByInternalId(String documentInternalId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void saveType(Document.Type type) {
        Preconditions.checkArgument(type != null, "null document type");
        // Types are sent without an internal id; findTypeById matches on the type's own id
        // instead.
        jmsTemplate.send(JmsTrackerType.create(type));
    }

    @Override
    public boolean deleteType(String documentTypeId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public long deleteDocumentByTimeReceived(long start, long end) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean typeExists(String documentTypeId) {
        return findTypeById(documentTypeId).isPresent();
    }

    @Override
    public Optional<Document.Type> findTypeById(String typeId) {

        if (Strings.isNullOrEmpty(typeId)) {
            return Optional.empty();
        }

        // The first match in queue order wins, so if a type with the same id is saved again, this
        // still returns the earliest copy.
        return streamQueue(stream -> stream
            .filter(JmsTrackerType::supports)
            .map(JmsTrackerType::create)
            .filter(t -> t.getObj().id().equals(typeId))
            .findFirst()
            .map(JmsTrackerType::getObj));
    }

    @Override
    public void saveState(String documentInternalId, Document.State state, InputStream content) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(documentInternalId), "Document internalId is not provided");
        Preconditions.checkArgument(content != null, "Content is null");
        Preconditions.checkArgument(state != null, "State is null");

        // The content stream is read and closed by JmsTrackerState while send builds the message,
        // so the caller's stream must still be open when this is called.
        jmsTemplate.send(JmsTrackerState.create(documentInternalId, state, content));
    }

    @Override
    public Optional<Document.State> findCurrentState(String documentInternalId, OutputStream outputStream) {

        // try and grab the latest state from the queue
        if (Strings.isNullOrEmpty(documentInternalId)) {
            return Optional.empty();
        }

        return streamQueue(stream -> {

            // The comparator is reversed, so min picks the state with the largest timeReceived:
            // states received at 5 and 9 yield the one at 9. On equal times the one browsed first
            // is kept, and only the chosen state's content is copied.
            return stream
                .filter(JmsTrackerState::supports)
                .map(JmsTrackerState::create)
                .filter(dsm -> dsm.getInternalId().equals(documentInternalId))
                .min((l, r) -> Long.compare(r.getState().timeReceived(), l.getState().timeReceived()))
                .flatMap(dsm -> {

                    Document.State state = dsm.getState();

                    // The content is copied into the caller's stream, which is left open; only the
                    // message's own input stream is closed by this block.
                    try (InputStream is = dsm.getSource()) {
                        ByteStreams.copy(is, outputStream);
                    } catch (IOException e) {
                        // The failure is wrapped as UncheckedIOException because the browse
                        // callback is a java.util.function.Function and cannot throw a checked
                        // IOException.
                        throw new UncheckedIOException("Found a state '" + state.uid() + " - " + state.name() +
                            "' for document '" + documentInternalId + "', but couldn't write the source InputStream", e);
                    }

                    return Optional.of(state);
                });
        });
    }

    @Override
    public Optional<Document.State> findState(Long stateId, OutputStream outputStream) {

        // A null id returns empty without browsing.
        if (stateId == null) {
            return Optional.empty();
        }

        return streamQueue(stream -> {

            // Matches on the state's uid alone, whatever document it belongs to. The first match
            // in queue order is used and its content is copied to outputStream.
            return stream
                .filter(JmsTrackerState::supports)
                .map(JmsTrackerState::create)
                .filter(dsm -> Objects.equals(dsm.getState().uid(), stateId))
                .findFirst()
                .flatMap(dsm -> {

                    Document.State state = dsm.getState();

                    try (InputStream is = dsm.getSource()) {
                        ByteStreams.copy(is, outputStream);
                    } catch (IOException e) {
                        throw new UncheckedIOException("Found state '" + state.uid() + " - " + state.name() +
                            "', but couldn't write the source InputStream", e);
                    }

                    return Optional.of(state);
                });
        });
    }

    @Override
    public Collection<Document.State> findStates(String documentInternalId) {

        if (Strings.isNullOrEmpty(documentInternalId)) {
            return Collections.emptySet();
        }

        // Returns the states without their content, in the order the queue is browsed.
        return streamQueue(stream -> stream
            .filter(JmsTrackerState::supports)
            .map(JmsTrackerState::create)
            .filter(dsm -> dsm.getInternalId().equals(documentInternalId))
            .map(JmsTrackerState::getState)
            .collect(Collectors.toList()));
    }

    @Override
    public void saveLogs(String documentInternalId, Collection<Document.Log> logs) {

        // A null or empty collection returns before the id check, so it succeeds even when the id
        // is missing.
        if (logs == null || logs.isEmpty()) {
            return;
        }

        Preconditions.checkArgument(!Strings.isNullOrEmpty(documentInternalId), "Document internalId is not provided");
        // Each log becomes its own message; if one send fails, the logs sent before it are already
        // on the queue.
        logs.stream().map(l -> JmsTrackerObject.create(documentInternalId, l)).forEach(jmsTemplate::send);
    }

    @Override
    public Collection<Document.Log> findLogs(String documentInternalId) {

        if (Strings.isNullOrEmpty(documentInternalId)) {
            return Collections.emptyList();
        }

        return streamQueue(stream -> stream
            .filter(m -> JmsTrackerObject.supports(m, Document.Log.class))
            .map(m -> JmsTrackerObject.create(m, Document.Log.class))
            .filter(m -> m.getInternalId().equals(documentInternalId))
            .map(JmsTrackerObject::getObj)
            .collect(Collectors.toList()));
    }

    @Override
    public Optional<String> getProperty(String documentInternalId, String key) {

        if (Strings.isNullOrEmpty(documentInternalId) || Strings.isNullOrEmpty(key)) {
            return Optional.empty();
        }

        // An empty string is the removal marker written by removeProperty, so it is dropped after
        // the reduce: values "a" then "" yield empty, while "" then "b" yield "b".
        return streamQueue(stream -> stream
            .filter(m -> JmsTrackerObject.supports(m, Document.Property.class))
            .map((m) -> JmsTrackerObject.create(m, Document.Property.class))
            .filter((m) -> m.getInternalId().equals(documentInternalId))
            .filter((m) -> m.getObj().key().equals(key))
            .map(JmsTrackerObject::getObj)
            .map(Document.Property::value)
            .reduce((l, r) -> r) // the last value sent for the key wins
            .filter(v -> !v.isEmpty()));
    }

    @Override
    public void saveProperty(String documentInternalId, String key, String value) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(documentInternalId), "Document internalId is not provided");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(key), "Property key is null");
        // Each save appends a new message rather than replacing the old one; getProperty resolves
        // duplicates by taking the latest.
        Document.Property property = Document.Property.create(key, value);
        jmsTemplate.send(JmsTrackerObject.create(documentInternalId, property));
    }

    @Override
    public String removeProperty(String documentInternalId, String key) {

        // A missing id or key returns null without browsing or sending anything.
        if (Strings.isNullOrEmpty(documentInternalId) || Strings.isNullOrEmpty(key)) {
            return null;
        }

        // Read before the marker is sent, so the value returned is the one being removed.
        Optional<String> previousValue = getProperty(documentInternalId, key);
        // Nothing is deleted from the queue. An empty value is appended instead, and getProperty
        // treats it as absent.
        Document.Property property = Document.Property.create(key, "");
        jmsTemplate.send(JmsTrackerObject.create(documentInternalId, property));
        return previousValue.orElse(null);
    }

    @Override
    public Collection<Document.Property> findProperties(String documentInternalId) {

        if (Strings.isNullOrEmpty(documentInternalId)) {
            return Collections.emptySet();
        }

        // Every property message for the document is returned in queue order, so a key saved
        // twice, or saved and then removed, appears more than once, including its empty-value
        // markers.
        return streamQueue(stream -> stream
            .filter(m -> JmsTrackerObject.supports(m, Document.Property.class))
            .map(m -> JmsTrackerObject.create(m, Document.Property.class))
            .filter(m -> m.getInternalId().equals(documentInternalId))
            .map(JmsTrackerObject::getObj)
            .collect(Collectors.toList()));
    }

    @Override
    public void addParent(String documentInternalId, String parentDocumentInternalId) {
        // Parent and child links are not stored by this repository, and all six link methods
        // throw.
        throw new UnsupportedOperationException("Intentionally unimplemented.");
    }

    @Override
    public Collection<String> findParents(String documentInternalId) {
        throw new UnsupportedOperationException("Intentionally unimplemented.");
    }

    @Override
    public boolean removeParent(String documentInternalId, String parentDocumentInternalId) {
        throw new UnsupportedOperationException("Intentionally unimplemented.");
    }

    @Override
    public void addChild(String documentInternalId, String childDocumentInternalId) {
        throw new UnsupportedOperationException("Intentionally unimplemented.");
    }

    @Override
    public Collection<String> findChildren(String documentInternalId) {
        throw new UnsupportedOperationException("Intentionally unimplemented.");
    }

    @Override
    public boolean removeChild(String documentInternalId, String childDocumentInternalId) {
        throw new UnsupportedOperationException("Intentionally unimplemented.");
    }

    //
    // Browses the default destination from head to tail without consuming
    // anything, and applies the given function to the stream of messages.
    //
    private <T> T streamQueue(Function<Stream<Message>, T> fn) {
        // Checked before browsing because JMS can only browse queues; with a topic, the call fails
        // here with a message that names the destination.
        checkCanRetrieveObjects();
        // JmsTemplate closes the browser once browse returns, so fn must finish with the stream
        // inside the callback; every caller here ends its stream with a terminal operation.
        return jmsTemplate.browse((session, browser) -> {
            Enumeration<Message> enumeration = browser.getEnumeration();
            return fn.apply(Enumerations.stream(enumeration));
        });
    }

    private void checkCanRetrieveObjects() {

        if (!jmsTemplate.isPubSubDomain()) {
            return;
        }

        throw new UnsupportedOperationException(
            "This tracker is configured to use a topic, so retrieval is not supported. " +
                "Either use a Queue, or use the TrackerRepository that the MessageListener for (" +
                jmsTemplate.getDefaultDestinationName() + ") used");
    }
}
