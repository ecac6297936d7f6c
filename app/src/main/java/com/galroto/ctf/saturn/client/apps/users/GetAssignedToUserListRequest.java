package com.galroto.ctf.saturn.client.apps.users;

/**
 * Input for GetAssignedToUserList, which reads only the folder id and the filter.
 */
public class GetAssignedToUserListRequest {

    /**
     * Tracker id, used to build the TrackerKey.
     */
    private String mFolderId;
    private String mArtifactId;
    private boolean mIsCreateArtifact;
    /**
     * Text matched against user names; null or empty yields no users.
     */
    private String mFilter;

    /**
     * @return the folderId
     */
    public String getFolderId() {
        return mFolderId;
    }

    /**
     * @param folderId
     *            the folderId to set
     */
    public void setFolderId(String folderId) {
        mFolderId = folderId;
    }

    /**
     * @return the artifactId
     */
    public String getArtifactId() {
        return mArtifactId;
    }

    /**
     * @param artifactId
     *            the artifactId to set
     */
    public void setArtifactId(String artifactId) {
        mArtifactId = artifactId;
    }

    /**
     * @return the createArtifact
     */
    public boolean isCreateArtifact() {
        return mIsCreateArtifact;
    }

    /**
     * @param createArtifact
     *            the createArtifact to set
     */
    public void setCreateArtifact(boolean createArtifact) {
        mIsCreateArtifact = createArtifact;
    }

    public String getFilter() {
        return mFilter;
    }

    public void setFilter(String filter) {
        this.mFilter = filter;
    }

}
