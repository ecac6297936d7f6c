/*
 * Lists every outcome of the task update. ArtifactUpdatedOk is the only success value, and each of
 * the others stands for one kind of refusal or failure.
 */
package com.galroto.ctf.saturn.client.apps.tracker;

public enum UpdateTaskDetailsResponseType {
    TaskTransitionViolated,
    ArtifactUpdatedOk,
    ArtifactNotFound,
    PermissionDenied,
    FieldValueLengthConstraint,
    ErrorUpdatingArtifact,
    InvalidUsername,
    FieldRequired,
    AssignedUserDisabled,
    InvalidFieldValue,
    TaskDependencyViolated,
    PlanningFolderRuleViolated,
    ErrorProcessingCustomEvent,
    VersionMismatch
}
