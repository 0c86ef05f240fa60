/*
 * Turns tracker messages into Solr index updates. onMessage sorts each message by kind, and a
 * handler builds a SolrInputDocument that goes to index. A Document message is first completed
 * through documentLoader and then converted whole. Property, log and state messages become atomic
 * partial updates keyed by the internal ID, and they are sent only when documentExistenceChecker
 * reports that the document exists. State content passes through the StateContentProcessor, and
 * index takes a client from the supplier on every call and commits only when
 * setExplicitCommit(true) was called.
 */
package io.toro.martini.tracker;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.jms.Message;
import javax.jms.MessageListener;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.common.SolrInputDocument;
import org.apache.tika.parser.EmptyParser;
import org.apache.tika.parser.Parser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Consumes the tracker messages and indexes them into the Solr repository.
 * <ul>
 * <li>{@link Document} elements are loaded before their indexing.</li>
 * </ul>
 */
public final class JmsTrackerIndexMessageListener implements MessageListener {

    private static final Logger logger =
            LoggerFactory.getLogger(JmsTrackerIndexMessageListener.class);

    /**
     * 100 × 1024 = 102400, passed to the default TikaStateContentProcessor as its parse size.
     */
    private static final int DEFAULT_PARSE_SIZE = 100*1024;

    /**
     * Solr field names; internalId selects the target document of every partial update below.
     */
    private static final String KEY_INTERNAL_ID = "internalId";
    private static final String KEY_STATE_NAME = "stateName";
    private static final String KEY_LOG_MESSAGES = "logMessages";
    private static final String KEY_DOC_CONTENT = "docContent";

    /**
     * Queried on each index call, so the client can change between messages; a null result fails
     * in getSolrClient.
     */
    private final Supplier<SolrClient> clientProvider;

    /**
     * Completes a Document with its on-demand data before conversion; the returned document is the
     * one that gets indexed.
     */
    private final Function<Document, Document> documentLoader;
    /**
     * Tells from an internal ID whether the document exists; property, log and state updates are
     * dropped when it returns false.
     */
    private final Predicate<String> documentExistenceChecker;
    /**
     * Can be replaced through setStateContentProcessor; only readStateMessageContent uses it.
     */
    private StateContentProcessor stateContentProcessor;
    private DocumentToSolrInput documentToSolrInput;

    /**
     * When true, every add is followed by a commit; otherwise this class issues no commit.
     */
    private boolean commitExplicitly = false;

    JmsTrackerIndexMessageListener(
            Supplier<SolrClient> clientProvider,
            Function<Document, Document> documentLoader,
            Predicate<String> documentExistenceChecker) {

        this.clientProvider = clientProvider;
        this.documentLoader = documentLoader;
        this.documentExistenceChecker = documentExistenceChecker;

        // Tika's EmptyParser extracts no text, so the default processor gets no real extraction
        // until setStateContentProcessor installs another.
        Parser parser = EmptyParser.INSTANCE;
        stateContentProcessor = new TikaStateContentProcessor(parser, DEFAULT_PARSE_SIZE);
        documentToSolrInput = new DocumentToSolrInput();
    }

    void setStateContentProcessor(StateContentProcessor stateContentProcessor) {
        // Null is refused with IllegalArgumentException, so readStateMessageContent can call the
        // processor without a check.
        Preconditions.checkArgument(stateContentProcessor != null,
                "null state content processor");
        this.stateContentProcessor = stateContentProcessor;
    }

    void setExplicitCommit(boolean commitExplicitly) {
        this.commitExplicitly = commitExplicitly;
    }

    @Override
    public void onMessage(Message message) {
        // The first matching check wins. Anything that matches none is only logged at debug level,
        // and it is neither indexed nor rethrown.
        if (JmsTrackerObject.supports(message, Document.class)) {
            handleDocumentMessage(message);
        } else if (JmsTrackerObject.supports(message, Document.Property.class)) {
            handlePropertyMessage(message);
        } else if (JmsTrackerObject.supports(message, Document.Log.class)) {
            handleLogMessage(message);
        } else if (JmsTrackerState.supports(message)) {
            handleStateMessage(message);
        } else {
            String type = JmsTrackerMessage.extractTypeName(message);
            // A missing or blank type name is logged as 'Unknown'.
            if (type == null || type.trim().isEmpty()) {
                type = "Unknown";
            }
            logger.debug("Unable to handle message of type '{}'. Indexing is skipped.", type);
        }
    }

    /**
     * An IllegalStateException from unwrapping, loading, conversion or index is logged at debug
     * level, and the document is then not indexed. This includes the one that getSolrClient throws
     * for a null client. An IllegalArgumentException can only mean onMessage routed a message of
     * another kind, so it becomes an AssertionError.
     */
    private void handleDocumentMessage(Message message) {
        try {
            Document document = JmsTrackerObject.create(message, Document.class).getObj();

            // Load any on-demand data into the document
            document = documentLoader.apply(document);

            SolrInputDocument inputDocument = documentToSolrInput.apply(document);
            index(inputDocument);
        } catch (IllegalStateException e) {
            String internalId = JmsTrackerMessageWithId.extractInternalId(message);
            if (internalId == null || internalId.trim().isEmpty()) {
                internalId = "Unknown";
            }
            logger.debug("Unable to index document '{}' because {}", internalId, e.getMessage());
        } catch (IllegalArgumentException e) {
            throw new AssertionError(
                    "Should never happen -- Did you pass a non-Document message?", e);
        }
    }

    private void handlePropertyMessage(Message message) {
        try {
            JmsTrackerObject<Document.Property> jmsProperty =
                    JmsTrackerObject.create(message, Document.Property.class);

            Document.Property property = jmsProperty.getObj();
            String internalId = jmsProperty.getInternalId();

            // Skipping absent documents keeps the partial update below from creating a Solr
            // document that holds only these fields.
            boolean documentExists = documentExistenceChecker.test(internalId);
            if (!documentExists) {
                logger.debug("Indexing is skipped for property '{}' of document '{}' because " +
                        "the document does not exist.", property.key(), internalId);
                return;
            }

            // The field name comes from DocumentToSolrInput, which keeps it matched to the fields
            // written when a whole document is indexed.
            String key = DocumentToSolrInput.getPropertyKey(property);

            SolrInputDocument inputDocument = new SolrInputDocument();
            inputDocument.addField(KEY_INTERNAL_ID, internalId);
            // The {set: value} map makes this an atomic update that replaces only this one field;
            // e.g. a property valued 'done' overwrites that field with 'done' and leaves the
            // others as they are.
            inputDocument.addField(key, Collections.singletonMap("set", property.value()));

            index(inputDocument);
        } catch (IllegalArgumentException e) {
            throw new AssertionError(
                        "Should never happen -- Did you pass a non-Property message?", e);
        }
    }

    private void handleLogMessage(Message message) {
        try {
            JmsTrackerObject<Document.Log> jmsLog =
                    JmsTrackerObject.create(message, Document.Log.class);

            Document.Log log = jmsLog.getObj();
            String internalId = jmsLog.getInternalId();

            boolean documentExists = documentExistenceChecker.test(internalId);
            if (!documentExists) {
                logger.debug("Indexing is skipped for log '{}' of document '{}' because " +
                        "the document does not exist.", log.uid(), internalId);
                return;
            }

            SolrInputDocument inputDocument = new SolrInputDocument();
            inputDocument.addField(KEY_INTERNAL_ID, internalId);
            // 'add' appends the message to logMessages instead of replacing the entries already
            // there.
            inputDocument.addField(KEY_LOG_MESSAGES, Collections.singletonMap("add", log.message()));

            index(inputDocument);
        } catch (IllegalArgumentException e) {
            throw new AssertionError(
                        "Should never happen -- Did you pass a non-Log message?", e);
        }
    }

    private void handleStateMessage(Message message) {
        try {
            JmsTrackerState jmsTrackerState = JmsTrackerState.create(message);
            Document.State state = jmsTrackerState.getState();
            String internalId = jmsTrackerState.getInternalId();

            boolean documentExists = documentExistenceChecker.test(internalId);
            if (!documentExists) {
                logger.debug("Indexing is skipped for state '{}' of document '{}' because " +
                        "the document does not exist.", state.name(), internalId);
                return;
            }

            // Null when reading or processing failed; the update below is still sent.
            String content = readStateMessageContent(jmsTrackerState);

            SolrInputDocument inputDocument = new SolrInputDocument();
            inputDocument.addField(KEY_INTERNAL_ID, internalId);
            // stateName is overwritten while docContent is appended to, so the document keeps only
            // the latest state name but the content of every state.
            inputDocument.addField(KEY_STATE_NAME, Collections.singletonMap("set", state.name()));
            inputDocument.addField(KEY_DOC_CONTENT, Collections.singletonMap("add", content));

            index(inputDocument);
        } catch (IllegalArgumentException e) {
            throw new AssertionError(
                    "Should never happen -- Did you pass a non-State message?", e);
        }
    }

    @VisibleForTesting
    void index(SolrInputDocument inputDocument) {
        SolrClient client = getSolrClient();
        try {
            client.add(inputDocument);
            if (commitExplicitly) {
                client.commit(false, false);
            }
        } catch (SolrServerException | IOException e) {
            throw new TrackerRepositoryIndexer.IndexingException("Failed to index tracker document '" + inputDocument +
                    "' due to an exception in Solr client '" + client + "'", e);
        }
    }

    /**
     * Runs the state source through the processor into memory and decodes the bytes with the
     * platform default charset. The nested try-with-resources closes both streams. Any exception
     * is logged as a warning, with the internal ID filling the placeholder, and the method then
     * returns null instead of throwing.
     */
    private String readStateMessageContent(JmsTrackerState stateMessage) {
        try {
            try (InputStream source = stateMessage.getSource()) {
                try (OutputStream baos = new ByteArrayOutputStream()) {
                    stateContentProcessor.process(source, baos);
                    return baos.toString();
                }
            }
        } catch (Exception e) {
            logger.warn("Failed to fetch state content of state '{}' due to an exception.",
                    stateMessage.getInternalId(), e);
            return null;
        }
    }

    private SolrClient getSolrClient() {
        // checkState turns a null client into an IllegalStateException, which
        // handleDocumentMessage catches and logs, while the other handlers let it propagate.
        SolrClient client = clientProvider.get();
        Preconditions.checkState(client != null,
                "Solr client was not available from supplier '%s'", clientProvider);
        return client;
    }


}
