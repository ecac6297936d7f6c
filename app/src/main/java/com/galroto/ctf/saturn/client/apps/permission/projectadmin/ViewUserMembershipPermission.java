/*
 * Works out, as a Boolean display flag, whether the session may view a project's user membership.
 * The project path string is parsed and two project-level view operations are checked, with
 * licensing ignored.
 */
package com.galroto.ctf.saturn.client.apps.permission.projectadmin;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.saturn.client.apps.permission.DisplayComponent;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.ProjectType;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

@Dependent
public class ViewUserMembershipPermission implements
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
        boolean UsrmembrshpVIew = false;
        ProjectPath projectPath = ProjectPath.fromMercury(projectpathstring);
        // Unlike the admin checks in this package, this uses AND, so both project VIEW and project
        // INFO VIEW are needed. With VIEW granted but INFO VIEW denied, the result is false, and
        // the second lookup runs only when the first passes.
        if (accessControlService.hasGeneralPermissionIgnoringLicense(
                projectPath, ProjectType.CATEGORY_VIEW.VIEW, sessionKey)
                && accessControlService.hasGeneralPermissionIgnoringLicense(
                        projectPath, ProjectType.CATEGORY_INFO.VIEW,
                        sessionKey)) {
            UsrmembrshpVIew = true;
        }

        return UsrmembrshpVIew;
    }

}
