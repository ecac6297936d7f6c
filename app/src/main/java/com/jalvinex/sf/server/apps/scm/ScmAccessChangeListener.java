/*
 * Forwards changes to users, passwords and project memberships to the SCM service, on both a
 * synchronous and an asynchronous pass. Both entry points share one dispatcher, which sends the
 * event to the matching SCM handler and passes along which pass is running. The asynchronous pass
 * runs inside a system-user transaction. The synchronous pass temporarily makes the system user
 * the current user and restores the previous one afterwards.
 */
package com.jalvinex.sf.server.apps.scm;

import com.galroto.ctf.authentication.service.AuthenticationService;
import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.server.user.domain.User;
import com.galroto.ctf.common.services.user.UserService;
import com.galroto.ctf.common.util.TransactionUtil;
import com.galroto.ctf.scm.service.ScmAccessChangeEventPass;
import com.galroto.ctf.scm.service.ScmService;
import com.jalvinex.sf.server.common.util.NewServiceLookupUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.event.Event;
import com.jalvinex.sf.server.services.event.ProjectMembershipEvent;
import com.jalvinex.sf.server.services.event.UserEvent;
import com.jalvinex.sf.server.services.event.UserPasswordEvent;
import com.jalvinex.sf.server.services.event2.AsynchronousEvent2Listener;
import com.jalvinex.sf.server.services.event2.Event2;
import com.jalvinex.sf.server.services.event2.SynchronousEvent2Listener;
import com.jalvinex.sf.server.services.scm.ScmLimitationException;
import com.jalvinex.sf.server.types.SfKey;
import com.jalvinex.sf.server.types.UserSessionKey;

public class ScmAccessChangeListener
        implements AsynchronousEvent2Listener, SynchronousEvent2Listener {

    /**
     * Expects the event to have an old event; only the asynchronous entry point checks this before
     * calling. Categories other than the three listed below are ignored without error.
     */
    private void handleEvent(Event2 event, ScmAccessChangeEventPass pass) {
        try {
            ScmService scmService = ServiceUtil.getScmService();
            Event oldEvent = event.getOldEvent();
            String eventCategory = oldEvent.getEventCategory();

            // three event types affect SCM access:
            // user events (such as deactivating or removing the user)
            // password events (user changes password)
            // project membership events (user joins or leaves a project)

            if (eventCategory.equals("ProjectMembership")) {
                scmService.handleProjectMembershipEvent(
                        (ProjectMembershipEvent) oldEvent, pass);
            } else if (eventCategory.equals("object.user")) {
                scmService.handleUserEvent((UserEvent) oldEvent, pass);
            } else if (eventCategory.equals("userPassword")) {
                scmService.handleUserPasswordEvent((UserPasswordEvent)
                        oldEvent, pass);
            }
        } catch (ScmLimitationException e) {
            // The checked SCM limitation failure leaves as an unchecked system exception on either
            // pass.
            throw new SfSystemException(e);
        }
    }

    public void notifyAsynchronousEvent(SfKey id, Event2 event) {
        // runs the asynchronous pass inside a system user transaction
        if (event.getOldEvent() != null) {
            TransactionUtil.createSystemUserTransaction();
            try {
                handleEvent(event,
                        ScmAccessChangeEventPass.Asynchronous);
            } finally {
                TransactionUtil.clearTransactionContext();
            }
        }
    }

    public void notifySynchronousEvent(SfKey id, Event2 event)
            throws SfApplicationException {
        // runs the synchronous pass as the system user and restores the
        // current user afterwards

        AuthenticationService authService = ServiceUtil.getAuthenticationService();
        UserService userService = NewServiceLookupUtil.getInstance().getNewUserService();
        // The system user is looked up fresh on every synchronous notification, with an empty
        // argument array.
        User systemUser = userService.getSystemUserData(new String[0]);
        // Stays null when there is no active session, so the finally block then sets the current
        // user back to null.
        User currentUser = null;
        if (authService.isActiveSession()) {
            currentUser = authService.getCurrentUserPOJO();
        }
        try {
            authService.setCurrentUserPOJO(systemUser);
            handleEvent(event, ScmAccessChangeEventPass.Synchronous);
        } finally {
            // Runs even if handling throws, so the system user never remains the current user
            // after this call.
            authService.setCurrentUserPOJO(currentUser);
        }
    }
}
