package com.jalvinex.sf.server.services.field;

import com.galroto.ctf.base.SfApplicationException;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;

/**
 * Thrown when a field of a folder cannot be used or changed as asked.
 */
public class FieldException extends SfApplicationException {

    private static final long serialVersionUID = 3691162198968420088L;

    private static final String CODE_FIELD_ERROR = "Invalid field: ";

    /**
     * @param folderKey the folder of the field
     * @param fieldName the name of the field
     */
    public FieldException(FolderKey folderKey, String fieldName) {
        super(CODE_FIELD_ERROR + fieldName + " (folder " + folderKey + ")");
    }

    /**
     * @param folderPath the folder of the field
     * @param fieldName the name of the field
     */
    public FieldException(FolderPath folderPath, String fieldName) {
        super(CODE_FIELD_ERROR + fieldName + " (folder " + folderPath + ")");
    }

    /**
     * @param folderPath the folder of the field
     * @param fieldName the name of the field
     * @param message what is wrong with the field
     */
    public FieldException(FolderPath folderPath, String fieldName, String message) {
        super(CODE_FIELD_ERROR + fieldName + " (folder " + folderPath + "): " + message);
    }

    /**
     * @param folderPath the folder of the field
     * @param fieldName the name of the field
     * @param value a value of the field
     * @param valueClass the value class of that value, which the field does not allow
     */
    public FieldException(FolderPath folderPath, String fieldName, String value, String valueClass) {
        super(CODE_FIELD_ERROR + fieldName + " (folder " + folderPath + "): value " + value + " has the invalid value class " + valueClass);
    }
}
