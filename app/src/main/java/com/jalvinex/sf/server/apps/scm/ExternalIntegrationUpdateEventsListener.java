/*
 * Handles asynchronous events by passing the wrapped old-style event to the SCM service when it is
 * an external integration update event. Any other event kind only logs a warning with its
 * category. Each call opens a system-user transaction and clears the transaction context in a
 * finally block, whichever way the try ends.
 */
package com.jalvinex.sf.server.apps.scm;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.util.TransactionUtil;
import com.galroto.ctf.scm.service.ExternalIntegrationUpdateEvent;
import com.galroto.ctf.scm.service.ScmService;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.event.Event;
import com.jalvinex.sf.server.services.event2.AsynchronousEvent2Listener;
import com.jalvinex.sf.server.services.event2.Event2;
import com.jalvinex.sf.server.services.scm.ScmLimitationException;
import com.jalvinex.sf.server.types.SfKey;

/**
 * Event listener which passes external integration update events to the SCM service,
 * running as the system user.
 */
public class ExternalIntegrationUpdateEventsListener implements AsynchronousEvent2Listener  {
    /** logger */
    private static Logger smLogger = Logger.getLogger(ExternalIntegrationUpdateEventsListener.class);

    public void notifyAsynchronousEvent(SfKey id, Event2 event)
        throws SfApplicationException {

        Event oldEvent = event.getOldEvent();

        
        // The transaction is created before the try, so the finally only runs once a context has
        // been set up.
        TransactionUtil.createSystemUserTransaction();
        try {

            ScmService scmService = ServiceUtil.getScmService();
            if (oldEvent instanceof ExternalIntegrationUpdateEvent) {
                ExternalIntegrationUpdateEvent extIntegraEvent =  (ExternalIntegrationUpdateEvent)oldEvent;
                scmService.handleExternalIntegrationUpdateEvent(extIntegraEvent);
            }
            else {
                smLogger.warn("unknown event " + oldEvent.getEventCategory());
            }

        } catch (ScmLimitationException e) {
            // An ScmLimitationException is logged and swallowed, so the caller sees a normal
            // return; other exceptions still propagate after the finally.
            smLogger.warn("ScmLimitationException occurred", e);
            return;
        }  finally {
            TransactionUtil.clearTransactionContext();
        }

    }

}
