package com.galroto.ctf.saturn.client.apps.permission;

import com.galroto.ctf.access.service.AccessControlService;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

/**
 * This is a base class for permissions referencing the root project and
 * ignoring the input. Subclasses define the input type via getInputType.
 * 
 * @param <T>
 *            The input argument (assumption is that it is ignored).
 */
@Dependent
public abstract class GenericSiteWideGeneralPermissionDisplayComponent<T> implements DisplayComponent<Boolean, T> {

    @Inject
    private AccessControlService accessControlService;

    private Operation mPermission;

    public GenericSiteWideGeneralPermissionDisplayComponent(Operation permission) {
        mPermission = permission;
    }

    /**
     * The input and currentUser are ignored. The check is the operation on the root project for
     * the session.
     */
    public Boolean get(UserSessionKey sessionKey, UserDO currentUser, T input) {

        return accessControlService.hasGeneralPermission(ProjectPath.ROOT_PROJECT_PATH, mPermission, new UserSessionKey[] { sessionKey });
    }
}
