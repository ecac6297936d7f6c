package com.jalvinex.sf.server.services.etl;

import com.jalvinex.sf.server.services.tracker.ArtifactDO;
import com.jalvinex.sf.server.types.ArtifactKey;

/**
 * Data object of an entry of the history of an artifact: the state of the artifact after an
 * operation, with the ids of its group, category, status and customer values.
 */
public class ArtifactHistoryDO extends ArtifactDO {

    private static final long serialVersionUID = -4103432859120369936L;

    private ArtifactKey mArtifactId;

    private String mOperation;

    private String mGroupId;

    private String mCategoryId;

    private String mStatusId;

    private String mCustomerId;

    /**
     * @return the artifact
     */
    public ArtifactKey getArtifactId() {
        return mArtifactId;
    }

    /**
     * @param artifactId the artifact
     */
    public void setArtifactId(ArtifactKey artifactId) {
        mArtifactId = artifactId;
    }

    /**
     * @return the operation that led to this state
     */
    public String getOperation() {
        return mOperation;
    }

    /**
     * @param operation the operation that led to this state
     */
    public void setOperation(String operation) {
        mOperation = operation;
    }

    /**
     * @return the id of the artifact's group value
     */
    public String getGroupId() {
        return mGroupId;
    }

    /**
     * @param groupId the id of the artifact's group value
     */
    public void setGroupId(String groupId) {
        mGroupId = groupId;
    }

    /**
     * @return the id of the artifact's category value
     */
    public String getCategoryId() {
        return mCategoryId;
    }

    /**
     * @param categoryId the id of the artifact's category value
     */
    public void setCategoryId(String categoryId) {
        mCategoryId = categoryId;
    }

    /**
     * @return the id of the artifact's status value
     */
    public String getStatusId() {
        return mStatusId;
    }

    /**
     * @param statusId the id of the artifact's status value
     */
    public void setStatusId(String statusId) {
        mStatusId = statusId;
    }

    /**
     * @return the id of the artifact's customer value
     */
    public String getCustomerId() {
        return mCustomerId;
    }

    /**
     * @param customerId the id of the artifact's customer value
     */
    public void setCustomerId(String customerId) {
        mCustomerId = customerId;
    }
}
