/*
 * Outcome categories that GetKanbanboardSettings reports in its response.
 */
package com.galroto.ctf.saturn.client.apps.kanbanboard;

public enum GetKanbanboardSettingsResponseType {
    Success,
    SuccessWithDefault,
    NoPermission,
    Error
}
