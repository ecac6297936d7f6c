package com.jalvinex.sf.server.services.docman;

import com.galroto.ctf.base.SfApplicationException;
import com.jalvinex.sf.server.types.FolderPath;

/**
 * Thrown on an attempt to delete a field of a document folder that cannot be deleted.
 */
public class CannotDeleteFieldException extends SfApplicationException {

    private static final long serialVersionUID = -1436250616479146283L;

    private static final String CODE_CANNOT_DELETE_FIELD = "Field cannot be deleted: ";

    /**
     * @param folderPath the document root that holds the field
     * @param fieldName the field
     */
    public CannotDeleteFieldException(FolderPath folderPath, String fieldName) {
        super(CODE_CANNOT_DELETE_FIELD + fieldName + " (folder " + folderPath + ")");
    }
}
