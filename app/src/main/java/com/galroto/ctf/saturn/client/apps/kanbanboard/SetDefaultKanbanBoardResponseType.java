/*
 * Outcomes of setting a kanban board as the default.
 */
package com.galroto.ctf.saturn.client.apps.kanbanboard;

public enum SetDefaultKanbanBoardResponseType {

	
	NoPermission,
	SetDefaultOk,
	SetDefaultNotOk,
    Error;
	
}
