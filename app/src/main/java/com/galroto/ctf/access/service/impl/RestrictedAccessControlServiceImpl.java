/*
 * Exposes a narrowed local view of access control. Each of its three methods passes its arguments
 * unchanged to the injected AccessControlService and returns that service's result. As a singleton
 * with bean-managed concurrency, the container puts no lock on calls, so concurrent callers reach
 * the delegate in parallel.
 */
package com.galroto.ctf.access.service.impl;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.access.service.RestrictedAccessControlService;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Set;

import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Singleton;

@Singleton
@Local(RestrictedAccessControlService.class)
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
public class RestrictedAccessControlServiceImpl implements RestrictedAccessControlService {

    /**
     * Injected by the container and the only state the class holds; every method depends on it.
     */
    @EJB
    AccessControlService accessControlService;

    @Override
    public boolean hasGeneralPermission(ProjectPath project, Operation operation, UserSessionKey... sessionKey) {
        // The varargs array is passed on as is, so zero or more session keys reach the delegate
        // exactly as given.
        return accessControlService.hasGeneralPermission(project, operation, sessionKey);
    }

    @Override
    public Set getViewPermForAllSiteAdministrationTools(UserKey userKey, UserSessionKey... sessionKey)
            throws NoSuchObjectException {
        return accessControlService.getViewPermForAllSiteAdministrationTools(userKey, sessionKey);
    }

    @Override
    public boolean isLicenseValid(UserSessionKey... sessionKey) {
        return accessControlService.isLicenseValid(sessionKey);
    }

}
