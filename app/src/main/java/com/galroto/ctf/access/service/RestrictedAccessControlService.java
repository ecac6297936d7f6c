/*
 * Declares a narrower set of three access operations, each with the same parameters, return type
 * and exceptions as a method of AccessControlService, though the interface does not extend it.
 */
package com.galroto.ctf.access.service;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Set;

/**
 * Local business interface of the RestrictedAccessControlServiceImpl session bean.
 */
public interface RestrictedAccessControlService {

    boolean hasGeneralPermission(ProjectPath project, Operation operation, UserSessionKey... sessionKey);

    Set getViewPermForAllSiteAdministrationTools(UserKey userKey, UserSessionKey... sessionKey)
            throws NoSuchObjectException;

    boolean isLicenseValid(UserSessionKey... sessionKey);
}
