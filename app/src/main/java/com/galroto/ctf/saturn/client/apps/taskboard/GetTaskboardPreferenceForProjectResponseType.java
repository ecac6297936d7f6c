/*
 * Outcomes of fetching a project's taskboard preference; GetTaskboardPreferenceForProject.execute
 * sets all of them except NoPermission and Error.
 */
package com.galroto.ctf.saturn.client.apps.taskboard;

/**
 * Response enum of GetTaskboardPreferenceForProjectResponseType
 *
 */
public enum GetTaskboardPreferenceForProjectResponseType {
    InvalidProject,
    NoTaskTracker,
    NoBacklogTracker,
    NoMinStatus,
    NoPermission,
    TaskboardPreferenceFetchOk,
    TaskboardNotConfigured,
    Error
}
