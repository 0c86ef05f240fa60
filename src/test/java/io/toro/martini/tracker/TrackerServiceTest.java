/*
 * Starts the whole TrackerService on a temporary folder with a Solr home copied from the project,
 * then sends tracker messages to the input topic over TCP. Both ends are checked: the Solr index,
 * polled until the expected field appears, and the store queue, read through a second repository.
 * The tests cover the normal path, messages with no saved document, a message not made by the
 * tracker, and a listener refusing a message with an empty id.
 */
package io.toro.martini.tracker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.toro.martini.broker.JmsDestination;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javax.jms.BytesMessage;
import javax.jms.ConnectionFactory;
import javax.jms.Message;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.jms.core.JmsTemplate;

class TrackerServiceTest {

    /**
     * JUnit creates one temporary folder for the class, holding both the Solr home and the broker
     * data.
     */
    @TempDir
    static Path folder;

    private static TrackerService service;
    private static ConnectionFactory connections;
    private static JmsTrackerRepository input;
    private static JmsTrackerRepository store;

    @BeforeAll
    static void start() throws Exception {
        Path solrHome = folder.resolve("solr");
        // Only these four files are copied from the project's solr folder, so the core starts from
        // that configuration with an empty index.
        for (String file : List.of("solr.xml", "tracker/core.properties",
                "tracker/conf/solrconfig.xml", "tracker/conf/schema.xml")) {
            Files.createDirectories(solrHome.resolve(file).getParent());
            Files.copy(Paths.get("solr", file), solrHome.resolve(file));
        }
        // Port 0 lets the operating system pick a free port; the bound address is read back on the
        // next line.
        service = TrackerService.start("tcp://localhost:0", folder.resolve("data"), solrHome);

        // Connecting through the TCP connector is how a client outside the process would reach the
        // broker.
        connections = new ActiveMQConnectionFactory(service.broker.getTransportConnectors().get(0).getConnectUri());
        // input writes to the topic and store reads the queue the service stores into. Both are
        // repositories, so the tests send and read in the same message format the service handles.
        input = new JmsTrackerRepository(new JmsTemplate(connections),
            JmsDestination.create(TrackerService.INPUT_TOPIC, JmsDestination.Type.TOPIC));
        store = new JmsTrackerRepository(new JmsTemplate(connections),
            JmsDestination.create(TrackerService.STORE_QUEUE, JmsDestination.Type.QUEUE));
    }

    @AfterAll
    static void stop() throws Exception {
        service.close();
    }

    private static SolrDocumentList indexed(String internalId) throws Exception {
        // The field names queried here and below are the ones DocumentToSolrInput writes.
        return service.solr.query(new SolrQuery("internalId:" + internalId)).getResults();
    }

    /**
     * Indexing happens on another thread, so this polls every 100 ms for up to 30 seconds. It
     * waits until the document exists and also has the given field, because a field can arrive in
     * a later update than the document itself.
     */
    private static SolrDocument awaitIndexed(String internalId, String field) throws Exception {
        for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            SolrDocumentList found = indexed(internalId);
            if (!found.isEmpty() && found.get(0).containsKey(field)) {
                return found.get(0);
            }
        }
        throw new AssertionError(internalId + " was not indexed with " + field);
    }

    @Test
    void whatIsSentToTheTopicIsStoredAndIndexed() throws Exception {
        Document.Type type = Document.Type.create("invoice");
        Document.State state = Document.State.create(1L, "received", 1000L);
        Document.Log log = Document.Log.create(1L, "created");

        // Each save is a separate message on the topic.
        input.saveType(type);
        input.saveDocument(Document.builder().internalId("doc-1").build());
        input.saveState("doc-1", state, new ByteArrayInputStream("<p>hello</p>".getBytes(StandardCharsets.UTF_8)));
        input.saveLogs("doc-1", List.of(log));
        input.saveProperty("doc-1", "customer", "acme");

        // The awaited field comes from the last message sent.
        SolrDocument indexed = awaitIndexed("doc-1", "property_customer");
        assertEquals("received", indexed.getFieldValue("stateName"));
        assertEquals(List.of("created"), indexed.getFieldValues("logMessages"));
        assertEquals("acme", indexed.getFieldValue("property_customer"));
        assertEquals(List.of(""), indexed.getFieldValues("docContent"));

        // The same data reads back from the store queue, so each message was stored as well as
        // forwarded for indexing.
        assertEquals(Optional.of(type), store.findTypeById("invoice"));
        assertEquals("received", store.findDocumentByInternalId("doc-1").orElseThrow().stateName());
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        assertEquals(Optional.of(state), store.findCurrentState("doc-1", content));
        // The stored content is byte for byte what was sent, markup included.
        assertEquals("<p>hello</p>", content.toString(StandardCharsets.UTF_8));
        assertEquals(List.of(log), store.findLogs("doc-1"));
        assertEquals(Optional.of("acme"), store.getProperty("doc-1", "customer"));
    }

    @Test
    void whatHasNoSavedDocumentIsNotIndexedAndWhatIsNoTrackerMessageIsSkipped() throws Exception {
        JmsTemplate topic = new JmsTemplate(connections);
        topic.setPubSubDomain(true);
        // A plain text message on the input topic; the final assert shows it never reaches the
        // store queue.
        topic.send(TrackerService.INPUT_TOPIC, session -> session.createTextMessage("no tracker message"));
        // doc-9 gets a property, a log and a state, but no document is ever saved for it.
        input.saveProperty("doc-9", "customer", "acme");
        input.saveLogs("doc-9", List.of(Document.Log.create(9L, "orphan")));
        input.saveState("doc-9", Document.State.create(9L, "received", 1000L), new ByteArrayInputStream(new byte[0]));
        input.saveDocument(Document.builder().internalId("doc-2").build());

        // doc-2 is sent last, so once it shows up in the index, the doc-9 messages sent before it
        // are expected to have been handled.
        awaitIndexed("doc-2", "stateName");
        assertTrue(store.documentExists("doc-2"));
        // doc-9 has no saved document, so nothing of it is indexed, even though all its parts are
        // in the store.
        assertTrue(indexed("doc-9").isEmpty());
        assertEquals(Optional.of("acme"), store.getProperty("doc-9", "customer"));
        assertEquals(1, store.findLogs("doc-9").size());
        assertEquals(1, store.findStates("doc-9").size());
        // Browsing reads the store queue without consuming it, looking for any text message.
        Boolean stored = new JmsTemplate(connections).browse(TrackerService.STORE_QUEUE, (session, browser) ->
            Collections.list(browser.getEnumeration()).stream().anyMatch(TextMessage.class::isInstance));
        assertFalse(stored);
    }

    @Test
    void aMessageThatTheStoreRefusesIsNotTakenAsHandled() {
        // Builds a log message with an empty document id. Resetting it makes the body readable
        // from the start, as in a received message.
        Message log = new JmsTemplate(connections).execute(session -> {
            BytesMessage message = (BytesMessage) JmsTrackerObject.create("", Document.Log.create(1L, "no document"))
                .createMessage(session);
            message.reset();
            return message;
        });

        // The listener is called directly. The empty id makes it throw IllegalArgumentException
        // out of onMessage, so under client acknowledgement the message is not acknowledged as
        // handled.
        assertThrows(IllegalArgumentException.class, () -> new JmsTrackerMessageListener(store).onMessage(log));
    }
}
