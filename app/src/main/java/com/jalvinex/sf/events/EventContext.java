package com.jalvinex.sf.events;

import java.io.Serializable;

/**
 * What a custom event handler is told about the event it handles: the type of the object
 * ("artifact", "folder", ...), the operation ("create", "update", ...), the user who caused it,
 * the comment given with it and the project of the object.
 */
public class EventContext implements Serializable {

    private static final long serialVersionUID = 6915431236620017373L;

    private final String mType;
    private final String mOperation;
    private final String mUsername;
    private final String mComment;
    private final String mProjectId;

    /** The event itself, when the server has attached it. */
    private transient Object mObjectEvent;

    /**
     * @param type the object type name, in lower case
     * @param operation the operation, in lower case
     * @param username the user who caused the event
     * @param comment the comment given with the change, may be null
     * @param projectId the id of the object's project, null for objects outside projects
     */
    public EventContext(String type, String operation, String username, String comment, String projectId) {
        mType = type;
        mOperation = operation;
        mUsername = username;
        mComment = comment;
        mProjectId = projectId;
    }

    public String getType() {
        return mType;
    }

    public String getOperation() {
        return mOperation;
    }

    public String getUsername() {
        return mUsername;
    }

    public String getComment() {
        return mComment;
    }

    public String getProjectId() {
        return mProjectId;
    }

    /**
     * @return the event object the server attached, or null
     */
    public Object getObjectEvent() {
        return mObjectEvent;
    }

    /**
     * Attaches the event object, so that the handler context can give the handler the data of
     * the event in the API version it asks for.
     */
    public void setObjectEvent(Object objectEvent) {
        mObjectEvent = objectEvent;
    }
}
