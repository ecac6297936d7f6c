/*
 * Holds the task list page's fields as plain submitted strings for Struts, with no parsing or
 * checks in this class. Before each population, reset clears only the assigned users and status;
 * every other field keeps any value it already had.
 */
package com.jalvinex.sf.client.apps.taskmgr;

import com.jalvinex.sf.client.common.validator.SfValidatorForm;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

/**
 * @see org.apache.struts.action.ActionForm
 */

public class ListTasksForm
        extends SfValidatorForm {
    // --------------------------------------------------------------- Constants

    private static final long serialVersionUID = 1925041559832514479L;

    // --------------------------------------------------------------- Data Members

    private String mAssignedUsers;
    /**
     * Dates and estimated hours are kept as raw text, so any format rules must be enforced by
     * whatever reads these getters.
     */
    private String mStartDate;
    private String mEndDate;
    private String mDependencies;
    private String mEstimatedHours;
    private String mTaskID;
    private String mTaskTitle;
    private String mStatus;

    // --------------------------------------------------------- Public Methods

    @Override
    public void reset(
            ActionMapping actionMapping,
            HttpServletRequest httpServletRequest) {
        // Only these two fields are cleared, and super.reset is not called, so a form instance
        // that is reused keeps its other values when the next request omits them.
        setAssignedUsers(null);
        setStatus(null);
    }

    // --------------------------------------------------------- Accessor Methods

    public String getAssignedUsers() {
        return mAssignedUsers;
    }

    public void setAssignedUsers(
            String assignedUsers) {
        mAssignedUsers = assignedUsers;
    }

    public String getStartDate() {
        return mStartDate;
    }

    public void setStartDate(
            String startDate) {
        mStartDate = startDate;
    }

    public String getEndDate() {
        return mEndDate;
    }

    public void setEndDate(
            String endDate) {
        mEndDate = endDate;
    }

    public String getDependencies() {
        return mDependencies;
    }

    public void setDependencies(
            String dependencies) {
        mDependencies = dependencies;
    }

    public String getEstimatedHours() {
        return mEstimatedHours;
    }

    public void setEstimatedHours(
            String estimatedHours) {
        mEstimatedHours = estimatedHours;
    }

    public String getTaskID() {
        return mTaskID;
    }

    public void setTaskID(
            String taskID) {
        mTaskID = taskID;
    }

    public String getTaskTitle() {
        return mTaskTitle;
    }

    public void setTaskTitle(
            String taskTitle) {
        mTaskTitle = taskTitle;
    }

    public String getStatus() {
        return mStatus;
    }

    public void setStatus(
            String status) {
        mStatus = status;
    }
}
