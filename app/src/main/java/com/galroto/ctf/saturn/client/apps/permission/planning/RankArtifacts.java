/*
 * Decides whether ranking is allowed in a project's planning application: it turns the project
 * path string into a project path, finds that project's planning application folder, and asks the
 * access control service for the RANK admin permission on that folder.
 */
package com.galroto.ctf.saturn.client.apps.permission.planning;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.saturn.client.apps.permission.DisplayComponent;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.PlanningAppFolderType;
import com.jalvinex.sf.server.types.PlanningApplication;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

@Dependent
public class RankArtifacts implements DisplayComponent<Boolean, String> {

    @Inject
    AccessControlService accessControlService;

    @Override
    public Class<String> getInputType() {
        // The input is the project path, passed as a string.
        return String.class;
    }

    @Override
    public Boolean get(UserSessionKey sessionKey, UserDO currentUser, String projectPathStr) {

        final boolean hasRankPermission;

        // The current user argument is not read; only the session key is passed to the permission
        // check.
        ProjectPath projectPath = ProjectPath.fromMercury(projectPathStr);
        FolderPath planningAppFolderPath = PlanningApplication.getApplicationFolder(projectPath);
        hasRankPermission = accessControlService
                .hasGeneralPermission(projectPath, PlanningAppFolderType.CATEGORY_ADMIN.RANK, planningAppFolderPath, sessionKey);

        return hasRankPermission;
    }

}
