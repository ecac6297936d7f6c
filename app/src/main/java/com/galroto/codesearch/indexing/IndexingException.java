package com.galroto.codesearch.indexing;

/**
 * Represents a failure that occurs while applying changes to an index.
 */
public class IndexingException extends Exception {
    /**
     * Checked exception, so every Index operation that declares it forces callers to handle or
     * rethrow the failure.
     */
    public IndexingException() {
        super();
    }

    public IndexingException(String message) {
        super(message);
    }

    public IndexingException(Throwable cause) {
        super(cause);
    }

    public IndexingException(String message, Throwable cause) {
        super(message, cause);
    }
}
