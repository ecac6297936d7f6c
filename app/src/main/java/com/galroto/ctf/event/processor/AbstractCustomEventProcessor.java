package com.galroto.ctf.event.processor;

/**
 * Base of the processors that hand events to custom event handlers. It holds the mark of the
 * threads that are dispatching a custom event, so events raised by the handlers themselves can be
 * told apart and are not handed to the handlers again.
 */
public abstract class AbstractCustomEventProcessor {

    /**
     * Non-null (Boolean.TRUE) while the current thread dispatches an event to the custom event
     * handlers; null otherwise.
     */
    public static final ThreadLocal<Boolean> IS_CUSTOM_EVENT = new ThreadLocal<Boolean>();
}
