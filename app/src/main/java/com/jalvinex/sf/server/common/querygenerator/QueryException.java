package com.jalvinex.sf.server.common.querygenerator;

/**
 * A query could not be built, e.g. because a field path names no column of the schema.
 */
public class QueryException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * @param message what went wrong
     */
    public QueryException(String message) {
        super(message);
    }

    /**
     * @param message what went wrong
     * @param cause the underlying failure
     */
    public QueryException(String message, Throwable cause) {
        super(message, cause);
    }
}
