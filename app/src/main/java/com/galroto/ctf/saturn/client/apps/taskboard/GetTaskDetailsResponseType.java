/*
 * Outcomes a task-details request can report: success or one of several failure causes.
 */
package com.galroto.ctf.saturn.client.apps.taskboard;

/**
 * Response enum of GetTaskDetailsRequest
 */
public enum GetTaskDetailsResponseType {
    Success,
    PermissionDenied,
    SystemError,
    ErrorFetchingArtifact,
    InvalidUsername,
    TrackerLocked
}
