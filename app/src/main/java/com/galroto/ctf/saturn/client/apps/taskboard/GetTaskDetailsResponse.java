package com.galroto.ctf.saturn.client.apps.taskboard;

import com.galroto.ctf.saturn.client.apps.tracker.DetailedArtifact;
import com.galroto.ctf.saturn.client.apps.users.User;

/**
 * Response object for getting details of Task
 */
public class GetTaskDetailsResponse {

    /**
     * Null until setTask is called.
     */
    private DetailedArtifact mTask;
    /**
     * Null until set. Callers read it to tell success from failure before using the task.
     */
    private GetTaskDetailsResponseType mResponseType;
    /**
     * Used only by client-side validation of unassigned fields. Null until set.
     */
    private User mNobodyUser;
    
    public DetailedArtifact getTask() {
        return mTask;
    }

    public void setTask(DetailedArtifact task) {
        mTask = task;
    }

    /**
     * Get the enumerated response type, used to signal success of the method call.
     * @return Response type, used to signal success of the method call
     */
    public GetTaskDetailsResponseType getResponseType() {
        return mResponseType;
    }

    /**
     * Set the enumerated response type, used to signal success of the method call.
     * @param responseType Response type, used to signal success of the method call
     */
    public void setResponseType(GetTaskDetailsResponseType responseType) {
        mResponseType = responseType;
    }

    /**
     * Gets the {@link User} object corresponding to the Nobody user, required by the front
     * end to perform client-side validation for (unassigned) fields.
     * @return User object corresponding to the Nobody user
     */
    public User getNobodyUser() {
        return mNobodyUser;
    }

    /**
     * Sets the {@link User} object corresponding to the Nobody user, required by the front
     * end to perform client-side validation for (unassigned) fields.
     * @param nobodyUser User object corresponding to the Nobody user
     */
    public void setNobodyUser(User nobodyUser) {
        mNobodyUser = nobodyUser;
    }
}
