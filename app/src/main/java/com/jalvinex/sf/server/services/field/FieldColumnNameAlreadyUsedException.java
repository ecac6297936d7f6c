package com.jalvinex.sf.server.services.field;

import com.galroto.ctf.base.SfSystemException;
import com.jalvinex.sf.server.types.FolderKey;

/**
 * Thrown when a new field would use a column (member name) that another field of the folder uses.
 */
public class FieldColumnNameAlreadyUsedException extends SfSystemException {

    private static final long serialVersionUID = -7176751361958856170L;

    private static final String CODE_COLUMN_NAME_USED = "Field column name already used: ";

    /**
     * @param folderKey the folder of the field
     * @param fieldName the name of the field
     */
    public FieldColumnNameAlreadyUsedException(FolderKey folderKey, String fieldName) {
        super(CODE_COLUMN_NAME_USED + fieldName + " (folder " + folderKey + ")");
    }
}
