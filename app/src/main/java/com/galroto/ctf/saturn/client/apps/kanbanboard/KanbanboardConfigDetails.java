/*
 * Holds the settings of one kanban board as submitted for saving: the owning project by id and
 * path, the board id and name, the chosen backlog trackers, the board's statuses, and a map from
 * status name to tracker statuses. SetKanbanboardConfig takes it as its request and reads the path
 * for its permission checks. It fills each status from the map, then hands the board id, name,
 * trackers and statuses to the kanban board service.
 */
package com.galroto.ctf.saturn.client.apps.kanbanboard;

import com.galroto.ctf.common.kanbanboard.KanbanStatusData;

import java.util.List;
import java.util.Map;

import javax.enterprise.context.Dependent;

@Dependent
public class KanbanboardConfigDetails {
	private String mProjectId;
	private String mProjectPath;
	/**
	 * This is an int, so an id that was never set reads as 0 rather than null.
	 */
	private int  mBoardConfigId;
	private String mName;
	private List<String> mSelectedBacklogTrackers;
	private List<KanbanStatusData> mKanbanboardStatuses;
	/**
	 * Keyed by kanban status name; a status whose name has no key ends up with a null tracker
	 * status list.
	 */
	private Map<String,List<String>>mkanbanboardStatusMap;

	/*Constructor*/
	public KanbanboardConfigDetails() {
		}
	
	public Map<String, List<String>> getKanbanboardStatusMap() {
		return mkanbanboardStatusMap;
	}
	public void setKanbanboardStatusMap(
			Map<String, List<String>> kanbanboardStatusMap) {
		this.mkanbanboardStatusMap = kanbanboardStatusMap;
	}
	/*GETTERS & SETTERS*/
	public String getProjectId() {
		return mProjectId;
	}
	
	public void setProjectId(String projectId) {
		this.mProjectId = projectId;
	}
	public String getProjectPath() {
		return mProjectPath;
	}
	
	public void setProjectPath(String projectPath) {
		this.mProjectPath = projectPath;
	}
	
	public List<KanbanStatusData> getKanbanboardStatuses() {
		return mKanbanboardStatuses;
	}

	public void setKanbanboardStatuses(List<KanbanStatusData> kanbanboardStatuses) {
		this.mKanbanboardStatuses = kanbanboardStatuses;
	}
	
	public List<String> getSelectedBacklogTrackers() {
		return mSelectedBacklogTrackers;
	}
	public void setSelectedBacklogTrackers(List<String> backlogTrackers) {
		this.mSelectedBacklogTrackers = backlogTrackers;
	}
	
	public int getBoardConfigId() {
		return mBoardConfigId;
	}
	public void setBoardConfigId(int boardConfigId) {
		this.mBoardConfigId = boardConfigId;
	}
	
	public String getName() {
		return mName;
	}
	public void setName(String name) {
		this.mName = name;
	}
}
