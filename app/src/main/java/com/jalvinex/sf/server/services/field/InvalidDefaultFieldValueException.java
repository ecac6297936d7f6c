package com.jalvinex.sf.server.services.field;

import com.galroto.ctf.base.SfApplicationException;
import com.jalvinex.sf.server.types.FolderKey;

/**
 * Thrown when the default value of a field is not one of its values, or not valid for it.
 */
public class InvalidDefaultFieldValueException extends SfApplicationException {

    private static final long serialVersionUID = 3476118113461901162L;

    private static final String CODE_INVALID_DEFAULT_VALUE = "Invalid default value for field: ";

    /**
     * @param folderKey the folder of the field
     * @param fieldName the name of the field
     */
    public InvalidDefaultFieldValueException(FolderKey folderKey, String fieldName) {
        super(CODE_INVALID_DEFAULT_VALUE + fieldName + " (folder " + folderKey + ")");
    }

    /**
     * @param fieldName the name of the field
     */
    public InvalidDefaultFieldValueException(String fieldName) {
        super(CODE_INVALID_DEFAULT_VALUE + fieldName);
    }
}
