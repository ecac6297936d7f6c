package com.galroto.ctf.saturn.client.apps.kanbanboard;

/**
 * Enum for Delete Kanbanboard Config.
 */
public enum DeleteKanbanboardResponseType {

  /**
   * This holds the outcome codes set by DeleteKanbanboard.
   */
  NoPermission, DeleteOk, DeleteDefault, DeleteBoardNotPresent, Error
}
