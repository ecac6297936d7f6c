package com.jalvinex.sf.server.services.tracker;

import com.galroto.ctf.base.SfApplicationException;
import com.jalvinex.sf.server.types.FolderPath;

/**
 * Thrown on an attempt to delete a field of a tracker that cannot be deleted, such as a field the
 * tracker needs.
 */
public class CannotDeleteFieldException extends SfApplicationException {

    private static final long serialVersionUID = 3782002759498012052L;

    private static final String CODE_CANNOT_DELETE_FIELD = "Field cannot be deleted: ";

    /**
     * @param folderPath the tracker
     * @param fieldName the field
     */
    public CannotDeleteFieldException(FolderPath folderPath, String fieldName) {
        super(CODE_CANNOT_DELETE_FIELD + fieldName + " (folder " + folderPath + ")");
    }
}
