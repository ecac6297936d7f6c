/*
 * Forwards user, team and replica change events to the event facade, each time passing a
 * one-element session key array built from transactionService.getUserSessionKeyAnonymousIfNull().
 * The methods share no state. notifyUserEvent changes the original user's id before forwarding it.
 */
package com.galroto.ctf.ejb.event.services;

import com.galroto.ctf.common.server.replica.domain.IReplicaServer;
import com.galroto.ctf.common.server.team.domain.Team;
import com.galroto.ctf.common.server.user.domain.User;
import com.galroto.ctf.common.services.event.EventService;
import com.galroto.ctf.ejb.TransactionService;
import com.galroto.ctf.eventfacade.service.EventFacadeService;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

@Dependent
public class EventServiceImpl implements EventService {

    @Inject
    private EventFacadeService eventFacadeService;
    @Inject
    private TransactionService transactionService;

    @Override
    public void notifyUserEvent(User originalUser, User updatedUser, String operation) {
        // Give the original user its prefixed id instead of the bare surrogate id before notifying listeners.
        originalUser.setId("user" + originalUser.getSurrogateId());
        eventFacadeService.notifyUserEvent(originalUser, updatedUser, operation,
                new UserSessionKey[]{transactionService.getUserSessionKeyAnonymousIfNull()});
    }

    /**
     * Because && binds tighter than ||, this fires when the updated licenses are non-null and
     * differ from the original, or when the super-user flag differs. If the updated licenses are
     * null, only the flag is compared. Example: equal licenses but a flag going from false to true
     * still notifies.
     */
    public void notifyWhenUserLicenseTypeOrSiteAdminPropertyValueChanges(User updatedUser, User originalUser) {
        if (updatedUser.getUserLicenses() != null
                && !originalUser.getUserLicenses().equals(updatedUser.getUserLicenses())
                || originalUser.isSuperUser() != updatedUser.isSuperUser()) {
            eventFacadeService.notifyWhenUserLicenseTypeOrSiteAdminPropertyValueChanges(new UserSessionKey[]{transactionService.getUserSessionKeyAnonymousIfNull()});
        }
    }

    public void notifyTeamEvent(Team originalTeam, Team updatedTeam, String operation) {
        eventFacadeService.notifyTeamEvent(originalTeam, updatedTeam, operation,
                new UserSessionKey[]{transactionService.getUserSessionKeyAnonymousIfNull()});
    }

    public void notifyReplicaEvent(IReplicaServer originalReplica, IReplicaServer updatedReplica, String operation) {
        eventFacadeService.notifyReplicaEvent(originalReplica, updatedReplica, operation,
                new UserSessionKey[]{transactionService.getUserSessionKeyAnonymousIfNull()});
    }

}
