/*
 * Carries the values GetKanbanboardSettings collects for one request, through plain getters and
 * setters; a field that is never set keeps its Java default of null, 0 or false.
 */
package com.galroto.ctf.saturn.client.apps.kanbanboard;

import com.galroto.ctf.common.kanbanboard.KanbanStatusData;
import com.galroto.ctf.common.kanbanboard.KanbanTrackerConfigData;

import java.util.List;

public class GetKanbanboardSettingsResponse {
    /**
     * Empty when the last visited folder or one of its ancestors is closed; null when no folder
     * was stored and the caller is not anonymous.
     */
    private String mFolderPath;
    private GetKanbanboardSettingsResponseType mResponseType;
    /**
     * May hold a team id, "None" in any letter case, an empty string for an unreachable team, or
     * null.
     */
    private String mTeamId;
    /**
     * Surrogate id of the chosen board; stays 0 when no board was chosen.
     */
    private int mBoardConfigId;
    private int mProjAccessLevel;
    private String mBoardName;
 
    /**
     * True once statuses have been filled in; false by default and when the handler for an
     * unconfigured board runs.
     */
    private  boolean mKanbanConfigured;
    /**
     * Set only when the user's list of closed-artifact boards is non-empty.
     */
    private boolean mShowAllClosedArtifacts;
    /**
     * Null when no board was chosen; it can be an empty list even when a board was chosen.
     */
    private List<KanbanStatusData> mKanbanboardStatusDetails;
    private List<KanbanTrackerConfigData> mKanbanboardTrackerDetails;
    
    public List<KanbanStatusData> getKanbanboardStatusDetails() {
        return mKanbanboardStatusDetails;
    }
    
    public void setKanbanboardStatusDetails(List<KanbanStatusData> kanbanboardStatusDetails) {
        mKanbanboardStatusDetails = kanbanboardStatusDetails;
    }
    
    public List<KanbanTrackerConfigData> getKanbanboardTrackerDetails() {
        return mKanbanboardTrackerDetails;
    }
    
    public void setKanbanboardTrackerDetails(List<KanbanTrackerConfigData> kanbanboardTrackerDetails) {
        mKanbanboardTrackerDetails = kanbanboardTrackerDetails;
    }
    
    public GetKanbanboardSettingsResponseType getResponseType() {
        return mResponseType;
    }

    public void setResponseType(GetKanbanboardSettingsResponseType responseType) {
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

    public String getTeamId() {
        return mTeamId;
    }

    public void setTeamId(String teamId) {
        mTeamId = teamId;
    }
    
    public boolean isKanbanConfigured() {
        return mKanbanConfigured;
    }

    public void setIsKanbanConfigured(boolean isKanbanConfigured) {
        mKanbanConfigured = isKanbanConfigured;
    }
    
    public int getBoardConfigId() {
        return mBoardConfigId;
    }

    public void setBoardConfigId(int boardConfigId) {
        mBoardConfigId = boardConfigId;
    }
    
    public String getBoardName() {
        return mBoardName;
    }

    public void setBoardName(String boardName) {
        mBoardName = boardName;
    }
    
    public int getProjAccessLevel() {
        return mProjAccessLevel;
    }

    public void setProjAccessLevel(int projAccessLevel) {
        mProjAccessLevel = projAccessLevel;
    }

    public boolean getShowAllClosedArtifacts()
    {
        return mShowAllClosedArtifacts;
    }

    public void setShowAllClosedArtifacts(boolean showAllClosedArtifacts)
    {
        mShowAllClosedArtifacts = showAllClosedArtifacts;
    }
}
