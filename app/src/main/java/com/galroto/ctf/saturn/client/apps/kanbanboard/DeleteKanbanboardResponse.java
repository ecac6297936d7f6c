/*
 * Holds the single outcome of a board deletion request; the response type is null until the delete
 * command sets it.
 */
package com.galroto.ctf.saturn.client.apps.kanbanboard;

/**
 * @brief Response for deleting a Kanbanboard.
 */
public class DeleteKanbanboardResponse {

  private DeleteKanbanboardResponseType mResponseType;

  public DeleteKanbanboardResponseType getResponseType() {
    return this.mResponseType;
  }

  public void setResponseType(DeleteKanbanboardResponseType responseType) {
    this.mResponseType = responseType;
  }
}
