package com.galroto.ctf.saturn.client.apps.permission.project;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.saturn.client.apps.permission.DisplayComponent;
import com.jalvinex.sf.common.access.rbac.RBACConstants;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.ProjectType;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

/**
 * Filter on displaying the project toolbar: it is only shown when the user is
 * allowed to view the project.
 */
@Dependent
public class ViewProjectToolbar implements DisplayComponent<Boolean, String> {

    @Inject
    CoreService coreService;

    /**
     * Instance of access control service, used to retrieve authorization
     * details.
     */
    @Inject
    AccessControlService accessControlService;

    @Override
    public Class<String> getInputType() {
        return String.class;
    }
    
    /**
     * Does the project toolbar need to be displayed
     * 
     * @param projectPathString
     *            the project to examine
     * @return true if the user can view the project or the project is open to
     *         all users
     */
    @Override
    public Boolean get(UserSessionKey sessionKey, UserDO currentUser, String projectPathString) {

        // A null project path means there is no project, so the toolbar stays hidden.
        boolean hasPermission = false;
        if (projectPathString != null) {
            ProjectPath projectPath = ProjectPath.fromMercury(projectPathString);
            // The project key is looked up even when the permission check alone would grant
            // access.
            ProjectKey projectKey = coreService.getProjectKey(projectPath, new UserSessionKey[] { sessionKey });
            try {
                // This uses hasGeneralPermission, not the license-ignoring variant the menus use.
                // Project data is fetched only when the user lacks view permission. An access
                // level equal to DEFAULT_USER_CLASS_ALL opens the project to everyone.
                if (accessControlService.hasGeneralPermission(projectPath, ProjectType.CATEGORY_VIEW.VIEW,
                        new UserSessionKey[] {sessionKey})
                        || coreService.getProjectData(projectKey, new UserSessionKey[] { sessionKey }).getAccessLevel() ==
                                RBACConstants.DEFAULT_USER_CLASS_ALL.intValue()) {
                    hasPermission = true;
                }
            } catch (NoSuchObjectException e) {
                // A project that does not exist hides the toolbar.
                hasPermission = false;
            }
        }
        
        return hasPermission;
    }
}
