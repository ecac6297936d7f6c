/*
 * Declares notifications for changed users, teams and replica servers, each given the object
 * before and after the change.
 */
package com.galroto.ctf.common.services.event;

import com.galroto.ctf.common.server.replica.domain.IReplicaServer;
import com.galroto.ctf.common.server.team.domain.Team;
import com.galroto.ctf.common.server.user.domain.User;

/**
 * Business interface of the EventServiceImpl bean.
 */
public interface EventService {

    void notifyUserEvent(User originalUser, User updatedUser, String operation);

    /**
     * Unlike notifyUserEvent, this takes the updated user first and the original second, and no
     * operation string.
     */
    void notifyWhenUserLicenseTypeOrSiteAdminPropertyValueChanges(User updatedUser, User originalUser);

    void notifyTeamEvent(Team originalTeam, Team updatedTeam, String operation);

    void notifyReplicaEvent(IReplicaServer originalReplica, IReplicaServer updatedReplica, String operation);
}
