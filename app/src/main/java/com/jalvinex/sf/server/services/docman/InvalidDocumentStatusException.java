package com.jalvinex.sf.server.services.docman;

import com.galroto.ctf.base.SfApplicationException;

/**
 * Thrown when a document cannot take a status: a review cannot close the document into the "Review"
 * status, or the status cannot change while reviews are active.
 */
public class InvalidDocumentStatusException extends SfApplicationException {

    private static final long serialVersionUID = -3469294107490314077L;

    private static final String CODE_INVALID_STATUS = "Invalid document status: ";

    /**
     * @param status the status, or what is wrong with it
     */
    public InvalidDocumentStatusException(String status) {
        super(CODE_INVALID_STATUS + status);
    }
}
