/*
 * Wraps the single response type that tells the caller how a board creation request ended; the
 * type is null until one is set.
 */
package com.galroto.ctf.saturn.client.apps.kanbanboard;

/**
 * @brief Response for create Kanbanboard Config.
 */

public class CreateKanbanboardConfigResponse {

  private CreateKanbanboardConfigResponseType mResponseType;

  public CreateKanbanboardConfigResponseType getResponseType() {
    return this.mResponseType;
  }

  public void setResponseType(CreateKanbanboardConfigResponseType responseType) {
    this.mResponseType = responseType;
  }
}
