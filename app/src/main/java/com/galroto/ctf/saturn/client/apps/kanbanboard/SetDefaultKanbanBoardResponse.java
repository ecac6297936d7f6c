/*
 * Reports, as a single status value, how a request to make a kanban board the default ended.
 */
package com.galroto.ctf.saturn.client.apps.kanbanboard;

public class SetDefaultKanbanBoardResponse {

	private SetDefaultKanbanBoardResponseType mResponseType;


	public SetDefaultKanbanBoardResponseType getResponseType() {
		return mResponseType;
	}

	public void setResponseType(SetDefaultKanbanBoardResponseType responseType) {
		this.mResponseType = responseType;
	}

}
