package com.jalvinex.sf.server.services.field;

import com.galroto.ctf.base.SfApplicationException;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;

/**
 * Thrown when a change breaks the workflow of a folder: the status transition is not allowed, or a
 * field the transition requires is not set.
 */
public class TransitionViolationException extends SfApplicationException {

    private static final long serialVersionUID = 7127816986049115845L;

    private static final String CODE_TRANSITION_VIOLATION = "Workflow transition violation for field ";

    private final String mFieldName;

    private final String mFieldValue;

    /**
     * @param folderKey the folder whose workflow is broken
     * @param fieldName the field
     * @param fieldValue the value, may be empty
     */
    public TransitionViolationException(FolderKey folderKey, String fieldName, String fieldValue) {
        this(String.valueOf(folderKey), fieldName, fieldValue);
    }

    /**
     * @param folderPath the folder whose workflow is broken
     * @param fieldName the field
     * @param fieldValue the value, may be empty
     */
    public TransitionViolationException(FolderPath folderPath, String fieldName, String fieldValue) {
        this(String.valueOf(folderPath), fieldName, fieldValue);
    }

    /**
     * @param folder the folder whose workflow is broken, as text
     * @param fieldName the field
     * @param fieldValue the value, may be empty
     */
    public TransitionViolationException(String folder, String fieldName, String fieldValue) {
        super(CODE_TRANSITION_VIOLATION + fieldName + ": " + fieldValue + " (folder " + folder + ")");
        mFieldName = fieldName;
        mFieldValue = fieldValue;
    }

    /**
     * @return the field
     */
    public String getFieldName() {
        return mFieldName;
    }

    /**
     * @return the value
     */
    public String getFieldValue() {
        return mFieldValue;
    }
}
