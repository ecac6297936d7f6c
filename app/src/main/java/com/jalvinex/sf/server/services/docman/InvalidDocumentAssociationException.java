package com.jalvinex.sf.server.services.docman;

import com.galroto.ctf.base.SfApplicationException;

/**
 * Thrown when a document cannot be associated with an object, e.g. the association type does not
 * allow the object.
 */
public class InvalidDocumentAssociationException extends SfApplicationException {

    private static final long serialVersionUID = 3775589700129782050L;

    /**
     * @param message the association and what is wrong with it
     */
    public InvalidDocumentAssociationException(String message) {
        super(message);
    }
}
