/*
 * Turns user, team and replica changes into platform event notifications. Each notify method
 * matches the operation exactly against "create", "delete" or "update", converts the domain
 * objects into data objects and hands them to the matching static event notifier. Any other
 * operation string, including null, sends nothing. The singleton uses bean-managed concurrency, so
 * the container does not serialize calls, and the class keeps no fields of its own.
 */
package com.galroto.ctf.eventfacade.service.impl;

import com.galroto.ctf.common.interceptor.Profiled;
import com.galroto.ctf.common.interceptor.SessionInterceptor;
import com.galroto.ctf.common.server.replica.domain.IReplicaServer;
import com.galroto.ctf.common.server.team.domain.Team;
import com.galroto.ctf.common.server.user.domain.User;
import com.galroto.ctf.eventfacade.service.EventFacadeService;
import com.jalvinex.sf.common.team.TeamDataConverter;
import com.jalvinex.sf.common.user.UserDataConverter;
import com.jalvinex.sf.server.services.Service;
import com.jalvinex.sf.server.services.event.ProjectToolbarEvent;
import com.jalvinex.sf.server.services.event.ReplicaEvent;
import com.jalvinex.sf.server.services.event.TeamEvent;
import com.jalvinex.sf.server.services.event.UserEvent;
import com.jalvinex.sf.server.services.scm.ReplicaServerDO;
import com.jalvinex.sf.server.types.ExternalSystemKey;
import com.jalvinex.sf.server.types.ReplicaServerKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.Local;
import javax.ejb.Singleton;
import javax.interceptor.Interceptors;

@Profiled
@Singleton
@Local(EventFacadeService.class)
@Interceptors(SessionInterceptor.class)
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
public class EventFacadeServiceImpl extends Service implements EventFacadeService {

    /**
     * Create and delete convert only originalUser, so updatedUser is read only for "update"; the
     * order of the checks does not matter because the strings are mutually exclusive.
     */
    public void notifyUserEvent(User originalUser, User updatedUser, String operation, UserSessionKey... sessionKey) {
        if ("create".equals(operation)) {
            UserEvent.notifyCreate(UserDataConverter.convertToUserDO(originalUser));
        }
        else if ("delete".equals(operation)) {
            UserEvent.notifyDelete(UserDataConverter.convertToUserDO(originalUser));
        }
        else if ("update".equals(operation)) {
            // Update passes the before and after data objects in that order, the original first.
            UserEvent.notifyUpdate(UserDataConverter.convertToUserDO(originalUser), UserDataConverter
                    .convertToUserDO(updatedUser));
        }
    }

    /**
     * Forwards straight to the toolbar event with no arguments; the session keys are not passed
     * on.
     */
    public void notifyWhenUserLicenseTypeOrSiteAdminPropertyValueChanges(UserSessionKey... sessionKey) {
        ProjectToolbarEvent.notifyWhenUserLicenseTypeOrSiteAdminPropertyValueChanges();
    }

    /**
     * Follows the same operation rules as notifyUserEvent: only "update" reads updatedTeam.
     */
    public void notifyTeamEvent(Team originalTeam, Team updatedTeam, String operation, UserSessionKey... sessionKey) {
        if ("create".equals(operation)) {
            TeamEvent.notifyCreate(TeamDataConverter.convertToTeamDO(originalTeam));
        }
        else if ("delete".equals(operation)) {
            TeamEvent.notifyDelete(TeamDataConverter.convertToTeamDO(originalTeam));
        }
        else if ("update".equals(operation)) {
            TeamEvent.notifyUpdate(TeamDataConverter.convertToTeamDO(originalTeam), TeamDataConverter
                    .convertToTeamDO(updatedTeam));
        }
    }

    /**
     * Replicas have no shared converter in use here, so the private convertToReplicaServerDO below
     * builds the data object.
     */
    public void notifyReplicaEvent(IReplicaServer originalReplicaServer, IReplicaServer updatedReplicaServer, String operation, UserSessionKey... sessionKey) {
        if ("create".equals(operation)) {
            ReplicaEvent.notifyCreate(convertToReplicaServerDO(originalReplicaServer));
        }
        else if ("delete".equals(operation)) {
            ReplicaEvent.notifyDelete(convertToReplicaServerDO(originalReplicaServer));
        }
        else if ("update".equals(operation)) {
            ReplicaEvent.notifyUpdate(convertToReplicaServerDO(originalReplicaServer), convertToReplicaServerDO(updatedReplicaServer));
        }
    }
    
    private ReplicaServerDO convertToReplicaServerDO(IReplicaServer replica) {
        // A null replica yields null rather than an exception, so for example an update with a
        // null updatedReplicaServer still reaches ReplicaEvent with a null second argument.
        if (replica == null) {
            return null;
        }
        ReplicaServerDO result = new ReplicaServerDO();
        // The raw id and master system id are wrapped in their typed key classes, because the data
        // object takes keys, not plain values.
        result.setId(new ReplicaServerKey(replica.getId()));
        result.setName(replica.getName());
        result.setDescription(replica.getDescription());
        result.setHostname(replica.getHostname());
        result.setMasterSystemId(new ExternalSystemKey(replica.getMasterSystemId()));
        result.setApproved(replica.getApproved());
        result.setManagedByUsername(replica.getManagedById());
        result.setPending(replica.getPending());
        result.setSsl(replica.getSsl());
        return result;
    }
}
