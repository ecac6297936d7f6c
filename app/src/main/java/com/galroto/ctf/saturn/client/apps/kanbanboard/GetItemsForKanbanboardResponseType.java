/*
 * Lists the outcomes a kanban board items request reports through its response type, from Success
 * to specific failures.
 */
package com.galroto.ctf.saturn.client.apps.kanbanboard;

public enum GetItemsForKanbanboardResponseType {
	InvalidProject,
	InvalidPath,
	InvalidTeam,
	KanbanboardNotPresent,
	KanbanboardNotConfigured,
	NoTaskTracker,
	NoBacklogTracker, 
	NoPermissionKanbanboardTracker,
	NoMinStatus,
	Success, 
	Error
}
