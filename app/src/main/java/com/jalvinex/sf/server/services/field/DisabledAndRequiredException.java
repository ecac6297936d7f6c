package com.jalvinex.sf.server.services.field;

import com.galroto.ctf.base.SfApplicationException;
import com.jalvinex.sf.server.types.FolderKey;

/**
 * Thrown when a field would be both disabled and required.
 */
public class DisabledAndRequiredException extends SfApplicationException {

    private static final long serialVersionUID = 8231221967296350823L;

    private static final String CODE_DISABLED_AND_REQUIRED = "A disabled field cannot be required: ";

    /**
     * @param folderKey the folder of the field
     * @param fieldName the name of the field
     */
    public DisabledAndRequiredException(FolderKey folderKey, String fieldName) {
        super(CODE_DISABLED_AND_REQUIRED + fieldName + " (folder " + folderKey + ")");
    }
}
