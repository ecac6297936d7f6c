/*
 * Carries the outcome of fetching a project's kanban board configurations, along with the
 * configurations found.
 */
package com.galroto.ctf.saturn.client.apps.kanbanboard;

import com.galroto.ctf.common.kanbanboard.KanbanboardConfigData;

import java.util.ArrayList;
import java.util.List;

public class GetProjectKanbanboardConfigsResponse {
	
	/**
	 * Starts empty, so the getter returns a non-null list unless the setter is given null; the
	 * getter returns this same list, not a copy.
	 */
	List<KanbanboardConfigData> mKanbanboardConfigs= new ArrayList<KanbanboardConfigData>();
	private GetProjectKanbanboardConfigsResponseType mResponseType;

	public GetProjectKanbanboardConfigsResponseType getResponseType() {
		return mResponseType;
	}
	public void setResponseType(GetProjectKanbanboardConfigsResponseType responseType) {
		this.mResponseType = responseType;
	}
	public List<KanbanboardConfigData> getKanbanboardConfigs() {
		return mKanbanboardConfigs;
	}
	public void setKanbanboardConfigs(List<KanbanboardConfigData> kanbanboardConfigs) {
		this.mKanbanboardConfigs = kanbanboardConfigs;
	}

}
