package com.jalvinex.sf.server.services.field;

import com.galroto.ctf.base.SfApplicationException;
import com.jalvinex.sf.server.types.FolderKey;

/**
 * Thrown when a field would be both hidden on create and required.
 */
public class HiddenAndRequiredException extends SfApplicationException {

    private static final long serialVersionUID = 4151723290291241556L;

    private static final String CODE_HIDDEN_AND_REQUIRED = "A field hidden on create cannot be required: ";

    /**
     * @param folderKey the folder of the field
     * @param fieldName the name of the field
     */
    public HiddenAndRequiredException(FolderKey folderKey, String fieldName) {
        super(CODE_HIDDEN_AND_REQUIRED + fieldName + " (folder " + folderKey + ")");
    }
}
