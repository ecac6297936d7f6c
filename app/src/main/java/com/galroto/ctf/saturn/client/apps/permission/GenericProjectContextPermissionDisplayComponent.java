/*
 * Answers whether the session holds one fixed operation in a project named by the string input,
 * using a general permission check that ignores licensing; currentUser is not consulted.
 */
package com.galroto.ctf.saturn.client.apps.permission;

import com.galroto.ctf.access.service.AccessControlService;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

@Dependent
public class GenericProjectContextPermissionDisplayComponent implements DisplayComponent<Boolean, String> {

    @Inject
    AccessControlService accessControlService;

    private Operation mPermission;

    public Class<String> getInputType() {
        return String.class;
    }

    public GenericProjectContextPermissionDisplayComponent(Operation permission) {
        mPermission = permission;
    }

    public Boolean get(UserSessionKey sessionKey, UserDO currentUser, String projectPathStr) {

        // The input is parsed with ProjectPath.fromMercury, so it must be in the form that method
        // accepts; any exception thrown here is caught by DisplayService.
        ProjectPath projectPath = ProjectPath.fromMercury(projectPathStr);

        return accessControlService.hasGeneralPermissionIgnoringLicense(projectPath, mPermission, new UserSessionKey[] { sessionKey });
    }
}
