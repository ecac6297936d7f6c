package com.jalvinex.sf.server.services.field;

import com.galroto.ctf.base.SfApplicationException;
import com.jalvinex.sf.server.types.FolderKey;

/**
 * Thrown when a required field is given no value, or no default value.
 */
public class FieldValueRequiredException extends SfApplicationException {

    private static final long serialVersionUID = -2231694402925179284L;

    private static final String CODE_VALUE_REQUIRED = "A value is required for field: ";

    /**
     * @param folderKey the folder of the field
     * @param fieldName the name of the field
     */
    public FieldValueRequiredException(FolderKey folderKey, String fieldName) {
        super(CODE_VALUE_REQUIRED + fieldName + " (folder " + folderKey + ")");
    }
}
