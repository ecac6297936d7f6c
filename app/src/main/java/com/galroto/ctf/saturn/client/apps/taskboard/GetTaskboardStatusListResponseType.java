/*
 * Outcomes of the status list command, including each preference validation failure.
 */
package com.galroto.ctf.saturn.client.apps.taskboard;

public enum GetTaskboardStatusListResponseType
{
    InvalidProject, TaskboardNotConfigured, NoTaskTracker, NoPermissionTaskboardTracker, NoBacklogTracker, NoMinStatus, Success, Error;
}
