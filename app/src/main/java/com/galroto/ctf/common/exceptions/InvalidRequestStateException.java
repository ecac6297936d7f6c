package com.galroto.ctf.common.exceptions;

import com.galroto.ctf.base.SfApplicationException;

/**
 * Thrown when a request (e.g. for membership) is not in a state that allows the action. The message is the id of the request.
 */
public class InvalidRequestStateException extends SfApplicationException {

    private static final long serialVersionUID = -1139319413479765011L;

    /**
     * @param id the id of the object
     */
    public InvalidRequestStateException(String id) {
        super(id);
    }
}
