package com.jalvinex.sf.server.services.docman;

import com.galroto.ctf.base.SfApplicationException;
import com.jalvinex.sf.server.types.FolderKey;

/**
 * Thrown when a document is created or changed without a value for a field that its folder
 * requires.
 */
public class DocumentFieldRequiredException extends SfApplicationException {

    private static final long serialVersionUID = -508158823970017189L;

    private static final String CODE_FIELD_REQUIRED = "Required field has no value: ";

    private final String mFieldName;

    /**
     * @param folderId the document folder (the document root that holds the field)
     * @param fieldName the required field
     */
    public DocumentFieldRequiredException(FolderKey folderId, String fieldName) {
        super(CODE_FIELD_REQUIRED + fieldName + " (folder " + folderId + ")");
        mFieldName = fieldName;
    }

    /**
     * @return the required field
     */
    public String getFieldName() {
        return mFieldName;
    }
}
