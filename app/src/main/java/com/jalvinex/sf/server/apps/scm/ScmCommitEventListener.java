/*
 * Passes each asynchronous commit event to the SCM service inside a system-user transaction, and
 * does nothing when there is no old event. The transaction context is cleared in a finally block.
 */
package com.jalvinex.sf.server.apps.scm;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.util.TransactionUtil;
import com.galroto.ctf.scm.service.ScmService;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.event.Event;
import com.jalvinex.sf.server.services.event2.AsynchronousEvent2Listener;
import com.jalvinex.sf.server.services.event2.Event2;
import com.jalvinex.sf.server.services.scm.CommitEvent;
import com.jalvinex.sf.server.types.SfKey;
import com.jalvinex.sf.server.types.UserSessionKey;

public class ScmCommitEventListener
        implements AsynchronousEvent2Listener {
    public void notifyAsynchronousEvent(SfKey id, Event2 event) {
        Event oldEvent = event.getOldEvent();
        if (oldEvent != null) {
            TransactionUtil.createSystemUserTransaction();
            try {
                CommitEvent commitEvent = (CommitEvent) oldEvent;
                ScmService scmService = ServiceUtil.getScmService();
                scmService.handleCommitEvent(commitEvent);
            } catch (ClassCastException cce) {
                throw new SfSystemException("Invalid event category: " +
                        oldEvent.getEventCategory());
            } finally {
                TransactionUtil.clearTransactionContext();
            }
        }
    }
}
