package com.jalvinex.sf.events;

import java.util.ArrayList;
import java.util.List;

/**
 * The base of a custom event handler. A handler library names its handler classes for the
 * object types and operations it handles; for each event the server creates a new instance,
 * sets the session key, the event context, the data before and after the event and the handler
 * context, calls {@link #processEvent()} and then reads the messages the handler added. An
 * exception from processEvent aborts the event, with those messages.
 */
public abstract class EventHandler {

    private String mSessionKey;
    private EventContext mEventContext;
    private Object mOriginalData;
    private Object mUpdatedData;
    private EventHandlerContext mEventHandlerContext;
    private final List<String> mSuccessMessages = new ArrayList<String>();
    private final List<String> mErrorMessages = new ArrayList<String>();

    /**
     * Handles the event.
     *
     * @throws Exception to abort the event
     */
    public abstract void processEvent() throws Exception;

    /**
     * @return the API session key of the user the handler runs as
     */
    public String getSessionKey() {
        return mSessionKey;
    }

    public void setSessionKey(String sessionKey) {
        mSessionKey = sessionKey;
    }

    public EventContext getEventContext() {
        return mEventContext;
    }

    public void setEventContext(EventContext eventContext) {
        mEventContext = eventContext;
    }

    /**
     * @return the object as it was before the event, in the API version of the handler library
     */
    public Object getOriginalData() {
        return mOriginalData;
    }

    public void setOriginalData(Object originalData) {
        mOriginalData = originalData;
    }

    /**
     * @return the object as it is after the event, in the API version of the handler library
     */
    public Object getUpdatedData() {
        return mUpdatedData;
    }

    public void setUpdatedData(Object updatedData) {
        mUpdatedData = updatedData;
    }

    public EventHandlerContext getEventHandlerContext() {
        return mEventHandlerContext;
    }

    public void setEventHandlerContext(EventHandlerContext eventHandlerContext) {
        mEventHandlerContext = eventHandlerContext;
    }

    /**
     * Adds a message to show to the user who caused the event.
     */
    protected void addSuccessMessage(String message) {
        mSuccessMessages.add(message);
    }

    /**
     * Adds an error message to show to the user who caused the event.
     */
    protected void addErrorMessage(String message) {
        mErrorMessages.add(message);
    }

    /**
     * @return the success messages added, in order
     */
    public String[] getSuccessMessages() {
        return mSuccessMessages.toArray(new String[mSuccessMessages.size()]);
    }

    /**
     * @return the error messages added, in order
     */
    public String[] getErrorMessages() {
        return mErrorMessages.toArray(new String[mErrorMessages.size()]);
    }
}
