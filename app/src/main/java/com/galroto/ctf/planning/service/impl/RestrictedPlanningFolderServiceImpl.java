/*
 * Exposes planning folder data lookup as a local singleton bean by forwarding both overloads
 * unchanged to the injected planning folder service, including its NoSuchObjectException.
 */
package com.galroto.ctf.planning.service.impl;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.planning.service.PlanningFolderService;
import com.galroto.ctf.planning.service.RestrictedPlanningFolderService;
import com.jalvinex.sf.server.services.planning.PlanningFolderDO;
import com.jalvinex.sf.server.types.PlanningFolderKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Singleton;

/**
 * Bean-managed concurrency means the container does not serialize calls; that is workable because
 * the bean holds only the injected service reference and no mutable state.
 */
@Singleton
@Local(RestrictedPlanningFolderService.class)
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
public class RestrictedPlanningFolderServiceImpl implements RestrictedPlanningFolderService {
    @EJB
    PlanningFolderService planningFolderService;

    public PlanningFolderDO getPlanningFolderData(PlanningFolderKey planningFolderKey,
            boolean includeStatusAndReleaseInfo, UserSessionKey... sessionKey) throws NoSuchObjectException {
        return planningFolderService.getPlanningFolderData(planningFolderKey, includeStatusAndReleaseInfo, sessionKey);
    }

    /**
     * The session keys arrive as varargs and are passed on as the same array, so calling with none
     * forwards an empty array.
     */
    public PlanningFolderDO getPlanningFolderData(PlanningFolderKey planningFolderKey, UserSessionKey... sessionKey)
            throws NoSuchObjectException {
        return planningFolderService.getPlanningFolderData(planningFolderKey, sessionKey);
    }

}
