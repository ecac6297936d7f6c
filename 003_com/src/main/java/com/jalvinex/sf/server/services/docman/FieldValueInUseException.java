package com.jalvinex.sf.server.services.docman;

import com.galroto.ctf.base.SfApplicationException;

/**
 * Thrown on an attempt to remove a value of a document field that documents still hold.
 */
public class FieldValueInUseException extends SfApplicationException {

    private static final long serialVersionUID = 3648970146893958572L;

    /**
     * @param message which value is in use
     */
    public FieldValueInUseException(String message) {
        super(message);
    }
}
