package io.toro.martini.tracker;

/**
 * Indexes what is stored in a tracker repository.
 */
interface TrackerRepositoryIndexer {

    /**
     * Thrown when the index refuses or fails an update.
     */
    final class IndexingException extends RuntimeException {

        /**
         * Unchecked, so it passes through listeners and lambdas without being declared.
         */
        IndexingException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
