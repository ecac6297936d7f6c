/*
 * Response body holding the result type and the ordered taskboard statuses.
 */
package com.galroto.ctf.saturn.client.apps.taskboard;

import java.util.List;

public class GetTaskboardStatusListResponse
{
    /**
     * Null unless the caller passed the permission check. It is an empty list when no preference
     * exists.
     */
    private List<TaskboardStatus> mTaskboardStatusDetails;
    private GetTaskboardStatusListResponseType mResponseType;

    public GetTaskboardStatusListResponseType getResponseType()
    {
        return mResponseType;
    }

    public void setResponseType(GetTaskboardStatusListResponseType responseType)
    {
        mResponseType = responseType;
    }

    public List<TaskboardStatus> getTaskboardStatuses()
    {
        return mTaskboardStatusDetails;
    }

    public void setTaskboardStatuses(List<TaskboardStatus> taskboardStatuses)
    {
        mTaskboardStatusDetails = taskboardStatuses;
    }
}
