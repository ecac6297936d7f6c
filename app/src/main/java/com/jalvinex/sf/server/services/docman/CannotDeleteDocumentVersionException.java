package com.jalvinex.sf.server.services.docman;

import com.galroto.ctf.base.SfApplicationException;

/**
 * Thrown on an attempt to delete the active version of a document, its only version or all of its
 * versions.
 */
public class CannotDeleteDocumentVersionException extends SfApplicationException {

    private static final long serialVersionUID = 3782002759498012052L;

    /**
     * @param message which version cannot be deleted, and why
     */
    public CannotDeleteDocumentVersionException(String message) {
        super(message);
    }
}
