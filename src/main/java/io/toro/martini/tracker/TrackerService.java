/*
 * Starts an embedded ActiveMQ broker and an embedded Solr core, then wires two listener containers
 * between them. Messages on the input topic go to a forwarding listener, which sends them to the
 * index queue and wraps a listener over a repository on the store queue. A second listener reads
 * the index queue and indexes into Solr, using that store to fetch the full document and to check
 * that it exists. The constructor builds and starts everything, close shuts it down in reverse
 * order, and main runs it from system properties until the broker stops.
 */
package io.toro.martini.tracker;

import io.toro.martini.broker.JmsDestination;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import javax.jms.ConnectionFactory;
import javax.jms.MessageListener;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.solr.client.solrj.embedded.EmbeddedSolrServer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jms.connection.CachingConnectionFactory;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.jms.listener.SimpleMessageListenerContainer;

/**
 * Runs the tracker: an embedded broker whose input topic is stored into a queue, forwarded to
 * another queue and indexed from there into an embedded Solr core.
 */
public final class TrackerService implements AutoCloseable {

    private static final Logger logger = LoggerFactory.getLogger(TrackerService.class);

    /**
     * These names are shared with the tests, which send to and read from the same topic, queues
     * and core directly.
     */
    static final String INPUT_TOPIC = "tracker";
    static final String STORE_QUEUE = "tracker.store";
    static final String INDEX_QUEUE = "tracker.index";
    static final String SOLR_CORE = "tracker";

    /**
     * These two fields are package-visible, so tests can query the core and read the broker's
     * bound transport address.
     */
    final BrokerService broker;
    final EmbeddedSolrServer solr;
    /**
     * The cache serves only the two JmsTemplates; the listener containers are given the uncached
     * factory.
     */
    private final CachingConnectionFactory templateConnections;
    private final List<SimpleMessageListenerContainer> containers;

    private TrackerService(String brokerUrl, Path brokerData, Path solrHome) throws Exception {
        broker = new BrokerService();
        broker.setBrokerName("tracker");
        broker.setDataDirectoryFile(brokerData.toFile());
        broker.setUseJmx(false);
        // The broker registers no shutdown hook of its own; main registers one that closes the
        // whole service in order.
        broker.setUseShutdownHook(false);
        // This is the external connector. With port 0, as the tests use, the operating system
        // picks a free port.
        broker.addConnector(brokerUrl);
        broker.start();

        // In-process clients connect through the broker's VM connector rather than the TCP one.
        ConnectionFactory connections = new ActiveMQConnectionFactory(broker.getVmConnectorURI());
        templateConnections = new CachingConnectionFactory(connections);
        JmsTrackerRepository store = new JmsTrackerRepository(new JmsTemplate(templateConnections),
            JmsDestination.create(STORE_QUEUE, JmsDestination.Type.QUEUE));
        MessageListener forwarding = new TrackerMessageForwardingListener(new JmsTemplate(templateConnections),
            JmsDestination.create(INDEX_QUEUE, JmsDestination.Type.QUEUE), new JmsTrackerMessageListener(store));

        solr = new EmbeddedSolrServer(solrHome.toAbsolutePath(), SOLR_CORE);
        // The first function replaces the document being indexed with the full one read from the
        // store queue, and fails if the store lacks it. The existence check is passed separately,
        // also backed by the store.
        JmsTrackerIndexMessageListener indexing = new JmsTrackerIndexMessageListener(() -> solr,
            document -> store.findDocumentByInternalId(document.internalId())
                .orElseThrow(() -> new IllegalStateException("it is not in " + STORE_QUEUE)),
            store::documentExists);
        indexing.setExplicitCommit(true);

        // A topic delivers only to subscribers present when a message is sent, so messages sent
        // before this container is listening are not seen. The index queue is read point-to-point.
        containers = List.of(
            listen(connections, INPUT_TOPIC, true, forwarding),
            listen(connections, INDEX_QUEUE, false, indexing));
    }

    /**
     * Starts the broker on {@code brokerUrl}, keeping its messages in {@code brokerData}, and the Solr
     * core {@value #SOLR_CORE} of {@code solrHome}, then listens on the input topic and the index queue.
     */
    static TrackerService start(String brokerUrl, Path brokerData, Path solrHome) throws Exception {
        return new TrackerService(brokerUrl, brokerData, solrHome);
    }

    private static SimpleMessageListenerContainer listen(ConnectionFactory connections, String destination,
                                                         boolean topic, MessageListener listener) {
        SimpleMessageListenerContainer container = new SimpleMessageListenerContainer();
        container.setConnectionFactory(connections);
        container.setDestinationName(destination);
        container.setPubSubDomain(topic);
        // a message is acknowledged once its listener returns; one that throws is redelivered
        container.setSessionAcknowledgeMode(Session.CLIENT_ACKNOWLEDGE);
        container.setMessageListener(listener);
        // Outside a Spring context, afterPropertiesSet must be called by hand to initialise the
        // container before start.
        container.afterPropertiesSet();
        container.start();
        return container;
    }

    @Override
    public void close() throws Exception {
        // Listeners stop first, so nothing is consuming while the connections, Solr and the broker
        // shut down. The broker goes last, since every connection runs through it.
        containers.forEach(SimpleMessageListenerContainer::shutdown);
        templateConnections.destroy();
        solr.close();
        broker.stop();
        broker.waitUntilStopped();
    }

    public static void main(String[] args) throws Exception {
        TrackerService service = start(
            System.getProperty("tracker.broker.url", "tcp://localhost:61616"),
            Paths.get(System.getProperty("tracker.broker.data", "data")),
            Paths.get(System.getProperty("tracker.solr.home", "solr")));
        // On JVM exit the hook closes the service, which also stops the broker and so releases the
        // wait at the end of main.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                service.close();
            } catch (Exception e) {
                logger.warn("The tracker did not stop cleanly", e);
            }
        }));
        logger.info("Tracker is running: send to topic '{}', read back from queue '{}', indexed from queue '{}'",
            INPUT_TOPIC, STORE_QUEUE, INDEX_QUEUE);
        // Blocks the main thread until the broker stops, keeping the process alive.
        service.broker.waitUntilStopped();
    }
}
