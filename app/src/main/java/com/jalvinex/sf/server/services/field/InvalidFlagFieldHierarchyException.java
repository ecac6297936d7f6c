package com.jalvinex.sf.server.services.field;

import com.galroto.ctf.base.SfApplicationException;
import com.jalvinex.sf.server.types.FolderKey;

/**
 * Thrown when a field of a hierarchy has a flag (disabled, hidden on create, required) that differs
 * from its parent field's.
 */
public class InvalidFlagFieldHierarchyException extends SfApplicationException {

    private static final long serialVersionUID = 7728363568743514629L;

    private static final String CODE_INVALID_FLAG = "Field differs from its parent field in flag: ";

    /**
     * @param folderKey the folder of the field
     * @param fieldName the name of the field
     * @param flagName the flag that differs
     */
    public InvalidFlagFieldHierarchyException(FolderKey folderKey, String fieldName, String flagName) {
        super(CODE_INVALID_FLAG + flagName + " (field " + fieldName + ", folder " + folderKey + ")");
    }
}
