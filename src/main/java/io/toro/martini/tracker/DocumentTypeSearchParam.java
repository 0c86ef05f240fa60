package io.toro.martini.tracker;

/**
 * What to search document types by.
 */
public interface DocumentTypeSearchParam {
}
