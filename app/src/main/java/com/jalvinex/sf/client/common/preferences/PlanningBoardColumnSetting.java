/*
 * Mutable holder of one planning board column's settings: folder path, folder title, team id and a
 * closed-artifact flag, each with a plain getter and setter. Nothing is validated; unset strings
 * stay null and the flag defaults to false.
 */
package com.jalvinex.sf.client.common.preferences;

public class PlanningBoardColumnSetting {
    private String mPlanningFolderPath;
    private String mPlanningFolderTitle;
    private String mTeamId;
    private boolean mIncludeClosedArtifacts;

    public String getPlanningFolderPath() {
		return mPlanningFolderPath;
	}
	public void setPlanningFolderPath(String planningFolderPath) {
		this.mPlanningFolderPath = planningFolderPath;
	}
	public String getPlanningFolderTitle() {
		return mPlanningFolderTitle;
	}
	public void setPlanningFolderTitle(String planningFolderTitle) {
		this.mPlanningFolderTitle = planningFolderTitle;
	}
	public String getTeamId() {
		return mTeamId;
	}
	public void setTeamId(String teamId) {
		this.mTeamId = teamId;
	}
	/**
	 * Boolean getter named without the usual "is" prefix.
	 */
	public boolean includeClosedArtifacts() {
		return mIncludeClosedArtifacts;
	}
	public void setIncludeClosedArtifacts(boolean includeClosedArtifacts) {
		this.mIncludeClosedArtifacts = includeClosedArtifacts;
	}    
}
