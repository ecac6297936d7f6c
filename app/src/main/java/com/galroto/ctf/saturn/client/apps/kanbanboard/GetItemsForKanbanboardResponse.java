/*
 * Carries a kanban board result. The servlet sets the response type itself and hands the response
 * to KanbanboardUtil.populateKanbanboardResponse, along with the bucketed artifacts and team key,
 * to fill the rest.
 */
package com.galroto.ctf.saturn.client.apps.kanbanboard;

import com.galroto.ctf.saturn.client.apps.tracker.SimpleArtifact;

import java.util.List;
import java.util.Map;

public class GetItemsForKanbanboardResponse {
	private Map<String, List<SimpleArtifact>> mKanbanBacklogs;
	private Map<String, Integer> mKanbanArtifactCount;
	private String mKanbanTrackerId;
	/**
	 * On error paths this is the only field the servlet sets, so the maps and the tracker id may
	 * be null.
	 */
	private GetItemsForKanbanboardResponseType mResponseType;

	public GetItemsForKanbanboardResponseType getResponseType() {
		return this.mResponseType;
	}

	public void setResponseType(
			GetItemsForKanbanboardResponseType responseType) {
		this.mResponseType = responseType;
	}

	public Map<String, List<SimpleArtifact>> getKanbanBacklogs() {
		return mKanbanBacklogs;
	}

	public void setKanbanBacklogs(
			Map<String, List<SimpleArtifact>> kanbanBacklogs) {
		this.mKanbanBacklogs = kanbanBacklogs;
	}
	
	public Map<String, Integer> getKanbanArtifactCount() {
		return mKanbanArtifactCount;
	}
	
	public void setKanbanArtifactCount(Map<String, Integer> kanbanArtifactCount) {
		this.mKanbanArtifactCount = kanbanArtifactCount;
	}
	
	/**
	 * @return the kanbanTrackerId
	 */
	public String getKanbanrackerId() {
		return mKanbanTrackerId;
	}

	/**
	 * @param kanbanTrackerId the kanbanTrackerId to set
	 */
	public void setKanbanTrackerId(String kanbanTrackerId) {
		this.mKanbanTrackerId = kanbanTrackerId;
	}

}
