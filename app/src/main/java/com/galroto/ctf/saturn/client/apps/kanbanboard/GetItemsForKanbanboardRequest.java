/*
 * Holds the request fields: the project and planning folder paths, an optional team id, the board
 * config id, and whether closed artifacts of any age should be included.
 */
package com.galroto.ctf.saturn.client.apps.kanbanboard;

public class GetItemsForKanbanboardRequest {
	private String mProjectPath;
	private String mPlanningFolderPath;
	/**
	 * An empty value or "None" means no team.
	 */
	private String mTeamId;
	/**
	 * A value above zero decides whether a missing board is reported as not present rather than
	 * not configured.
	 */
	private int mBoardConfigId;
	private boolean mAllClosedArtifacts;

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

	public int getBoardConfigId() {
		return mBoardConfigId;
	}

	public void setBoardConfigId(int boardConfigId) {
		mBoardConfigId = boardConfigId;
	}
	
	public boolean getAllClosedArtifacts() {
		return mAllClosedArtifacts;
	}

	public void setAllClosedArtifacts(boolean allClosedArtifacts) {
		mAllClosedArtifacts = allClosedArtifacts;
	}
}
