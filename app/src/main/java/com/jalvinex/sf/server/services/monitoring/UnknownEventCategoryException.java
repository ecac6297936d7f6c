package com.jalvinex.sf.server.services.monitoring;

import com.galroto.ctf.base.SfApplicationException;

/**
 * Exception thrown when the EventHandler receives an event from any of it's
 * listeners that contains an object that it cannot handle.
 */
public class UnknownEventCategoryException extends SfApplicationException {

    /**
     * Marked as serializable
     */
    private static final long serialVersionUID = -3639023523714383665L;

    /**
     * Code indicating that an event contains objects that cannot be
     * monitored.
     */
    public static final String CODE_UNKNOWN_TARGET_TYPE =
            "An event was passed to monitoring which contains objects that cannot be monitored.";

    /**
     * Both constructors use the fixed sentence in CODE_UNKNOWN_TARGET_TYPE as the message, so
     * callers cannot supply their own text.
     */
    public UnknownEventCategoryException() {
        super(CODE_UNKNOWN_TARGET_TYPE);
    }

    /**
     * Keeps the given exception as the cause.
     */
    public UnknownEventCategoryException(Exception e) {
        super(CODE_UNKNOWN_TARGET_TYPE, e);
    }
}
