package com.galroto.ctf.common.exceptions;

import com.galroto.ctf.base.SfApplicationException;

/**
 * Thrown when an object cannot be created because one of the same name or id exists. The message names the object.
 */
public class ObjectAlreadyExistsException extends SfApplicationException {

    private static final long serialVersionUID = 602077857108357589L;

    /**
     * @param name the name
     */
    public ObjectAlreadyExistsException(String name) {
        super(name);
    }

    /**
     * @param name the name
     * @param cause the exception that caused this one
     */
    public ObjectAlreadyExistsException(String name, Throwable cause) {
        super(name, cause);
    }
}
