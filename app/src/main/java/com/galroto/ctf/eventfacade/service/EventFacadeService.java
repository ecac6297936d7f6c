/*
 * Declares notifications for changes to users, teams and replica servers. Three of them take the
 * object before and after the change along with an operation string, and every call ends with
 * session keys.
 */
package com.galroto.ctf.eventfacade.service;

import com.galroto.ctf.common.server.replica.domain.IReplicaServer;
import com.galroto.ctf.common.server.team.domain.Team;
import com.galroto.ctf.common.server.user.domain.User;
import com.jalvinex.sf.server.types.UserSessionKey;

/**
 * Local business interface of the EventFacadeServiceImpl session bean.
 */
public interface EventFacadeService {

    void notifyUserEvent(User originalUser, User updatedUser, String operation, UserSessionKey... sessionKey);

    /**
     * Unlike the other three notifications, this one takes no objects, only session keys.
     */
    void notifyWhenUserLicenseTypeOrSiteAdminPropertyValueChanges(UserSessionKey... sessionKey);

    void notifyTeamEvent(Team originalTeam, Team updatedTeam, String operation, UserSessionKey... sessionKey);

    void notifyReplicaEvent(IReplicaServer originalReplicaServer, IReplicaServer updatedReplicaServer, String operation,
            UserSessionKey... sessionKey);
}
