/*
 * Passes team events, carried as the older-style event inside an Event2, to the SCM service inside
 * a system-user transaction that the finally block clears. Events of any other type are logged as
 * unknown. SCM limitation failures are logged and not propagated, and other exceptions reach the
 * caller.
 */
package com.jalvinex.sf.server.apps.scm;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.util.TransactionUtil;
import com.galroto.ctf.scm.service.ScmService;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.event.Event;
import com.jalvinex.sf.server.services.event.TeamEvent;
import com.jalvinex.sf.server.services.event2.AsynchronousEvent2Listener;
import com.jalvinex.sf.server.services.event2.Event2;
import com.jalvinex.sf.server.services.scm.ScmLimitationException;
import com.jalvinex.sf.server.types.SfKey;
import com.jalvinex.sf.server.types.UserSessionKey;

public class TeamEventsListener implements AsynchronousEvent2Listener {

    private static Logger smLogger = Logger.getLogger(TeamEventsListener.class);

    /**
     * A listener method to receive Team <code>Event2</code> objects.
     */
    public void notifyAsynchronousEvent(SfKey id, Event2 event) throws SfApplicationException {
        Event oldEvent = event.getOldEvent();
        TransactionUtil.createSystemUserTransaction();
        try {
            ScmService scmService = ServiceUtil.getScmService();
            if (oldEvent instanceof TeamEvent) {
                TeamEvent teamEvent = (TeamEvent) oldEvent;
                // An empty session key array is passed; the call runs under the system-user
                // transaction opened above.
                scmService.handleTeamEvent(teamEvent, new UserSessionKey[0]);
            } else {
                smLogger.warn("unknown event " + oldEvent.getEventCategory());
            }
        } catch (ScmLimitationException e) {
            // The limitation failure ends handling of this event with a warning only, and the
            // transaction is still cleared.
            smLogger.warn("ScmLimitationException occurred", e);
        } finally {
            TransactionUtil.clearTransactionContext();
        }
    }

}
