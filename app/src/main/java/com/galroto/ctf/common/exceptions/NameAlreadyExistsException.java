package com.galroto.ctf.common.exceptions;

import com.galroto.ctf.base.SfApplicationException;

/**
 * Thrown when a name (e.g. of a user, group or role) is already taken. The message names it.
 */
public class NameAlreadyExistsException extends SfApplicationException {

    private static final long serialVersionUID = 269438939271086078L;

    /**
     * @param name the name
     */
    public NameAlreadyExistsException(String name) {
        super(name);
    }
}
