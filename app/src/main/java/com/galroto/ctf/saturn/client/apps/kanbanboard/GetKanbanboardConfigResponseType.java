/*
 * Outcome codes a client reads from the response to learn how the lookup ended.
 */
package com.galroto.ctf.saturn.client.apps.kanbanboard;

public enum GetKanbanboardConfigResponseType
{
	InvalidProject,
	NoBacklogTracker,
	NoPermission,
	KanbanboardConfigFetchOk,
	KanbanboardNotConfigured,
	KanbanboardNotPresent,
	Error
}
