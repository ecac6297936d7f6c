package com.jalvinex.sf.server.services.tracker;

import com.galroto.ctf.base.SfApplicationException;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;

/**
 * Thrown when a field of a tracker cannot be disabled (or a value of it removed): other settings of
 * the tracker rely on it, e.g. the effort or points fields while autosumming is used.
 */
public class CannotDisableFieldException extends SfApplicationException {

    private static final long serialVersionUID = -1400864562275378050L;

    private static final String CODE_CANNOT_DISABLE_FIELD = "Field cannot be disabled: ";

    /**
     * @param folderId the tracker
     * @param fieldName the field
     */
    public CannotDisableFieldException(FolderKey folderId, String fieldName) {
        super(CODE_CANNOT_DISABLE_FIELD + fieldName + " (folder " + folderId + ")");
    }

    /**
     * @param folderPath the tracker
     * @param fieldName the field
     */
    public CannotDisableFieldException(FolderPath folderPath, String fieldName) {
        super(CODE_CANNOT_DISABLE_FIELD + fieldName + " (folder " + folderPath + ")");
    }
}
