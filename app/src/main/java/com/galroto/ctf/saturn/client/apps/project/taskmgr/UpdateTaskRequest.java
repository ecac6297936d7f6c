/*
 * Carries the edited task fields from the client to UpdateTask, which reads every field through
 * these getters. Values are kept as sent, and all parsing and validation happen in UpdateTask.
 */
package com.galroto.ctf.saturn.client.apps.project.taskmgr;

import javax.enterprise.context.Dependent;

@Dependent
public class UpdateTaskRequest
{

    /**
     * Folder segment placed between the project path and the task id when UpdateTask builds the
     * item path.
     */
    private String mFolderPath;
    private String mProjectPath;
    private String mTaskId;
    private String mTaskName;
    private String mTaskDescription;
    /**
     * Priority and the two hour fields hold numeric text; null becomes 0, and unparseable text
     * makes UpdateTask answer NotValidNumber.
     */
    private String mPriority;
    /**
     * Resolved to a username through the user service; empty or null clears the assignee.
     */
    private String mAssignTo;
    /**
     * Passed to the task unchanged; a value the task service rejects comes back as InvalidStatus.
     */
    private String mStatus;
    private String mEstimatedHours;
    private String mActualHours;
    /**
     * Read with Boolean.valueOf as the include-weekends flag, so only "true" in any letter case
     * turns it on.
     */
    private String mTaskCalendar;
    /**
     * Both dates are epoch milliseconds; zero, the default when unset, or any negative value means
     * no date.
     */
    private long mStartDate;
    private long mEndDate;
    /**
     * Passed with the save as its change comment.
     */
    private String mChangeComment;
    /**
     * Version as text, parsed with Integer.valueOf and set on the task before saving.
     */
    private String mVersion;

    public String getTaskName()
    {
        return mTaskName;
    }

    public void setTaskName(String taskName)
    {
        mTaskName = taskName;
    }

    public String getTaskDescription()
    {
        return mTaskDescription;
    }

    public void setTaskDescription(String taskDescription)
    {
        mTaskDescription = taskDescription;
    }

    public String getPriority()
    {
        return mPriority;
    }

    public void setPriority(String priority)
    {
        mPriority = priority;
    }

    public String getAssignTo()
    {
        return mAssignTo;
    }

    public void setAssignTo(String assignTo)
    {
        mAssignTo = assignTo;
    }

    public String getStatus()
    {
        return mStatus;
    }

    public void setStatus(String status)
    {
        mStatus = status;
    }

    public String getEstimatedHours()
    {
        return mEstimatedHours;
    }

    public void setEstimatedHours(String estimatedHours)
    {
        mEstimatedHours = estimatedHours;
    }

    public String getActualHours()
    {
        return mActualHours;
    }

    public void setActualHours(String actualHours)
    {
        mActualHours = actualHours;
    }

    public String getTaskCalendar()
    {
        return mTaskCalendar;
    }

    public void setTaskCalendar(String taskCalendar)
    {
        mTaskCalendar = taskCalendar;
    }


    public String getFolderPath()
    {
        return mFolderPath;
    }

    public void setFolderPath(String folderPath)
    {
        mFolderPath = folderPath;
    }

    public long getStartDate()
    {
        return mStartDate;
    }

    public void setStartDate(long startDate)
    {
        mStartDate = startDate;
    }

    public long getEndDate()
    {
        return mEndDate;
    }

    public void setEndDate(long endDate)
    {
        mEndDate = endDate;
    }

    public String getProjectPath()
    {
        return mProjectPath;
    }

    public void setProjectPath(String projectPath)
    {
        mProjectPath = projectPath;
    }

    public String getChangeComment()
    {
        return mChangeComment;
    }

    public void setChangeComment(String changeComment)
    {
        mChangeComment = changeComment;
    }

    public String getTaskId()
    {
        return mTaskId;
    }

    public void setTaskId(String taskId)
    {
        mTaskId = taskId;
    }

    public String getVersion()
    {
        return mVersion;
    }

    public void setVersion(String version)
    {
        mVersion = version;
    }

}
