package com.jalvinex.sf.server.services.docman;

import com.galroto.ctf.base.SfApplicationException;

/**
 * Thrown when a document cannot be associated with an artifact because of the status of the
 * artifact.
 */
public class InvalidDocumentAssociationStatusException extends SfApplicationException {

    private static final long serialVersionUID = 266907745460949531L;

    private static final String CODE_INVALID_ASSOCIATION_STATUS =
        "The status of the object does not allow the association: ";

    /**
     * @param objectId the id of the object
     */
    public InvalidDocumentAssociationStatusException(String objectId) {
        super(CODE_INVALID_ASSOCIATION_STATUS + objectId);
    }
}
