package com.jalvinex.sf.server.services.wiki;

import com.galroto.ctf.base.SfApplicationException;

/**
 * Thrown when the text of a wiki page cannot be read or processed.
 */
public class WikiException extends SfApplicationException {

    private static final long serialVersionUID = 1330635145515766573L;

    /**
     * @param message the error message
     * @param cause the failure
     */
    public WikiException(String message, Throwable cause) {
        super(message, cause);
    }
}
