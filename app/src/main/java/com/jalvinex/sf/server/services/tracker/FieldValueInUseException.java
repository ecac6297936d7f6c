package com.jalvinex.sf.server.services.tracker;

import com.galroto.ctf.base.SfApplicationException;
import com.jalvinex.sf.server.types.FolderPath;

/**
 * Thrown on an attempt to remove a value of a field that artifacts still hold.
 */
public class FieldValueInUseException extends SfApplicationException {

    private static final long serialVersionUID = 3531426885310725564L;

    private static final String CODE_FIELD_VALUE_IN_USE = "Field value in use: ";

    /**
     * @param folderPath the tracker
     * @param fieldName the field
     * @param fieldValue the value
     */
    public FieldValueInUseException(FolderPath folderPath, String fieldName, String fieldValue) {
        super(CODE_FIELD_VALUE_IN_USE + fieldName + "=" + fieldValue + " (folder " + folderPath + ")");
    }
}
