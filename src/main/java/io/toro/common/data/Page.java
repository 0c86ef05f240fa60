package io.toro.common.data;

/**
 * One page of results.
 * @param <T>  the type of the results
 */
public interface Page<T> {
}
