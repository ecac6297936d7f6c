package com.galroto.ctf.common.exceptions;

import com.galroto.ctf.base.SfApplicationException;

/**
 * Thrown when a tag, its name or description, or the number of tags on an object is not valid.
 */
public class InvalidTagException extends SfApplicationException {

    private static final long serialVersionUID = -3129408553275046791L;

    /**
     * @param message the error message
     */
    public InvalidTagException(String message) {
        super(message);
    }

    /**
     * @param message the error message, followed by the limit
     * @param limit the limit that was exceeded
     */
    public InvalidTagException(String message, int limit) {
        super(message + limit);
    }
}
