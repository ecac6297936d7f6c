package com.jalvinex.sf.server.apps.sfmain.access;

import com.galroto.ctf.common.util.TransactionUtil;
import com.jalvinex.sf.common.access.LicenseControl;
import com.jalvinex.sf.server.services.event.Event;
import com.jalvinex.sf.server.services.event2.AsynchronousEvent2Listener;
import com.jalvinex.sf.server.services.event2.Event2;
import com.jalvinex.sf.server.services.event2.Event2Filter;
import com.jalvinex.sf.server.types.SfKey;

import java.util.Map;

/**
 * The LicenseEventListener class recalculates the license expiration, in a system user transaction, when an
 * event carrying an old event arrives.
 */
public class LicenseEventListener implements AsynchronousEvent2Listener {

    public void notifyAsynchronousEvent(SfKey id, Event2 event) {
        Event oldEvent = event.getOldEvent();
        // Only events that carry an old event trigger a recalculation. Events without one are
        // ignored.
        if (oldEvent != null) {
            // The calculation runs as the system user. The finally block clears that context even
            // when calculateExpiration throws.
            TransactionUtil.createSystemUserTransaction();
            try {
                LicenseControl.getInstance().calculateExpiration(false);
            } finally {
                TransactionUtil.clearTransactionContext();
            }
        }
    }

    public Event2Filter getEventFilter() {
        return new LicenseEventFilter();
    }

    // INNER CLASSES

    /**
     * An event filter that passes update and create operations.
     */
    class LicenseEventFilter implements Event2Filter {
        public boolean filterPass(Event anEvent) {
            return "update".equals(anEvent.getEventOperation()) || "create".equals(anEvent.getEventOperation());
        }

        /**
         * Always false. Whether an event passes is decided only by filterPass, which accepts
         * "update" and "create".
         */
        public boolean match(Map<String, Object> properties) {
            // we do filtering by using the standard filtering interface.
            return false;
        }
    }
}
