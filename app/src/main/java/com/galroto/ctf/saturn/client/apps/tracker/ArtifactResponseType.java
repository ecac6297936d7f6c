/*
 * Lists every outcome a tracker artifact request can report back to the client, from success codes
 * such as ArtifactCreatedOk to failure codes like TrackerLocked or NoPermission;
 * CreateTaskArtifact sets exactly one per response.
 */
package com.galroto.ctf.saturn.client.apps.tracker;

public enum ArtifactResponseType {
    InvalidTracker, InvalidPath, InvalidTeam, TrackerLocked, InvalidPlanningFolder, DependencyViolated,
    TransitionViolated, InvalidFieldValue, InvalidArtifact, NoArtifact, Error, NoPermission, ArtifactCreatedOk,
    ArtifactRankUpdateOk, ArtifactCreateFailed, ArtifactCreateFailedTrackerFieldRequired, PlanningFolderRuleViolation,
    TeamAssignmentRuleViolation, ArtifactStatusUpdateOk, ArtifactStatusUpdateFailed, ArtifactRankUpdateFailed,
    FieldValueLength, ArtifactFieldRequired, ArtifactCreateFailedTrackerKeyInvalid, ErrorProcessingCustomEvent,
    InvalidTag
}
