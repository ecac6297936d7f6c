package com.galroto.ctf.common.exceptions;

import com.galroto.ctf.base.SfApplicationException;

/**
 * Thrown when a user or group may not be changed or removed this way. The message names it.
 */
public class IllegalUserModificationException extends SfApplicationException {

    private static final long serialVersionUID = -241561038461985620L;

    /**
     * @param name the name
     */
    public IllegalUserModificationException(String name) {
        super(name);
    }
}
