/*
 * Allows taskboard configuration only when the license is current, the session holds project admin
 * permission, and the project is not locked. currentUser is never consulted; the decision rests on
 * the session key.
 */
package com.galroto.ctf.saturn.client.apps.permission.taskboard;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.saturn.client.apps.permission.DisplayComponent;
import com.jalvinex.sf.server.services.core.ProjectDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.ProjectType;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

@Dependent
public class ConfigureTaskboard implements DisplayComponent<Boolean, String> {

    @Inject
    CoreService coreService;

    @Inject
    AccessControlService accessControlService;

    @Override
    public Class<String> getInputType() {
        return String.class;
    }

    @Override
    public Boolean get(UserSessionKey sessionKey, UserDO currentUser, String projectPathStr) {
        // Both start at their refusing values, so a NoSuchObjectException thrown part way yields
        // false. For example, if the project lookup fails after the admin check passed,
        // isProjectLocked stays true and the result is false.
        boolean isProjectLocked = true;
        boolean hasAdminPermission = false;
        try {
            // if the license has expired we do not allow admins to configure taskboard.
            if (accessControlService.hasLicenseExpired(sessionKey)) {
                return false;
            }
            ProjectPath projectPath = ProjectPath.fromMercury(projectPathStr);
            // The license was tested just above, so the license-ignoring variant is used here.
            hasAdminPermission = accessControlService.hasGeneralPermissionIgnoringLicense(projectPath,
                    ProjectType.CATEGORY_ADMIN.ADMIN, sessionKey);
            ProjectKey projectKey = coreService.getProjectKey(projectPath, sessionKey);
            ProjectDO projectDO = coreService.getProjectData(projectKey, sessionKey);
            isProjectLocked = projectDO.getLocked();
        }
        catch (NoSuchObjectException ignore) {
        }
        // Both parts must hold: an admin on a locked project gets false.
        return hasAdminPermission && (!isProjectLocked);
    }
}
