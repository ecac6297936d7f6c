/*
 * Holds the inputs of a board config lookup: the project path, the saved board id, and a planning
 * folder path and team id.
 */
package com.galroto.ctf.saturn.client.apps.kanbanboard;

public class GetKanbanboardConfigRequest {
	/**
	 * Parsed with ProjectPath.fromMercury for the view permission check.
	 */
	private String mProjectPath;
	
	/**
	 * Only values above zero make the command load a saved board; the default 0 yields the default
	 * columns.
	 */
	private int mBoardConfigId;
	
	private String mPlanningFolderPath; 
	
	private String mTeamId;
	/**
	 * @return the projectPath
	 */
	public String getProjectPath()
	{
		return mProjectPath;
	}

	/**
	 * @param projectPath the projectPath to set
	 */
	public void setProjectPath(String projectPath)
	{
		mProjectPath = projectPath;
	}

	/**
	 * @return the boardConfigId
	 */
	public int getBoardConfigId()
	{
		return mBoardConfigId;
	}

	/**
	 * @param boardConfigId the boardConfigId to set
	 */
	public void setBoardConfigId(int boardConfigId)
	{
		mBoardConfigId = boardConfigId;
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
