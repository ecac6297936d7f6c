/*
 * Holds the four string ids the command reads: the project, the planning folder whose iterations
 * are reported, the required tracker and the feature whose children are counted. None is checked
 * here.
 */
package com.galroto.ctf.saturn.client.apps.kpi.featureprogress;

public class GetStoryPlannedVsCompletedInReleaseRequest {
    private String planningFolderId;
    private String projectId;
    /**
     * Compared with each child artifact's folder guid to keep only that tracker's artifacts.
     */
    private String storytrackerId;
    private String featureArtifactId;

    public String getFeatureArtifactId() {
        return featureArtifactId;
    }

    public void setFeatureArtifactId(String featureArtifactId) {
        this.featureArtifactId = featureArtifactId;
    }

    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public String getPlanningFolderId() {
        return planningFolderId;
    }

    public void setPlanningFolderId(String planningFolderId) {
        this.planningFolderId = planningFolderId;
    }

    public String getStorytrackerId() {
        return storytrackerId;
    }

    public void setStorytrackerId(String storytrackerId) {
        this.storytrackerId = storytrackerId;
    }
}
