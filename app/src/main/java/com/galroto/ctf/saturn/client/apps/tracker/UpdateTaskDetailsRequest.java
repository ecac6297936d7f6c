/*
 * Holds the JSON body for the task update. It carries the task id, an optional project path,
 * effort and points as strings that the handler parses, an optional comment, the edited task and
 * two lists of name/value maps.
 */
package com.galroto.ctf.saturn.client.apps.tracker;

import java.util.List;
import java.util.Map;

public class UpdateTaskDetailsRequest {

    private String mProjectPath;

    /**
     * Required. When null, the handler returns ArtifactNotFound.
     */
    private String mTaskId;

    /**
     * Must be an integer string when present. Null means the stored value is kept. The same holds
     * for the three effort fields.
     */
    private String mPoints;

    private String mEstimatedEffort;

    private String mRemainingEffort;

    private String mActualEffort;

    /**
     * Trimmed before it is saved with the update.
     */
    private String mComment;

    /**
     * Each map is read through the keys "fieldName" and "fieldValue". Names the artifact does not
     * already have are ignored when applying.
     */
    private List<Map<String, Object>> mFlexFields;

    /**
     * Same map shape as the flex list. Each entry is handed to TrackerUtil by name and value.
     */
    private List<Map<String, Object>> mOtherFields;

    /**
     * Holds the title, description, status, priority, assignee, version and selected team that are
     * copied onto the artifact.
     */
    private DetailedArtifact mTask;

    public List<Map<String, Object>> getFlexFields() {
        return mFlexFields;
    }

    public void setFlexFields(List<Map<String, Object>> flexFields) {
        this.mFlexFields = flexFields;
    }

    public List<Map<String, Object>> getOtherFields() {
        return mOtherFields;
    }

    public void setOtherFields(List<Map<String, Object>> otherFields) {
        this.mOtherFields = otherFields;
    }

    public String getComment() {
        return mComment;
    }

    public void setComment(String comment) {
        this.mComment = comment;
    }

    public String getProjectPath() {
        return mProjectPath;
    }

    public void setProjectPath(String projectPath) {
        this.mProjectPath = projectPath;
    }

    public String getTaskId() {
        return mTaskId;
    }

    public void setTaskId(String taskId) {
        this.mTaskId = taskId;
    }

    public String getEstimatedEffort() {
        return mEstimatedEffort;
    }

    public void setEstimatedEffort(String estimatedEffort) {
        this.mEstimatedEffort = estimatedEffort;
    }

    public String getRemainingEffort() {
        return mRemainingEffort;
    }

    public void setRemainingEffort(String remainingEffort) {
        this.mRemainingEffort = remainingEffort;
    }

    public String getActualEffort() {
        return mActualEffort;
    }

    public void setActualEffort(String actualEffort) {
        this.mActualEffort = actualEffort;
    }

    public DetailedArtifact getTask() {
        return mTask;
    }

    public void setTask(DetailedArtifact task) {
        this.mTask = task;
    }

    public String getPoints() {
        return mPoints;
    }

    public void setPoints(String points) {
        this.mPoints = points;
    }
}
