package com.jalvinex.sf.server.services.field;

import com.galroto.ctf.base.SfApplicationException;
import com.jalvinex.sf.server.types.FolderKey;

/**
 * Thrown when the user filter of a user field is not valid.
 */
public class InvalidFieldUserFilterException extends SfApplicationException {

    private static final long serialVersionUID = -6116424283737853018L;

    private static final String CODE_INVALID_USER_FILTER = "Invalid user filter for field: ";

    /**
     * @param folderKey the folder of the field
     * @param fieldName the name of the field
     */
    public InvalidFieldUserFilterException(FolderKey folderKey, String fieldName) {
        super(CODE_INVALID_USER_FILTER + fieldName + " (folder " + folderKey + ")");
    }
}
