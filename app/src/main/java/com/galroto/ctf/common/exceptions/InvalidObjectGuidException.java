package com.galroto.ctf.common.exceptions;

import com.galroto.ctf.base.SfApplicationException;

/**
 * Thrown when an object id cannot be parsed or names no object.
 */
public class InvalidObjectGuidException extends SfApplicationException {

    private static final long serialVersionUID = -116003810496318444L;

    /**
     * @param message the error message, followed by the value
     * @param guid the object id
     */
    public InvalidObjectGuidException(String message, String guid) {
        super(message + guid);
    }
}
