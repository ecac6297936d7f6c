/*
 * Request body read by SetTaskboardPreference, a plain bean whose fields are stored exactly as
 * set. The handler reads the project path, task tracker id, effort field, backlog map and status
 * list; it does not read the project id. The getters return the stored collections themselves, so
 * when the handler blanks backlog effort values, it changes this object's map.
 */
package com.galroto.ctf.saturn.client.apps.taskboard;

import java.util.List;
import java.util.Map;

public class TaskboardPreferenceDetails {

    private String mProjectId;
    private String mProjectPath;
    private String mTaskTrackerId;
    private String mTaskEffortField;
    /**
     * Maps each backlog tracker id to its effort field. SetTaskboardPreference replaces empty
     * values with null before saving.
     */
    private Map<String, String> mBacklogTrackerDetail;
    private List<String> mTaskboardStatuses;

    public String getProjectId() {
        return mProjectId;
    }

    public void setProjectId(String projectId) {
        mProjectId = projectId;
    }

    public String getProjectPath() {
        return mProjectPath;
    }

    public void setProjectPath(String projectPath) {
        mProjectPath = projectPath;
    }

    public String getTaskTrackerId() {
        return mTaskTrackerId;
    }

    public void setTaskTrackerId(String taskTrackerId) {
        mTaskTrackerId = taskTrackerId;
    }

    public String getTaskEffortField() {
        return mTaskEffortField;
    }

    public void setTaskEffortField(String taskEffortField) {
        mTaskEffortField = taskEffortField;
    }

    /**
     * Returns the live map, not a copy, so changes made by callers affect this request.
     */
    public Map<String, String> getBacklogTrackerDetail() {
        return mBacklogTrackerDetail;
    }

    public void setBacklogTrackerDetail(Map<String, String> backlogTrackerDetail) {
        mBacklogTrackerDetail = backlogTrackerDetail;
    }

    public List<String> getTaskboardStatuses() {
        return mTaskboardStatuses;
    }

    public void setTaskboardStatuses(List<String> taskboardStatuses) {
        mTaskboardStatuses = taskboardStatuses;
    }
}
