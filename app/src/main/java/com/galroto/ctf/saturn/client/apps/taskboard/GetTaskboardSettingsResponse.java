/*
 * Response body for the taskboard settings endpoint. It carries a result type together with the
 * preference flags, the last-visited team and folder, and the project access level.
 */
package com.galroto.ctf.saturn.client.apps.taskboard;

public class GetTaskboardSettingsResponse
{
    /**
     * Set to "" when there is no last-visited folder or when that folder or one of its ancestors
     * is closed.
     */
    private String mFolderPath;
    private GetTaskboardSettingsResponseType mResponseType;
    private boolean mIncludeClosedArtifacts;
    /**
     * Left null when the vault lookup is denied, and set to "" on error.
     */
    private String mTeamId;
    private boolean mAutoAssign;
    /**
     * Holds the value from AccessControlService.getProjectAccessLevel for the caller.
     */
    private int mProjAccessLevel;

    public GetTaskboardSettingsResponseType getResponseType()
    {
        return mResponseType;
    }

    public void setResponseType(GetTaskboardSettingsResponseType responseType)
    {
        mResponseType = responseType;
    }

    public String getFolderPath()
    {
        return mFolderPath;
    }

    public void setFolderPath(String folderPath)
    {
        mFolderPath = folderPath;
    }

    public boolean isIncludeClosedArtifacts()
    {
        return mIncludeClosedArtifacts;
    }

    public void setIncludeClosedArtifacts(boolean includeClosedArtifacts)
    {
        this.mIncludeClosedArtifacts = includeClosedArtifacts;
    }

    public String getTeamId()
    {
        return mTeamId;
    }

    public void setTeamId(String teamId)
    {
        this.mTeamId = teamId;
    }

    public boolean isAutoAssign()
    {
        return mAutoAssign;
    }

    public void setAutoAssign(boolean autoAssign)
    {
        this.mAutoAssign = autoAssign;
    }

    public int getProjAccessLevel()
    {
        return mProjAccessLevel;
    }

    public void setProjAccessLevel(int projAccessLevel)
    {
        mProjAccessLevel = projAccessLevel;
    }
}
