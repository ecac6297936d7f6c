package com.jalvinex.sf.server.services.docman;

import com.galroto.ctf.base.SfApplicationException;

/**
 * Thrown when a field of a document folder cannot be disabled (or a value of it removed) because
 * other settings rely on it.
 */
public class CannotDisableFieldException extends SfApplicationException {

    private static final long serialVersionUID = 3531426885310725564L;

    /**
     * @param message which field cannot be disabled, and why
     */
    public CannotDisableFieldException(String message) {
        super(message);
    }
}
