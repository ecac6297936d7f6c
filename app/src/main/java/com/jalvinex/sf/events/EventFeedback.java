package com.jalvinex.sf.events;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The messages produced while an event was processed by custom event handlers: success
 * messages and error messages, shown to the user who caused the event.
 */
public class EventFeedback implements Serializable {

    private static final long serialVersionUID = -4263577683170102291L;

    private final List<String> mSuccessMessages = new ArrayList<String>();

    private final List<String> mErrorMessages = new ArrayList<String>();

    /**
     * Creates feedback without messages.
     */
    public EventFeedback() {
    }

    /**
     * @param successMessages the success messages, may be null
     * @param errorMessages the error messages, may be null
     */
    public EventFeedback(String[] successMessages, String[] errorMessages) {
        if (successMessages != null) {
            mSuccessMessages.addAll(Arrays.asList(successMessages));
        }
        if (errorMessages != null) {
            mErrorMessages.addAll(Arrays.asList(errorMessages));
        }
    }

    /**
     * @return the success messages, in the order they were added
     */
    public synchronized String[] getSuccessMessages() {
        return mSuccessMessages.toArray(new String[mSuccessMessages.size()]);
    }

    /**
     * @return the error messages, in the order they were added
     */
    public synchronized String[] getErrorMessages() {
        return mErrorMessages.toArray(new String[mErrorMessages.size()]);
    }

    /**
     * Adds an error message after those already there.
     */
    public synchronized void addErrorMessage(String message) {
        mErrorMessages.add(message);
    }

    /**
     * Appends the messages of other feedback to these; null adds nothing.
     */
    public void addAll(EventFeedback feedback) {
        if (feedback == null || feedback == this) {
            return;
        }
        String[] success = feedback.getSuccessMessages();
        String[] errors = feedback.getErrorMessages();
        synchronized (this) {
            mSuccessMessages.addAll(Arrays.asList(success));
            mErrorMessages.addAll(Arrays.asList(errors));
        }
    }
}
