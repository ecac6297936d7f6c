/*
 * Receives asynchronous events, unwraps the older-style event inside each one and passes group
 * membership events and group events to the SCM service. Each call runs inside a system-user
 * transaction that is opened before the try block and cleared in the finally block, whether or not
 * the handler throws. An event of any other type, or a missing wrapped event, is skipped with no
 * log entry. SCM limitation failures are logged as warnings and not rethrown.
 */
package com.jalvinex.sf.server.apps.scm;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.util.TransactionUtil;
import com.galroto.ctf.scm.service.ScmService;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.event.Event;
import com.jalvinex.sf.server.services.event.GroupEvent;
import com.jalvinex.sf.server.services.event.GroupMembershipEvent;
import com.jalvinex.sf.server.services.event2.AsynchronousEvent2Listener;
import com.jalvinex.sf.server.services.event2.Event2;
import com.jalvinex.sf.server.services.scm.ScmLimitationException;
import com.jalvinex.sf.server.types.SfKey;
import com.jalvinex.sf.server.types.UserSessionKey;

public class ScmGroupEventsListener implements AsynchronousEvent2Listener {

    private static Logger smLogger = Logger.getLogger(ScmGroupEventsListener.class);

    /**
     * A listener method to receive SCM <code>Event2</code> objects which checks whether
     * the event is a <code>GroupMembershipEvent</code> or a <code>GroupEvent</code> and
     * passes it to the matching scm service handler.
     */
    public void notifyAsynchronousEvent(SfKey id, Event2 event) {
        Event oldEvent = event.getOldEvent();
        TransactionUtil.createSystemUserTransaction();
        try {
            ScmService scmService = ServiceUtil.getScmService();
            // Membership events are checked first; any other event matches only if it is a
            // GroupEvent.
            if (oldEvent instanceof GroupMembershipEvent) {
                GroupMembershipEvent groupMembershipEvent = (GroupMembershipEvent) oldEvent;
                // An empty session key array is passed, so the handler is called inside the
                // system-user transaction opened above and not with a caller's session.
                scmService.handleGroupMembershipEvent(groupMembershipEvent, new UserSessionKey[0]);
            }else if(oldEvent instanceof GroupEvent){
                GroupEvent groupEvent = (GroupEvent) oldEvent;
                scmService.handleGroupEvent(groupEvent, new UserSessionKey[0]);    
            }
            
        }
        catch (ClassCastException e) {
            // A ClassCastException raised while handling is logged with the event's category and
            // is not rethrown.
            smLogger.warn("Invalid event category: " + oldEvent.getEventCategory(), e);
        }
        catch (ScmLimitationException e) {
            smLogger.warn("ScmLimitationException occured", e);
        }
        finally {
            TransactionUtil.clearTransactionContext();
        }
    }

}
