/*
 * Maps a tracked Document onto one Solr input document. The internal id and state name each become
 * a single field, and every log message is added to one multi-valued field. Each property becomes
 * a field named by its key behind a prefix.
 */
package io.toro.martini.tracker;

import java.util.function.Function;

import org.apache.solr.common.SolrInputDocument;

/**
 * Turns a {@link Document} into the Solr document that indexes it.
 */
final class DocumentToSolrInput implements Function<Document, SolrInputDocument> {

    private static final String KEY_INTERNAL_ID = "internalId";
    private static final String KEY_STATE_NAME = "stateName";
    private static final String KEY_LOG_MESSAGES = "logMessages";
    private static final String PROPERTY_PREFIX = "property_";

    @Override
    public SolrInputDocument apply(Document document) {
        SolrInputDocument input = new SolrInputDocument();
        input.addField(KEY_INTERNAL_ID, document.internalId());
        input.addField(KEY_STATE_NAME, document.stateName());
        document.logs().forEach(log -> input.addField(KEY_LOG_MESSAGES, log.message()));
        // A key such as "customer" lands in "property_customer". Since addField appends, a
        // repeated key adds another value to the same field rather than replacing it.
        document.properties().forEach(property -> input.addField(getPropertyKey(property), property.value()));
        return input;
    }

    /**
     * @return the Solr field that holds the value of the property
     */
    static String getPropertyKey(Document.Property property) {
        return PROPERTY_PREFIX + property.key();
    }
}
