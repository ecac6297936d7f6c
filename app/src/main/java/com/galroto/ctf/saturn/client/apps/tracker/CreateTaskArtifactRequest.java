/*
 * Carries the client's JSON input for CreateTaskArtifact: tracker id, optional backlog artifact
 * id, title, description, planning folder and project paths, and optional team id.
 */
package com.galroto.ctf.saturn.client.apps.tracker;

public class CreateTaskArtifactRequest
{
    /**
     * Resolved to a tracker key, and also checked for create and edit permission.
     */
    String mTaskTrackerId;
    /**
     * Null or empty makes a standalone task; otherwise names the parent the task is linked to.
     */
    String mBacklogArtifactId;
    String mTitle;
    String mDescription;
    /**
     * Resolved relative to the project path; a path that does not exist yields
     * InvalidPlanningFolder.
     */
    String mPlanningFolderPath;
    /**
     * Read only when no backlog artifact id is given; the parent's team wins otherwise.
     */
    private String mTeamId;
    /**
     * Converted with ProjectPath.fromMercury before the folder path is built from it.
     */
    String mProjectPath;

    public String getTaskTrackerId()
    {
        return mTaskTrackerId;
    }

    public void setTaskTrackerId(String taskTrackerId)
    {
        mTaskTrackerId = taskTrackerId;
    }

    public String getTitle()
    {
        return mTitle;
    }

    public void setTitle(String title)
    {
        mTitle = title;
    }

    public String getBacklogArtifactId()
    {
        return mBacklogArtifactId;
    }

    public void setBacklogArtifactId(String backlogArtifactId)
    {
        mBacklogArtifactId = backlogArtifactId;
    }

    public String getDescription()
    {
        return mDescription;
    }

    public void setDescription(String description)
    {
        mDescription = description;
    }

    public String getPlanningFolderPath()
    {
        return mPlanningFolderPath;
    }

    public void setPlanningFolderPath(String planningFolderPath)
    {
        mPlanningFolderPath = planningFolderPath;
    }

    public String getProjectPath()
    {
        return mProjectPath;
    }

    public void setProjectPath(String projectPath)
    {
        mProjectPath = projectPath;
    }
    
    public String getTeamId() {
        return mTeamId;
    }

    public void setTeamId(String teamId) {
        this.mTeamId = teamId;
    }
}
