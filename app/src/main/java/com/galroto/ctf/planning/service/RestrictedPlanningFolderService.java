/*
 * Declares two lookups that return a planning folder's data by key. Both throw
 * NoSuchObjectException when the key names no folder.
 */
package com.galroto.ctf.planning.service;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.jalvinex.sf.server.services.planning.PlanningFolderDO;
import com.jalvinex.sf.server.types.PlanningFolderKey;
import com.jalvinex.sf.server.types.UserSessionKey;

/**
 * Local business interface of the RestrictedPlanningFolderServiceImpl session bean.
 */
public interface RestrictedPlanningFolderService {

    /**
     * The flag selects whether status and release details go into the result; the overload below
     * it takes no flag.
     */
    PlanningFolderDO getPlanningFolderData(PlanningFolderKey planningFolderKey, boolean includeStatusAndReleaseInfo,
            UserSessionKey... sessionKey) throws NoSuchObjectException;

    PlanningFolderDO getPlanningFolderData(PlanningFolderKey planningFolderKey, UserSessionKey... sessionKey)
            throws NoSuchObjectException;
}
