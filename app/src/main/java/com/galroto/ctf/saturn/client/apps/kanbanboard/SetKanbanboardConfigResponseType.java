/*
 * Outcomes of saving a kanban board configuration, from permission and validation failures to
 * success.
 */
package com.galroto.ctf.saturn.client.apps.kanbanboard;

public enum SetKanbanboardConfigResponseType {

	InvalidProject,
	InvalidTracker,
	InvalidSetting,
	InvalidStatus,
	NoBacklogTracker,
	NoMinStatus,
	Error,
	NoPermission,	
	KanbanboardConfigUpdatedOk,
	KanbanboardNotConfigured,
	KanbanboardNotPresent,
	InvalidBoardName,
	DuplicateBoardName;
}
