/*
 * Carries the inputs GetBacklogItemsForTaskboard reads: the project path, the planning folder path
 * and an optional team id, where empty or "None" means no team. It also carries whether closed
 * artifacts are included, a flag the servlet also saves into the user's taskboard settings.
 */
package com.galroto.ctf.saturn.client.apps.taskboard;

public class GetBacklogItemsForTaskboardRequest {
    private String mProjectPath;
    private String mPlanningFolderPath;
    private String mTeamId;
    private boolean mIncludeClosedArtifacts;

    public String getProjectPath() {
        return mProjectPath;
    }

    public void setProjectPath(String projectPath) {
        mProjectPath = projectPath;
    }

    public String getPlanningFolderPath() {
        return mPlanningFolderPath;
    }

    public void setPlanningFolderPath(String planningFolderPath) {
        mPlanningFolderPath = planningFolderPath;
    }

    public String getTeamId() {
        return mTeamId;
    }

    public void setTeamId(String teamId) {
        mTeamId = teamId;
    }

    public boolean isIncludeClosedArtifacts() {
        return mIncludeClosedArtifacts;
    }

    public void setIncludeClosedArtifacts(boolean includeClosedArtifacts) {
        mIncludeClosedArtifacts = includeClosedArtifacts;
    }
}
