package com.jalvinex.sf.server.services.taskmgr;

import com.jalvinex.sf.server.services.core.ItemDO;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.TaskKey;

import java.util.Date;

/**
 * Data object of a task: an item of a task group. Besides the item properties it has the
 * description, status, priority, assignee, the planned dates and hours, whether the dates may fall
 * on weekends, and the progress notes (accomplishments, planned work, issues).
 */
public class TaskDO extends ItemDO {

    private static final long serialVersionUID = -2437083949572157057L;

    private String mDescription;

    private String mStatus;

    private int mPriority;

    private String mAssignedTo;

    private Date mStartDate;

    private Date mEndDate;

    private Date mEstimationStart;

    private int mEstimatedHours;

    private int mRequiredHours;

    private boolean mIncludeWeekends;

    private String mAccomplishments;

    private String mPlanned;

    private String mIssues;

    /**
     * @return the key of the task
     */
    @Override
    public TaskKey key() {
        ObjectKey id = getId();
        return id == null || id instanceof TaskKey ? (TaskKey) id
            : new TaskKey(id.getGuid());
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
     * @return the status, one of the {@link TaskStatus} values
     */
    public String getStatus() {
        return mStatus;
    }

    /**
     * @param status the status, one of the {@link TaskStatus} values
     */
    public void setStatus(String status) {
        mStatus = status;
    }

    /**
     * @return the priority, 1 (highest) to 5 (lowest)
     */
    public int getPriority() {
        return mPriority;
    }

    /**
     * @param priority the priority, 1 (highest) to 5 (lowest)
     */
    public void setPriority(int priority) {
        mPriority = priority;
    }

    /**
     * @return the username of the assignee, null if none
     */
    public String getAssignedTo() {
        return mAssignedTo;
    }

    /**
     * @param assignedTo the username of the assignee, null if none
     */
    public void setAssignedTo(String assignedTo) {
        mAssignedTo = assignedTo;
    }

    /**
     * @return the start date, null if not set
     */
    public Date getStartDate() {
        return mStartDate;
    }

    /**
     * @param startDate the start date, null if not set
     */
    public void setStartDate(Date startDate) {
        mStartDate = startDate;
    }

    /**
     * @return the end date, null if not set
     */
    public Date getEndDate() {
        return mEndDate;
    }

    /**
     * @param endDate the end date, null if not set
     */
    public void setEndDate(Date endDate) {
        mEndDate = endDate;
    }

    /**
     * @return when the estimation started
     */
    public Date getEstimationStart() {
        return mEstimationStart;
    }

    /**
     * @param estimationStart when the estimation started
     */
    public void setEstimationStart(Date estimationStart) {
        mEstimationStart = estimationStart;
    }

    /**
     * @return the estimated hours
     */
    public int getEstimatedHours() {
        return mEstimatedHours;
    }

    /**
     * @param estimatedHours the estimated hours
     */
    public void setEstimatedHours(int estimatedHours) {
        mEstimatedHours = estimatedHours;
    }

    /**
     * @return the hours still required
     */
    public int getRequiredHours() {
        return mRequiredHours;
    }

    /**
     * @param requiredHours the hours still required
     */
    public void setRequiredHours(int requiredHours) {
        mRequiredHours = requiredHours;
    }

    /**
     * @return true if the start and end dates may fall on weekends
     */
    public boolean getIncludeWeekends() {
        return mIncludeWeekends;
    }

    /**
     * @param includeWeekends true if the start and end dates may fall on weekends
     */
    public void setIncludeWeekends(boolean includeWeekends) {
        mIncludeWeekends = includeWeekends;
    }

    /**
     * @return what was accomplished
     */
    public String getAccomplishments() {
        return mAccomplishments;
    }

    /**
     * @param accomplishments what was accomplished
     */
    public void setAccomplishments(String accomplishments) {
        mAccomplishments = accomplishments;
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
}
