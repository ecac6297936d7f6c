/*
 * Works out, as a Boolean display flag, whether the session may see application administration for
 * a project. The input string becomes a ProjectPath through ProjectPath.fromMercury and is checked
 * with the access control service, with licensing ignored.
 */
package com.galroto.ctf.saturn.client.apps.permission.projectadmin;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.saturn.client.apps.permission.DisplayComponent;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ApplicationType;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

@Dependent
public class ApplicationAdminPermission implements
        DisplayComponent<Boolean, String> {

    @Inject
    AccessControlService accessControlService;

    @Override
    public Class<String> getInputType() {
        return String.class;
    }

    @Override
    public Boolean get(UserSessionKey sessionKey, UserDO currentUser,
            String input) {
        ProjectPath projectPath = ProjectPath.fromMercury(input);
        // Either the application ADMIN or the application VIEW operation is enough. The VIEW check
        // runs only when the ADMIN check returns false, so a user who holds only VIEW still gets
        // true.
        return accessControlService.hasGeneralPermissionIgnoringLicense(
                projectPath, ApplicationType.CATEGORY_ADMIN.ADMIN, sessionKey)
                || accessControlService
                        .hasGeneralPermissionIgnoringLicense(
                                projectPath,
                                ApplicationType.CATEGORY_VIEW.VIEW,
                                sessionKey);
    }

}
