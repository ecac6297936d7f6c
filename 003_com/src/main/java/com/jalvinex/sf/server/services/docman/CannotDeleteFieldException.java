package com.jalvinex.sf.server.services.docman;

import com.galroto.ctf.base.SfApplicationException;

/**
 * Thrown on an attempt to delete a field of a document folder that cannot be deleted.
 */
public class CannotDeleteFieldException extends SfApplicationException {

    private static final long serialVersionUID = -1436250616479146283L;

    /**
     * @param message which field cannot be deleted, and why
     */
    public CannotDeleteFieldException(String message) {
        super(message);
    }
}
