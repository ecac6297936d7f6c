/*
 * Carries the inputs of one status change: the artifact id, the expected current status and the
 * target status, the folder id and project path used for permission checks, an optional planning
 * folder path and team id, and the source of the request. It is a plain bean with no validation,
 * so any field may be null.
 */
package com.galroto.ctf.saturn.client.apps.tracker;

import javax.enterprise.context.Dependent;

/**
 * JavaBean that maintains the artifact id and from and to status of the
 * artifact which is passed to the UpdateArtifactStatus command for
 * validation and updation.
 *
 *
 */
@Dependent
public class UpdateArtifactStatusRequest {

    String mSelectedPlanningFolderPath;

    /**
     * An empty value or "None" in any case means no team; any other value must name a team the
     * session can read.
     */
    String mSelectedTeamId;

    String mArtifactId;

    /**
     * Must still equal the artifact's stored status when the command runs, or the update fails.
     */
    String mFromStatus;

    String mToStatus;
    
    String mFolderId;

    String mProjectPath;
    
    
    /**
     * Only the task board preference type value makes the command read board settings and possibly
     * auto-assign.
     */
    String mRequestSource;
    
    public String getRequestSource() {
        return mRequestSource;
    }

    public void setRequestSource(String requestSource) {
        this.mRequestSource = requestSource;
    }

    public String getSelectedPlanningFolderPath() {
        return mSelectedPlanningFolderPath;
    }

    public void setSelectedPlanningFolderPath(
            String selectedPlanningFolderPath) {
        this.mSelectedPlanningFolderPath = selectedPlanningFolderPath;
    }

    public String getSelectedTeamId() {
        return mSelectedTeamId;
    }

    public void setSelectedTeamId(String selectedTeamId) {
        this.mSelectedTeamId = selectedTeamId;
    }

    public String getArtifactId() {
        return mArtifactId;
    }

    public void setArtifactId(String artifactId) {
        this.mArtifactId = artifactId;
    }

    public String getFromStatus() {
        return mFromStatus;
    }

    public void setFromStatus(String taskStatus) {
        this.mFromStatus = taskStatus;
    }

    public String getToStatus() {
        return mToStatus;
    }

    public void setToStatus(String taskStatus) {
        this.mToStatus = taskStatus;
    }

    public String getFolderId() {
        return mFolderId;
    }

    public void setFolderId(String folderId) {
        this.mFolderId = folderId;
    }

    public String getProjectPath() {
        return mProjectPath;
    }

    public void setProjectPath(String projectPath) {
        this.mProjectPath = projectPath;
    }

}
