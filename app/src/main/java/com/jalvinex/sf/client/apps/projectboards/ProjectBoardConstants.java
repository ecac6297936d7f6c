/*
 * Holds shared string constants and one integer default for the project board screens. It has only
 * static final fields, so callers read the values directly and never create an instance.
 */
package com.jalvinex.sf.client.apps.projectboards;

public class ProjectBoardConstants {

    // Error Keys
    public static final String ERRORS_PLANNING_FETCH_ARTIFACTS = "errors.planning.fetch.artifacts";
    public static final String ERRORS_PLANNING_UPDATE_ARTIFACT = "errors.planning.update.artifact";
    public static final String ERRORS_PLANNING_FETCH_CHILDREN_ARTIFACTS = "errors.planning.fetch.chilren.artifacts";
    public static final String ERRORS_ARTIFACT_STATUS_UPDATE_DEPENDENCY = "errors.artifact.update.status.dependency";
    public static final String ERRORS_TEAM_DELETED = "errors.team.delete";

    /**
     * The keys in this group do not share one prefix: some start with "planning.", others with
     * "projectboard." or "artifact.editor.". The constant's name does not tell you the prefix, so
     * check the value before reusing a constant.
     */
    public static final String PLANNING_ARTIFACT_NOT_FOUND = "planning.artifact.not.found";
    public static final String PLANNING_ARTIFACT_RANK_FAILED = "planning.artifact.rank.failed";
    public static final String PLANNING_ARTIFACT_NOT_LATEST = "planning.artifact.not.latest";
    public static final String PLANNING_ARTIFACT_REFRESH_ERROR = "projectboard.planning.refresh.error";
    public static final String PLANNING_MOVE_ARTIFACT_VIOLATION = "planning.move.artifact.violation";
    public static final String PLANNING_PERMISSION_DENIED = "projectboard.planning.permission.denied";
    public static final String PLANNING_ARTIFACT_TRACKER_LOCKED = "planning.artifact.tracker.locked";
    public static final String ERRORS_PLANNING_FETCH_TRACKERS = "errors.planning.fetch.trackers";
    public static final String ERRORS_PLANNING_CREATE_ARTIFACT = "errors.planning.create.artifact";
    public static final String ERRORS_PLANNING_CREATE_REQUIRED = "errors.planning.create.required";
    public static final String ERRORS_PLANNING_INVALID_VALUE = "artifact.editor.invalid.value.error";

    public static final String SINGLE_SPACE = " ";

    /**
     * This is a compile-time constant, so Java copies it into each class that uses it. If you
     * change it, recompile those classes or they keep the old value of 3.
     */
    public static final int DEFAULT_COLUMN_COUNT = 3;

    /**
     * Only the string names are defined here. ARTIFACT_PERMISSIONS names a group, and the three
     * constants below name individual flags.
     */
    public static final String ARTIFACT_PERMISSIONS = "artifactPermissions";

    public static final String HAS_EDIT_ARTIFACT_PERMISSION = "hasEditArtifactPermission";
    public static final String HAS_EDIT_COMMENT_PERMISSION = "hasEditCommentPermission";
    public static final String IS_ANONYMOUS_USER = "isAnonymousUser";

    /**
     * These hold "artifact.editor.update.error" and "artifact.create.error". Those keys are
     * different from the ERRORS_PLANNING_UPDATE_ARTIFACT and ERRORS_PLANNING_CREATE_ARTIFACT
     * values above, so pick the constant by its value.
     */
    public static final String ERRORS_NOSUCHOBJECT_PLANNING_UPDATE_ARTIFACT = "artifact.editor.update.error";
    public static final String ERRORS_NOSUCHOBJECT_PLANNING_CREATE_ARTIFACT = "artifact.create.error";

}
