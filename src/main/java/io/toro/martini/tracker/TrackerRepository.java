/*
 * Declares storage for tracked documents. Documents and types are saved and looked up whole, while
 * states with their content, logs, properties and parent or child links are attached to a document
 * by its internal id. Single lookups return Optional, and document and type listings go through
 * Page and Pageable.
 */
package io.toro.martini.tracker;

import io.toro.common.data.Page;
import io.toro.common.data.Pageable;

import java.io.InputStream;
import java.io.OutputStream;
import java.time.LocalDateTime;
import java.util.Collection;
import java.util.Optional;

/**
 * Stores tracked documents, their types, states (with content), logs and properties.
 */
public interface TrackerRepository {

    /**
     * Page and Pageable declare no members, so what a page holds and how it is chosen rest with
     * the implementation.
     */
    Page<Document> findDocuments(Pageable pageable);

    Page<Document> findDocumentsByType(String typeId, Pageable pageable);

    Page<Document> findDocumentsLaterThan(LocalDateTime localDateTime, Pageable pageable);

    /**
     * These date filters take LocalDateTime, while deleteDocumentByTimeReceived takes long values,
     * the same unit as State.timeReceived.
     */
    Page<Document> findDocumentsBetween(LocalDateTime startDate, LocalDateTime endDate, Pageable pageable);

    Page<Document.Type> findTypes(Pageable pageable);

    Page<Document.Type> findTypes(DocumentTypeSearchParam params, Pageable pageable);

    void saveDocument(Document document);

    boolean documentExists(String documentInternalId);

    Optional<Document> findDocumentByInternalId(String documentInternalId);

    boolean deleteDocumentByInternalId(String documentInternalId);

    void saveType(Document.Type type);

    boolean deleteType(String documentTypeId);

    long deleteDocumentByTimeReceived(long start, long end);

    boolean typeExists(String documentTypeId);

    Optional<Document.Type> findTypeById(String typeId);

    /**
     * The content is passed separately from the State, which carries only its uid, name and
     * receive time.
     */
    void saveState(String documentInternalId, Document.State state, InputStream content);

    /**
     * Finds the latest state of a document and writes its content to the given stream.
     */
    Optional<Document.State> findCurrentState(String documentInternalId, OutputStream outputStream);

    /**
     * Finds a state by its uid and writes its content to the given stream.
     */
    Optional<Document.State> findState(Long stateId, OutputStream outputStream);

    Collection<Document.State> findStates(String documentInternalId);

    /**
     * In the JMS repository test, logs given inside a saved Document do not appear in findLogs;
     * only logs saved through this method do.
     */
    void saveLogs(String documentInternalId, Collection<Document.Log> logs);

    Collection<Document.Log> findLogs(String documentInternalId);

    Optional<String> getProperty(String documentInternalId, String key);

    /**
     * Saving a key again replaces the value that getProperty returns, but the earlier write still
     * shows in findProperties.
     */
    void saveProperty(String documentInternalId, String key, String value);

    /**
     * @return the value the property had, or {@code null}
     */
    String removeProperty(String documentInternalId, String key);

    /**
     * Can return several entries for one key. In the repository test, two saves of one key, a save
     * of another and its removal give four entries in order, the removal as an empty value.
     */
    Collection<Document.Property> findProperties(String documentInternalId);

    /**
     * Links are recorded by internal id, with separate add, find and remove calls for parents and
     * for children.
     */
    void addParent(String documentInternalId, String parentDocumentInternalId);

    Collection<String> findParents(String documentInternalId);

    boolean removeParent(String documentInternalId, String parentDocumentInternalId);

    void addChild(String documentInternalId, String childDocumentInternalId);

    Collection<String> findChildren(String documentInternalId);

    boolean removeChild(String documentInternalId, String childDocumentInternalId);
}
