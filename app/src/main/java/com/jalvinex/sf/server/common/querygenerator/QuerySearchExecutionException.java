package com.jalvinex.sf.server.common.querygenerator;

/**
 * Running a generated query failed in the database.
 */
public class QuerySearchExecutionException extends QueryException {

    private static final long serialVersionUID = 1L;

    /**
     * @param message what went wrong
     * @param cause the underlying failure
     */
    public QuerySearchExecutionException(String message, Throwable cause) {
        super(message, cause);
    }
}
