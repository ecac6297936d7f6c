package com.galroto.ctf.common.exceptions;

import com.galroto.ctf.base.SfApplicationException;

/**
 * Thrown when the object asked for does not exist. The message names the object, usually by its id.
 */
public class NoSuchObjectException extends SfApplicationException {

    private static final long serialVersionUID = 749404913545449378L;

    /**
     * @param id the id of the object
     */
    public NoSuchObjectException(String id) {
        super(id);
    }

    /**
     * @param id the id of the object
     * @param cause the exception that caused this one
     */
    public NoSuchObjectException(String id, Throwable cause) {
        super(id, cause);
    }
}
