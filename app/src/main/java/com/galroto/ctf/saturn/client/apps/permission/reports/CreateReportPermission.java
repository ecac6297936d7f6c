/*
 * Works out, as a Boolean display flag, whether the current user may create a report in the
 * project named by the path string. The method first checks for a user and for a valid license. It
 * then loads the project's locked flag and the user's membership through the core service. It
 * grants access only to an unlocked project when the user is a member, a super user, or holds the
 * page folder CREATE_PAGE operation.
 */
package com.galroto.ctf.saturn.client.apps.permission.reports;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.saturn.client.apps.permission.DisplayComponent;
import com.jalvinex.sf.server.services.core.ProjectDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.PageAppFolderType;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

@Dependent
public class CreateReportPermission implements DisplayComponent<Boolean, String> {

    @Inject
    CoreService coreService;
    
    @Inject
    private AccessControlService accessControlService;

    @Override
    public Class<String> getInputType() {
        return String.class;
    }

    @Override
    public Boolean get(UserSessionKey sessionKey, UserDO currentUser,
            String projectPathString) {
        // Disabling report creation permission for unregistered users
        if (currentUser == null) {
            return false;
        }

        // Checks whether the license is still valid or not
        if (!accessControlService.isLicenseValid(sessionKey)) {
            return false;
        }
        // Starts as true, so when the project lookup throws NoSuchObjectException the project
        // counts as locked and the method returns false.
        boolean locked = true;
        ProjectPath projectPath = ProjectPath.fromMercury(projectPathString);
        try {
            ProjectKey projectKey = coreService.getProjectKey(projectPath,
                    sessionKey);
            ProjectDO currentProjectDO = coreService.getProjectData(projectKey,
                    sessionKey);
            locked = currentProjectDO.getLocked();
        } catch (NoSuchObjectException e) {
        }

        boolean isProjectMember = false;
        // The key is fetched again because the one above is scoped to the try block. The
        // membership check below needs its own copy.
        ProjectKey projectKey = coreService.getProjectKey(projectPath,
                sessionKey);
        try {
            // If the project or username is not found, the exception is swallowed and membership
            // stays false. Access can then come only from the super user flag or CREATE_PAGE.
            isProjectMember = coreService.isProjectMember(projectKey,
                    currentUser.getUsername(), sessionKey);
        } catch (NoSuchObjectException | InvalidUsernameException e) {
        }
        // Licensing is ignored here because the license was already checked at the top of the
        // method.
        boolean isReportAdmin = accessControlService
                .hasGeneralPermissionIgnoringLicense(projectPath,
                        PageAppFolderType.CATEGORY_CREATE.CREATE_PAGE,
                        sessionKey);
        // Locked outweighs every role. For example, a super user on a locked project gets false,
        // while a non-member with CREATE_PAGE on an unlocked project gets true.
        return (!locked && (isProjectMember || currentUser.getIsSuperUser() || isReportAdmin));
    }

}
