package com.jalvinex.sf.server.apps.sfmain.auditing;

import com.jalvinex.sf.server.services.auditing.AuditableEvent;
import com.jalvinex.sf.server.services.event.Event;
import com.jalvinex.sf.server.services.event.EventFilter;

/**
 * The filter the auditing listener is registered with: it passes the auditable events.
 * <p>
 * Setting {@link #RECENT_ACCESS_OVERRIDE_SET_TO_FALSE} to true on a thread makes the events built
 * afterwards on that thread leave the recent access of the user unchanged. It starts as false.
 */
public class AuditingEventFilter implements EventFilter {

    /** When true, the events built on this thread do not update the recent access of the user. */
    public static final ThreadLocal<Boolean> RECENT_ACCESS_OVERRIDE_SET_TO_FALSE = new ThreadLocal<Boolean>() {
        @Override
        protected Boolean initialValue() {
            return Boolean.FALSE;
        }
    };

    /**
     * @param event the event
     * @return true for an auditable event
     */
    public boolean filterPass(Event event) {
        return event instanceof AuditableEvent;
    }
}
