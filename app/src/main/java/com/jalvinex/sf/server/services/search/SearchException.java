package com.jalvinex.sf.server.services.search;

import com.galroto.ctf.base.SfApplicationException;

/**
 * Thrown when a search cannot be run.
 */
public class SearchException extends SfApplicationException {

    private static final long serialVersionUID = -264638279691156985L;

    /**
     * @param message the error message
     */
    public SearchException(String message) {
        super(message);
    }

    /**
     * @param cause the exception that caused this one; its description is the error message
     */
    public SearchException(Throwable cause) {
        super(cause);
    }
}
