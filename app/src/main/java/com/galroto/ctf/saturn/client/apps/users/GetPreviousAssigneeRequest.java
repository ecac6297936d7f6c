/*
 * Input for GetPreviousAssignee: the tracker folder id, which is always used, and the artifact id,
 * which may be null or empty to skip the previous-assignee lookup.
 */
package com.galroto.ctf.saturn.client.apps.users;

public class GetPreviousAssigneeRequest {

    public String getFolderId() {
        return mFolderId;
    }

    public void setFolderId(String folderId) {
        this.mFolderId = folderId;
    }

    public String getArtifactId() {
        return mArtifactId;
    }

    public void setArtifactId(String artifactId) {
        this.mArtifactId = artifactId;
    }

    private String mFolderId;

    private String mArtifactId;
}
