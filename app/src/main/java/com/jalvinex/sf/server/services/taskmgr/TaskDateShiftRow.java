package com.jalvinex.sf.server.services.taskmgr;

import com.jalvinex.sf.server.services.core.CustomDataRow;
import com.jalvinex.sf.server.types.ObjectKey;

import java.util.Date;

/**
 * One row of a {@link TaskDateShiftList}: a task whose dates were shifted (or could not be), with
 * its original and new dates.
 */
public class TaskDateShiftRow extends CustomDataRow {

    private static final long serialVersionUID = 274960299269454582L;

    private ObjectKey mId;

    private String mProjectPath;

    private String mFolderPath;

    private String mName;

    private String mTitle;

    private String mCreatedByUsername;

    private String mDescription;

    private String mStatus;

    private Integer mPriority;

    private Integer mEstimatedHours;

    private Integer mRequiredHours;

    private Date mNewStartDate;

    private Date mNewEndDate;

    private Date mOriginalStartDate;

    private Date mOriginalEndDate;

    private String mAssignedToUsername;

    private String mAccomplished;

    private String mPlanned;

    private String mIssues;

    private Integer mVersion;

    private Boolean mIncludeWeekends;

    /**
     * @return the task
     */
    public ObjectKey getId() {
        return mId;
    }

    /**
     * @param id the task
     */
    public void setId(ObjectKey id) {
        mId = id;
    }

    /**
     * @return the path of the project
     */
    public String getProjectPath() {
        return mProjectPath;
    }

    /**
     * @param projectPath the path of the project
     */
    public void setProjectPath(String projectPath) {
        mProjectPath = projectPath;
    }

    /**
     * @return the path of the task group within its project
     */
    public String getFolderPath() {
        return mFolderPath;
    }

    /**
     * @param folderPath the path of the task group within its project
     */
    public void setFolderPath(String folderPath) {
        mFolderPath = folderPath;
    }

    /**
     * @return the name of the task item
     */
    public String getName() {
        return mName;
    }

    /**
     * @param name the name of the task item
     */
    public void setName(String name) {
        mName = name;
    }

    /**
     * @return the title
     */
    public String getTitle() {
        return mTitle;
    }

    /**
     * @param title the title
     */
    public void setTitle(String title) {
        mTitle = title;
    }

    /**
     * @return the username of the creator
     */
    public String getCreatedByUsername() {
        return mCreatedByUsername;
    }

    /**
     * @param createdByUsername the username of the creator
     */
    public void setCreatedByUsername(String createdByUsername) {
        mCreatedByUsername = createdByUsername;
    }

    /**
     * @return the description
     */
    public String getDescription() {
        return mDescription;
    }

    /**
     * @param description the description
     */
    public void setDescription(String description) {
        mDescription = description;
    }

    /**
     * @return the status
     */
    public String getStatus() {
        return mStatus;
    }

    /**
     * @param status the status
     */
    public void setStatus(String status) {
        mStatus = status;
    }

    /**
     * @return the priority
     */
    public Integer getPriority() {
        return mPriority;
    }

    /**
     * @param priority the priority
     */
    public void setPriority(Integer priority) {
        mPriority = priority;
    }

    /**
     * @return the estimated hours
     */
    public Integer getEstimatedHours() {
        return mEstimatedHours;
    }

    /**
     * @param estimatedHours the estimated hours
     */
    public void setEstimatedHours(Integer estimatedHours) {
        mEstimatedHours = estimatedHours;
    }

    /**
     * @return the hours still required
     */
    public Integer getRequiredHours() {
        return mRequiredHours;
    }

    /**
     * @param requiredHours the hours still required
     */
    public void setRequiredHours(Integer requiredHours) {
        mRequiredHours = requiredHours;
    }

    /**
     * @return the start date after the shift
     */
    public Date getNewStartDate() {
        return mNewStartDate;
    }

    /**
     * @param newStartDate the start date after the shift
     */
    public void setNewStartDate(Date newStartDate) {
        mNewStartDate = newStartDate;
    }

    /**
     * @return the end date after the shift
     */
    public Date getNewEndDate() {
        return mNewEndDate;
    }

    /**
     * @param newEndDate the end date after the shift
     */
    public void setNewEndDate(Date newEndDate) {
        mNewEndDate = newEndDate;
    }

    /**
     * @return the start date before the shift
     */
    public Date getOriginalStartDate() {
        return mOriginalStartDate;
    }

    /**
     * @param originalStartDate the start date before the shift
     */
    public void setOriginalStartDate(Date originalStartDate) {
        mOriginalStartDate = originalStartDate;
    }

    /**
     * @return the end date before the shift
     */
    public Date getOriginalEndDate() {
        return mOriginalEndDate;
    }

    /**
     * @param originalEndDate the end date before the shift
     */
    public void setOriginalEndDate(Date originalEndDate) {
        mOriginalEndDate = originalEndDate;
    }

    /**
     * @return the username of the assignee
     */
    public String getAssignedToUsername() {
        return mAssignedToUsername;
    }

    /**
     * @param assignedToUsername the username of the assignee
     */
    public void setAssignedToUsername(String assignedToUsername) {
        mAssignedToUsername = assignedToUsername;
    }

    /**
     * @return what was accomplished
     */
    public String getAccomplished() {
        return mAccomplished;
    }

    /**
     * @param accomplished what was accomplished
     */
    public void setAccomplished(String accomplished) {
        mAccomplished = accomplished;
    }

    /**
     * @return what is planned
     */
    public String getPlanned() {
        return mPlanned;
    }

    /**
     * @param planned what is planned
     */
    public void setPlanned(String planned) {
        mPlanned = planned;
    }

    /**
     * @return the open issues
     */
    public String getIssues() {
        return mIssues;
    }

    /**
     * @param issues the open issues
     */
    public void setIssues(String issues) {
        mIssues = issues;
    }

    /**
     * @return the version
     */
    public Integer getVersion() {
        return mVersion;
    }

    /**
     * @param version the version
     */
    public void setVersion(Integer version) {
        mVersion = version;
    }

    /**
     * @return true if the dates may fall on weekends
     */
    public Boolean getIncludeWeekends() {
        return mIncludeWeekends;
    }

    /**
     * @param includeWeekends true if the dates may fall on weekends
     */
    public void setIncludeWeekends(Boolean includeWeekends) {
        mIncludeWeekends = includeWeekends;
    }
}
