/*
 * Decides whether the current session may configure a project's kanban board. This requires an
 * unexpired license, the project admin permission and an unlocked project. The project path string
 * is parsed and the admin permission is checked while ignoring the license. The project key and
 * project data are then loaded from the core service so that the lock flag can be read. Any
 * NoSuchObjectException along the way leaves the answer at false.
 */
package com.galroto.ctf.saturn.client.apps.permission.kanbanboard;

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
public class ConfigureKanbanboard implements DisplayComponent<Boolean, String> {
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

        // Both defaults mean "deny". If a NoSuchObjectException is thrown after the admin check
        // has passed, isProjectLocked stays true and the method still returns false.
        boolean isProjectLocked = true;
        boolean hasAdminPermission = false;

        try {
            // The license is checked first, which is why the later permission lookup can ignore
            // it; an expired license returns false at once.
            if (accessControlService.hasLicenseExpired(sessionKey)) {
                return false;
            }

            ProjectPath projectPath = ProjectPath.fromMercury(projectPathStr);
            hasAdminPermission = accessControlService.hasGeneralPermissionIgnoringLicense(projectPath, ProjectType.CATEGORY_ADMIN.ADMIN, sessionKey);
            // The project data can only be fetched by key, so the path is resolved to a ProjectKey
            // first.
            ProjectKey projectKey = coreService.getProjectKey(projectPath, sessionKey);
            ProjectDO projectDO = coreService.getProjectData(projectKey, sessionKey);
            isProjectLocked = projectDO.getLocked();
        } catch (NoSuchObjectException e) {
            //Do nothing;
        }
        // Example: admin permission true and locked false give true, while admin true on a locked
        // project gives false.
        return hasAdminPermission && !isProjectLocked;
    }
}
