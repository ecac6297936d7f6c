package com.jalvinex.sf.common.events;

import com.galroto.ctf.base.SfSystemException;
import com.jalvinex.sf.events.EventFeedback;

import javax.ejb.ApplicationException;

/**
 * Thrown when the processing of an event is aborted, for example by a custom event handler. It
 * can carry the feedback (success and error messages) collected before the abort.
 */
@ApplicationException(rollback = true)
public class AbortEventException extends SfSystemException {

    private static final long serialVersionUID = 1L;

    /** Messages collected by the event handler, or null. */
    private final EventFeedback mEventFeedback;

    public AbortEventException(String message) {
        super(message);
        mEventFeedback = null;
    }

    public AbortEventException(String message, Throwable cause) {
        super(message, cause);
        mEventFeedback = null;
    }

    /**
     * @param message the reason of the abort
     * @param eventFeedback the messages collected before the abort, may be null
     * @param cause the exception that caused the abort
     */
    public AbortEventException(String message, EventFeedback eventFeedback, Throwable cause) {
        super(message, cause);
        mEventFeedback = eventFeedback;
    }

    /**
     * @return the messages collected before the abort, or null if there are none
     */
    public EventFeedback getEventFeedback() {
        return mEventFeedback;
    }
}
