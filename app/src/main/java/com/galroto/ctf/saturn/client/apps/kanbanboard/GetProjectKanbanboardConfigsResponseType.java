/*
 * Outcomes a kanban board configuration fetch can report to its caller.
 */
package com.galroto.ctf.saturn.client.apps.kanbanboard;

public enum GetProjectKanbanboardConfigsResponseType {
    InvalidProject,
    NoPermission,
    KanbanboardConfigsFetchOk,
    KanbanboardNotConfigured,
    Error;
}
