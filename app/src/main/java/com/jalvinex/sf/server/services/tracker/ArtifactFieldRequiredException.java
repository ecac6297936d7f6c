package com.jalvinex.sf.server.services.tracker;

import com.galroto.ctf.base.SfApplicationException;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.TrackerKey;

/**
 * Thrown when an artifact is created or changed without a value for a field that its tracker
 * requires.
 */
public class ArtifactFieldRequiredException extends SfApplicationException {

    private static final long serialVersionUID = -1436250616479146283L;

    private static final String CODE_FIELD_REQUIRED = "Required field has no value: ";

    private final String mFieldName;

    /**
     * @param trackerId the tracker
     * @param fieldName the required field
     */
    public ArtifactFieldRequiredException(TrackerKey trackerId, String fieldName) {
        super(CODE_FIELD_REQUIRED + fieldName + " (tracker " + trackerId + ")");
        mFieldName = fieldName;
    }

    /**
     * @param trackerPath the tracker
     * @param fieldName the required field
     */
    public ArtifactFieldRequiredException(FolderPath trackerPath, String fieldName) {
        super(CODE_FIELD_REQUIRED + fieldName + " (tracker " + trackerPath + ")");
        mFieldName = fieldName;
    }

    /**
     * @return the required field
     */
    public String getFieldName() {
        return mFieldName;
    }
}
