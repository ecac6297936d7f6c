/*
 * Answers whether a named project toolbar button is visible for the session in the project given
 * as the string input. get resolves the project's root folder, loads its toolbar preference and
 * asks AccessControl for the set of visible button types, then checks for the button name fixed at
 * construction. canViewMenuOption separately decides anonymous access from the project's access
 * level, using the injected core service.
 */
package com.galroto.ctf.saturn.client.apps.permission;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.core.service.CoreService;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.common.access.rbac.RBACConstants;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.core.ProjectDO;
import com.jalvinex.sf.server.services.core.ProjectToolbarPreference;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.ProjectType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Set;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

@Dependent
public class GenericProjectMenuPermissionDisplayComponent implements DisplayComponent<Boolean, String> {

    private String mButtonName;

    @Inject
    CoreService coreService;

    public GenericProjectMenuPermissionDisplayComponent(String buttonName) {
        mButtonName = buttonName;
    }

    public Class<String> getInputType() {
        return String.class;
    }

    public Boolean get(UserSessionKey sessionKey, UserDO currentUser, String projectPathStr) {
        // get uses the core service obtained from ServiceUtil rather than the injected field.
        CoreService coreService = ServiceUtil.getCoreService();

        ProjectPath projectPath = ProjectPath.fromMercury(projectPathStr);

        // See if the menu option is visible to this user.
        FolderKey projectRootFolderKey =  coreService.getFolderKey(projectPath.getRootFolderPath(), new UserSessionKey[] { sessionKey });
        ProjectToolbarPreference toolPref;

        try {
            // Any failure loading the preference, including a value of the wrong type in the cast,
            // is treated the same as a missing preference.
            toolPref = (ProjectToolbarPreference)coreService.getPreferenceValue(ProjectType.getType(), null, projectRootFolderKey, "ProjectToolbar", new UserSessionKey[] { sessionKey });
        } catch (Exception e) {
            toolPref = null;
        }

        if (toolPref == null) {
            // A default preference still lets AccessControl compute the visible buttons when the
            // project has none stored.
            toolPref = new ProjectToolbarPreference();
        }

        Set<String> visibleButtonTypeList = AccessControl.getVisibleButtonTypeSet(sessionKey, projectPath, toolPref);

        // Comparison is by exact string, so mButtonName must match a visible button type exactly.
        return visibleButtonTypeList.contains(mButtonName);
    }

    public String getmButtonName() {
        return mButtonName;
    }

    public void setmButtonName(String buttonName) {
        mButtonName = buttonName;
    }

    /**
     * For a null user, returns true only if the project's access level equals
     * DEFAULT_USER_CLASS_ALL, and false if the project is not found; any logged-in user gets true.
     */
    protected boolean canViewMenuOption(UserDO currentUser, ProjectPath projectPath, UserSessionKey sessionKey) {
        // If the user is not logged in, they only get access to projects
        // which are available to all users.
        if (currentUser == null) {
            ProjectKey projectKey = coreService.getProjectKey(projectPath, new UserSessionKey[] { sessionKey });

            try {

                ProjectDO projectData = coreService.getProjectData(projectKey, new UserSessionKey[] { sessionKey });

                // We return false if a project is not available to ALL users.
                if (projectData.getAccessLevel() == RBACConstants.DEFAULT_USER_CLASS_ALL.intValue()) {
                    return true;
                }

                return false;

            } catch (NoSuchObjectException e) {
                return false;
            }

        }

        // Logged in users can view the menu option.
        return true;

    }

}
