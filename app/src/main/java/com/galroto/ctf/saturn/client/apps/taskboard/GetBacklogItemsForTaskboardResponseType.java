/*
 * Outcome codes GetBacklogItemsForTaskboard sets on its response: Success or a failure reason.
 */
package com.galroto.ctf.saturn.client.apps.taskboard;

public enum GetBacklogItemsForTaskboardResponseType {
    InvalidProject, InvalidPath, InvalidTeam, TaskboardNotConfigured, NoTaskTracker, NoBacklogTracker, NoPermissionTaskboardTracker, NoMinStatus,Success, Error,
}
