/*
 * Lists the outcomes SetTaskboardPreference can report: the rejections, validation failures,
 * not-configured and success.
 */
package com.galroto.ctf.saturn.client.apps.taskboard;

public enum SetTaskboardPreferenceResponseType {
    InvalidProject,
    InvalidTracker,
    InvalidSetting,
    InvalidStatus,
    InvalidEffort,
    NoTaskTracker,
    NoBacklogTracker,
    NoMinStatus,
    Error,
    NoPermission,
    TaskboardPreferenceUpdatedOk,
    TaskboardNotConfigured
}
