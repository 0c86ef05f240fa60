/*
 * Runs a JmsTrackerRepository against a non-persistent in-VM broker, with a separate destination
 * per test. The first test pins down the read-back rules: a document keeps only its state name,
 * and the current state goes by receive time while findStates keeps save order. Logs and property
 * writes come back as history. The second checks that empty ids return empty results without
 * reading a topic. The last sends bodies holding another serialized class under tracker type names
 * and checks that the repository refuses them.
 */
package io.toro.martini.tracker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.toro.martini.broker.JmsDestination;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;

import javax.jms.BytesMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.nustaq.serialization.FSTConfiguration;
import org.springframework.jms.core.JmsTemplate;

class JmsTrackerRepositoryTest {

    /**
     * Shared by all tests; each test uses its own destination name, so their messages do not mix.
     */
    private static BrokerService broker;

    @BeforeAll
    static void startBroker() throws Exception {
        broker = new BrokerService();
        broker.setBrokerName("repository-test");
        // Nothing is kept on disk, so each run starts with empty destinations.
        broker.setPersistent(false);
        broker.setUseJmx(false);
        broker.start();
        broker.waitUntilStarted();
    }

    @AfterAll
    static void stopBroker() throws Exception {
        broker.stop();
        broker.waitUntilStopped();
    }

    private static JmsTrackerRepository repository(String name, JmsDestination.Type type) {
        // Each repository gets its own template over a fresh, uncached factory on the VM
        // connector.
        JmsTemplate template = new JmsTemplate(new ActiveMQConnectionFactory(broker.getVmConnectorURI()));
        return new JmsTrackerRepository(template, JmsDestination.create(name, type));
    }

    private static InputStream content(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void whatIsSavedOnAQueueIsReadBack() {
        JmsTrackerRepository repository = repository("tracker.repository", JmsDestination.Type.QUEUE);
        Document.Type type = Document.Type.create("invoice");
        Document.Log created = Document.Log.create(1L, "created");
        Document.Log checked = Document.Log.create(2L, "checked");
        Document.State processed = Document.State.create(11L, "processed", 2000L);
        // processed (2000) is saved before received (1000), so the asserts below show that the
        // current state follows timeReceived, not save order.
        Document.State received = Document.State.create(10L, "received", 1000L);

        repository.saveType(type);
        // The log and property given here do not come back with the document, as the asserts on
        // document further down show.
        repository.saveDocument(Document.builder()
            .internalId("doc-1")
            .logs(List.of(created))
            .properties(List.of(Document.Property.create("sent", "inside")))
            .build());
        repository.saveState("doc-1", processed, content("second"));
        repository.saveState("doc-1", received, content("first"));
        // created is passed with the document and again here, yet findLogs returns it once, so the
        // document's own logs are not counted.
        repository.saveLogs("doc-1", List.of(created, checked));
        repository.saveProperty("doc-1", "customer", "acme");
        // The second customer value wins for getProperty, but both writes remain in
        // findProperties.
        repository.saveProperty("doc-1", "customer", "globex");
        repository.saveProperty("doc-1", "region", "emea");
        // removeProperty returns the value it removed, here emea.
        assertEquals("emea", repository.removeProperty("doc-1", "region"));

        assertEquals(Optional.of(type), repository.findTypeById("invoice"));
        Document document = repository.findDocumentByInternalId("doc-1").orElseThrow();
        // stateName comes from the state with the greatest timeReceived, processed at 2000, not
        // from the Unset default.
        assertEquals("processed", document.stateName());
        assertTrue(document.logs().isEmpty());
        assertTrue(document.properties().isEmpty());

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertEquals(Optional.of(processed), repository.findCurrentState("doc-1", out));
        assertEquals("second", out.toString(StandardCharsets.UTF_8));
        // Resetting the stream keeps the first state's bytes out of the second content check.
        out.reset();
        assertEquals(Optional.of(received), repository.findState(10L, out));
        assertEquals("first", out.toString(StandardCharsets.UTF_8));
        // findStates returns states in save order, unlike findCurrentState.
        assertEquals(List.of(processed, received), repository.findStates("doc-1"));

        assertEquals(List.of(created, checked), repository.findLogs("doc-1"));
        assertEquals(Optional.of("globex"), repository.getProperty("doc-1", "customer"));
        assertEquals(Optional.empty(), repository.getProperty("doc-1", "region"));
        // Every write is a separate entry, in order: two customer values, the region value, then
        // its removal as an empty value.
        assertEquals(List.of(
                Document.Property.create("customer", "acme"),
                Document.Property.create("customer", "globex"),
                Document.Property.create("region", "emea"),
                Document.Property.create("region", "")),
            repository.findProperties("doc-1"));

        assertTrue(repository.documentExists("doc-1"));
        assertFalse(repository.documentExists("doc-2"));
        assertTrue(repository.typeExists("invoice"));
        assertFalse(repository.typeExists("receipt"));
    }

    @Test
    void emptyIdsGiveEmptyResultsAndATopicRefusesToBeRead() {
        JmsTrackerRepository repository = repository("tracker.repository.topic", JmsDestination.Type.TOPIC);
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        // empty ids are answered without reading the destination, so a topic is no obstacle
        assertEquals(Optional.empty(), repository.findDocumentByInternalId(""));
        // A null id is answered like an empty one.
        assertFalse(repository.typeExists(null));
        assertEquals(Optional.empty(), repository.findCurrentState("", out));
        assertEquals(Optional.empty(), repository.findState(null, out));
        assertTrue(repository.findStates("").isEmpty());
        assertTrue(repository.findLogs(null).isEmpty());
        // An empty key also gives an empty result, even with a real document id.
        assertEquals(Optional.empty(), repository.getProperty("doc-1", ""));
        assertTrue(repository.findProperties("").isEmpty());
        assertNull(repository.removeProperty("", "customer"));

        // With real ids the topic would have to be read, which the repository refuses with
        // UnsupportedOperationException.
        assertThrows(UnsupportedOperationException.class, () -> repository.findDocumentByInternalId("doc-1"));
        assertThrows(UnsupportedOperationException.class, () -> repository.findLogs("doc-1"));
    }

    /**
     * A Serializable class outside the tracker model whose readObject sets a flag if
     * deserialization ever reaches it.
     */
    static class Intruder implements Serializable {

        static boolean read;

        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            in.defaultReadObject();
            read = true;
        }
    }

    @Test
    void aMessageHoldingAnotherClassIsNotRead() {
        JmsTrackerRepository repository = repository("tracker.repository.other", JmsDestination.Type.QUEUE);
        // The body is an Intruder serialized with FST's default configuration.
        byte[] body = FSTConfiguration.createDefaultConfiguration().asByteArray(new Intruder());
        JmsTemplate template = new JmsTemplate(new ActiveMQConnectionFactory(broker.getVmConnectorURI()));
        // One message is sent per tracker class, each naming that class in typeName and carrying a
        // document id and a state length equal to the body size.
        for (Object claimed : List.of(Document.Type.create("invoice"), Document.State.create(1L, "received", 1000L),
                Document.builder().internalId("doc-1").build())) {
            template.send("tracker.repository.other", session -> {
                BytesMessage message = session.createBytesMessage();
                message.writeBytes(body);
                message.setStringProperty("typeName", claimed.getClass().getName());
                message.setStringProperty("trackerInternalId", "doc-1");
                message.setLongProperty("stateLength", body.length);
                return message;
            });
        }

        // Each lookup meets a body that is not the class it names and fails with IOException.
        assertThrows(IOException.class, () -> repository.findTypeById("invoice"));
        assertThrows(IOException.class, () -> repository.findCurrentState("doc-1", new ByteArrayOutputStream()));
        assertThrows(IOException.class, () -> repository.findDocumentByInternalId("doc-1"));
        // The flag stays false, so Intruder's readObject never ran before the repository rejected
        // the message.
        assertFalse(Intruder.read);
    }
}
