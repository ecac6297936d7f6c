/*
 * Works out, as a Boolean display flag, whether the session may see environment administration for
 * the project named by the input string. The string is turned into a ProjectPath, and the
 * permission checks ignore licensing.
 */
package com.galroto.ctf.saturn.client.apps.permission.projectadmin;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.saturn.client.apps.permission.DisplayComponent;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.EnvironmentType;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

@Dependent
public class EnvironmentAdminPermission implements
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
        // Environment ADMIN or environment VIEW alone is enough. Java's short-circuit OR skips the
        // VIEW lookup once ADMIN returns true, so a VIEW-only user still gets true.
        return accessControlService.hasGeneralPermissionIgnoringLicense(
                projectPath, EnvironmentType.CATEGORY_ADMIN.ADMIN, sessionKey)
                || accessControlService
                        .hasGeneralPermissionIgnoringLicense(
                                projectPath,
                                EnvironmentType.CATEGORY_VIEW.VIEW, sessionKey);
    }

}
