/*
 * Request body for the taskboard settings endpoint. The project path selects the project, and the
 * team id and planning folder path are echoed back only for the anonymous session.
 */
package com.galroto.ctf.saturn.client.apps.taskboard;

public class GetTaskboardSettingsRequest
{
    /**
     * The project path passed through ProjectPath.fromMercury.
     */
    private String mProjectPath;
    private String mPlanningFolderPath;
    private String mTeamId;

    public String getProjectPath()
    {
        return mProjectPath;
    }

    public void setProjectPath(String projectPath)
    {
        mProjectPath = projectPath;
    }

    public String getPlanningFolderPath()
    {
        return mPlanningFolderPath;
    }

    public void setPlanningFolderPath(String planningFolderPath)
    {
        mPlanningFolderPath = planningFolderPath;
    }

    public String getTeamId()
    {
        return mTeamId;
    }

    public void setTeamId(String teamId)
    {
        mTeamId = teamId;
    }
}
