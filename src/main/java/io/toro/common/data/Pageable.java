package io.toro.common.data;

/**
 * Tells which page of results is asked for.
 */
public interface Pageable {
}
