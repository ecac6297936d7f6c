package com.jalvinex.sf.server.services.docman;

import com.galroto.ctf.base.SfApplicationException;

/**
 * Thrown when the due date of a document review is missing or already past.
 */
public class InvalidDueDateException extends SfApplicationException {

    private static final long serialVersionUID = -1398389505671231423L;

    private static final String CODE_INVALID_DUE_DATE = "The due date of the review is not valid";

    /**
     * Creates the exception.
     */
    public InvalidDueDateException() {
        super(CODE_INVALID_DUE_DATE);
    }
}
