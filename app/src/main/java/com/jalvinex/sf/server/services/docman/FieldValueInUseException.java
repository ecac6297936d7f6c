package com.jalvinex.sf.server.services.docman;

import com.galroto.ctf.base.SfApplicationException;
import com.jalvinex.sf.server.types.FolderPath;

/**
 * Thrown on an attempt to remove a value of a document field that documents still hold.
 */
public class FieldValueInUseException extends SfApplicationException {

    private static final long serialVersionUID = 3648970146893958572L;

    private static final String CODE_FIELD_VALUE_IN_USE = "Field value in use: ";

    /**
     * @param folderPath the document root that holds the field
     * @param fieldName the field
     * @param fieldValue the value
     */
    public FieldValueInUseException(FolderPath folderPath, String fieldName, String fieldValue) {
        super(CODE_FIELD_VALUE_IN_USE + fieldName + "=" + fieldValue + " (folder " + folderPath + ")");
    }
}
