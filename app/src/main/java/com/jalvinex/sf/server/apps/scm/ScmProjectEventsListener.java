/*
 * Passes project events, carried as the older-style event inside an Event2, to the SCM service
 * inside a system-user transaction that the finally block clears. Events of any other type are
 * logged as unknown. SCM limitation failures are logged rather than propagated, while other
 * exceptions, including the declared SfApplicationException, reach the caller.
 */
package com.jalvinex.sf.server.apps.scm;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.util.TransactionUtil;
import com.galroto.ctf.scm.service.ScmService;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.event.Event;
import com.jalvinex.sf.server.services.event.ProjectEvent;
import com.jalvinex.sf.server.services.event2.AsynchronousEvent2Listener;
import com.jalvinex.sf.server.services.event2.Event2;
import com.jalvinex.sf.server.services.scm.ScmLimitationException;
import com.jalvinex.sf.server.types.SfKey;
import com.jalvinex.sf.server.types.UserSessionKey;

public class ScmProjectEventsListener implements AsynchronousEvent2Listener {

    private static Logger smLogger = Logger.getLogger(ScmProjectEventsListener.class);

    /**
     * A listener method to receive Project <code>Event2</code> objects.
     */
    public void notifyAsynchronousEvent(SfKey id, Event2 event) throws SfApplicationException {
        Event oldEvent = event.getOldEvent();
        TransactionUtil.createSystemUserTransaction();
        try {
            ScmService scmService = ServiceUtil.getScmService();
            if (oldEvent instanceof ProjectEvent) {
                ProjectEvent projectEvent = (ProjectEvent) oldEvent;
                // The handler gets an empty session key array and runs under the system-user
                // transaction opened above.
                scmService.handleProjectEvent(projectEvent, new UserSessionKey[0]);
            }
            else {
                // Only the event category is logged, and no exception is raised for the unmatched
                // event.
                smLogger.warn("unknown event " + oldEvent.getEventCategory());
            }
        }
        catch (ScmLimitationException e) {
            smLogger.warn("ScmLimitationException occurred", e);
        }
        finally {
            TransactionUtil.clearTransactionContext();
        }
    }
}
