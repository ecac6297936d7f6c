/*
 * Works out, as a Boolean display flag, whether the session may administer project user
 * permissions. The project path string is parsed into a ProjectPath, and the code then asks the
 * access control service, ignoring licensing, about the role edit operations that add or remove
 * users.
 */
package com.galroto.ctf.saturn.client.apps.permission.projectadmin;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.saturn.client.apps.permission.DisplayComponent;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.RoleType;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

@Dependent
public class PermissionAdminPermission implements
        DisplayComponent<Boolean, String> {

    @Inject
    AccessControlService accessControlService;

    @Override
    public Class<String> getInputType() {
        return String.class;
    }

    @Override
    public Boolean get(UserSessionKey sessionKey, UserDO currentUser,
            String projectpathstring) {
        boolean usrPermssnAdmn = false;
        ProjectPath projectPath = ProjectPath.fromMercury(projectpathstring);
        // One of ADD_USER or REMOVE_USER is enough. For example, a role that can remove users but
        // cannot add them still makes the flag true.
        if (accessControlService.hasGeneralPermissionIgnoringLicense(
                projectPath, RoleType.CATEGORY_EDIT.ADD_USER, sessionKey)
                || accessControlService.hasGeneralPermissionIgnoringLicense(
                        projectPath, RoleType.CATEGORY_EDIT.REMOVE_USER,
                        sessionKey)) {
            // The flag starts false and is set only here, so a path where neither operation is
            // granted returns false.
            usrPermssnAdmn = true;
        }

        return usrPermssnAdmn;
    }

}
