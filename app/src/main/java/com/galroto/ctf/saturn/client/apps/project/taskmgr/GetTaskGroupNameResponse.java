/*
 * Wraps a task group title. The Jackson annotation routes it through
 * GetTaskGroupNameResponseSerializer, so it is written as the title alone rather than as an object
 * with a field.
 */
package com.galroto.ctf.saturn.client.apps.project.taskmgr;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

@JsonSerialize(using = GetTaskGroupNameResponseSerializer.class)
public class GetTaskGroupNameResponse
{
    private String mTaskGroupName;

    public String getTaskGroupName()
    {
        return mTaskGroupName;
    }

    public void setTaskGroupName(String taskGroupName)
    {
        mTaskGroupName = taskGroupName;
    }
}
