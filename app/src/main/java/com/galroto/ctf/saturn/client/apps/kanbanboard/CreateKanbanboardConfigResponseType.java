/*
 * Outcomes reported for a kanban board creation request, from success through permission, project,
 * tracker, status, setting and name errors.
 */
package com.galroto.ctf.saturn.client.apps.kanbanboard;

public enum CreateKanbanboardConfigResponseType {

  InvalidProject, InvalidTracker, InvalidSetting, InvalidStatus,
  NoBacklogTracker, Error, NoPermission, KanbanboardConfigCreatedOk,
  KanbanboardNotConfigured, InvalidKanbanStatusConfiguration,InvalidBoardName,
  DuplicateBoardName
}
