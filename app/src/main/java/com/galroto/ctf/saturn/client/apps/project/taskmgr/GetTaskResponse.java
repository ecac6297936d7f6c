package com.galroto.ctf.saturn.client.apps.project.taskmgr;

/**
 * The editable data of a pending task, as GetTask returns it for the edit form.
 */
public class GetTaskResponse
{
    private String mTaskName;
    private String mTaskDescription;
    private String mPriority;
    private String mStatus;
    private String mAssignTo;
    private String mEstimatedHours;
    private String mActualHours;
    private Long mStartDate;
    private Long mEndDate;
    private boolean mTaskCalendar;
    private int mVersion;

    /**
     * @return the title of the task
     */
    public String getTaskName()
    {
        return mTaskName;
    }

    public void setTaskName(String taskName)
    {
        mTaskName = taskName;
    }

    /**
     * @return the description of the task
     */
    public String getTaskDescription()
    {
        return mTaskDescription;
    }

    public void setTaskDescription(String taskDescription)
    {
        mTaskDescription = taskDescription;
    }

    /**
     * @return the priority, as text
     */
    public String getPriority()
    {
        return mPriority;
    }

    public void setPriority(String priority)
    {
        mPriority = priority;
    }

    /**
     * @return the status
     */
    public String getStatus()
    {
        return mStatus;
    }

    public void setStatus(String status)
    {
        mStatus = status;
    }

    /**
     * @return the id of the assigned user; unset when nobody is assigned or the assignee may not edit the task
     */
    public String getAssignTo()
    {
        return mAssignTo;
    }

    public void setAssignTo(String assignTo)
    {
        mAssignTo = assignTo;
    }

    /**
     * @return the estimated hours, as text
     */
    public String getEstimatedHours()
    {
        return mEstimatedHours;
    }

    public void setEstimatedHours(String estimatedHours)
    {
        mEstimatedHours = estimatedHours;
    }

    /**
     * @return the actual hours, as text
     */
    public String getActualHours()
    {
        return mActualHours;
    }

    public void setActualHours(String actualHours)
    {
        mActualHours = actualHours;
    }

    /**
     * @return the start date in epoch milliseconds; unset when the task has none
     */
    public Long getStartDate()
    {
        return mStartDate;
    }

    public void setStartDate(Long startDate)
    {
        mStartDate = startDate;
    }

    /**
     * @return the end date in epoch milliseconds; unset when the task has none
     */
    public Long getEndDate()
    {
        return mEndDate;
    }

    public void setEndDate(Long endDate)
    {
        mEndDate = endDate;
    }

    /**
     * @return the true if the task counts weekends
     */
    public boolean getTaskCalendar()
    {
        return mTaskCalendar;
    }

    public void setTaskCalendar(boolean taskCalendar)
    {
        mTaskCalendar = taskCalendar;
    }

    /**
     * @return the version of the task
     */
    public int getVersion()
    {
        return mVersion;
    }

    public void setVersion(int version)
    {
        mVersion = version;
    }
}
