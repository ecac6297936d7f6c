/*
 * Reports, as a single status value, how saving a kanban board configuration ended.
 */
package com.galroto.ctf.saturn.client.apps.kanbanboard;

public class SetKanbanboardConfigResponse {
	private SetKanbanboardConfigResponseType mResponseType;

	public SetKanbanboardConfigResponseType getResponseType() {
		return mResponseType;
	}
	public void setResponseType(SetKanbanboardConfigResponseType responseType) {
		this.mResponseType = responseType;
	}

}
