/*
 * Carries the create task input from the client. Most values stay strings and are parsed by the
 * command, while the two dates are millisecond times kept as longs. Its Dependent scope gives each
 * injection its own instance.
 */
package com.galroto.ctf.saturn.client.apps.project.taskmgr;

import javax.enterprise.context.Dependent;

/**
 * Request class for CreateTask command
 * 
 */
@Dependent
public class CreateTaskRequest {
    
    /**
     * Joined to the project path with a slash to form the target folder, so it is given relative
     * to the project.
     */
    private String mFolderPath;
    private String mProjectPath;
    private String mTaskName;
    private String mTaskDescription;
    /**
     * Parsed as an int by the command: null gives 0, and other non-numeric text fails the request.
     */
    private String mPriority;
    /**
     * A value the user service resolves to a username; an empty value leaves the task with a null
     * assignee.
     */
    private String mAssignTo;
    private String mStatus;
    /**
     * Follows the same parsing rule as priority, as does the actual hours value below.
     */
    private String mEstimatedHours;
    private String mActualHours;
    /**
     * Only the text "true", ignoring case, counts as true.
     */
    private String mTaskCalendar;
    /**
     * Zero, the default, or any negative value means no start date; the same holds for the end
     * date.
     */
    private long mStartDate;
    private long mEndDate;
    
    public String getTaskName() {
        return mTaskName;
    }
    
    public void setTaskName(String taskName) {
        this.mTaskName = taskName;
    }
    
    public String getTaskDescription() {
        return mTaskDescription;
    }
    
    public void setTaskDescription(String taskDescription) {
        this.mTaskDescription = taskDescription;
    }
    
    public String getPriority() {
        return mPriority;
    }
    
    public void setPriority(String priority) {
        this.mPriority = priority;
    }
    
    public String getAssignTo() {
        return mAssignTo;
    }
    
    public void setAssignTo(String assignTo) {
        this.mAssignTo = assignTo;
    }
    
    public String getStatus() {
        return mStatus;
    }
    
    public void setStatus(String status) {
        this.mStatus = status;
    }
    
    public String getEstimatedHours() {
        return mEstimatedHours;
    }
    
    public void setEstimatedHours(String estimatedHours) {
        this.mEstimatedHours = estimatedHours;
    }
    
    public String getActualHours() {
        return mActualHours;
    }
    
    public void setActualHours(String actualHours) {
        this.mActualHours = actualHours;
    }
    
    public String getTaskCalendar() {
        return mTaskCalendar;
    }
    
    public void setTaskCalendar(String taskCalendar) {
        this.mTaskCalendar = taskCalendar;
    }
    
    public String getFolderPath() {
        return mFolderPath;
    }
    
    public void setFolderPath(String folderPath) {
        this.mFolderPath = folderPath;
    }
    
    public long getStartDate() {
        return mStartDate;
    }
    
    public void setStartDate(long startDate) {
        this.mStartDate = startDate;
    }
    
    public long getEndDate() {
        return mEndDate;
    }
    
    public void setEndDate(long endDate) {
        this.mEndDate = endDate;
    }
    
    public String getProjectPath() {
        return mProjectPath;
    }
    
    public void setProjectPath(String projectPath) {
        this.mProjectPath = projectPath;
    }    
}
