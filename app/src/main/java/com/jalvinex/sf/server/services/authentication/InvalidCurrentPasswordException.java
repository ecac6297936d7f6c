package com.jalvinex.sf.server.services.authentication;

import com.galroto.ctf.base.SfApplicationException;

/**
 * Thrown when the current password given with a password change is wrong.
 */
public class InvalidCurrentPasswordException extends SfApplicationException {

    private static final long serialVersionUID = -3991162673428006950L;

    public InvalidCurrentPasswordException() {
        super();
    }
}
