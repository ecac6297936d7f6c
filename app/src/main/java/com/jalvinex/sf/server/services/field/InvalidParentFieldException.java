package com.jalvinex.sf.server.services.field;

import com.galroto.ctf.base.SfApplicationException;

/**
 * Thrown when a field cannot be the parent field of another.
 */
public class InvalidParentFieldException extends SfApplicationException {

    private static final long serialVersionUID = 5404815809367761973L;

    /**
     * @param message what is wrong with the parent field
     */
    public InvalidParentFieldException(String message) {
        super(message);
    }
}
