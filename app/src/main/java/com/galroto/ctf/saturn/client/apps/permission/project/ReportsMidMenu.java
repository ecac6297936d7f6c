/*
 * Decides whether the reports menu entry is shown for a project. Two things must both hold. First,
 * "reports" must be among the visible toolbar buttons worked out from the project's ProjectToolbar
 * preference. Second, the user must be a project member, a super user, or hold the page-create
 * permission ignoring the license.
 */
package com.galroto.ctf.saturn.client.apps.permission.project;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.configuration.service.ConfigurationHelperBean;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.saturn.client.apps.permission.GenericProjectMenuPermissionDisplayComponent;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.core.ProjectToolbarPreference;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.PageAppFolderType;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.ProjectType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Set;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

@Dependent
public class ReportsMidMenu extends GenericProjectMenuPermissionDisplayComponent {

    @Inject
    CoreService coreService;

    @Inject
    private ConfigurationHelperBean configurationHelperBean;

    /**
     * Instance of access control service, used to retrieve authorization
     * details.
     */
    @Inject
    AccessControlService accessControlService;

    public ReportsMidMenu() {
        super("reports");
    }

    @Override
    public Boolean get(UserSessionKey sessionKey, UserDO currentUser, String projectPathStr) {

        // A null user returns false early, because getUsername and getIsSuperUser are called on it
        // further down.
        if (currentUser == null) {
            return false;
        }
        // The toolbar lookups use the core service from ServiceUtil, while the membership check
        // below uses the injected coreService.
        CoreService coreServiceLocal = ServiceUtil.getCoreService();
        ProjectPath projectPath = ProjectPath.fromMercury(projectPathStr);
        // The preference is read from the project's root folder, so the folder key is resolved
        // from the path first.
        FolderKey projectRootFolderKey = coreServiceLocal.getFolderKey(projectPath.getRootFolderPath(),
                new UserSessionKey[] { sessionKey });

        ProjectToolbarPreference toolPref;
        // Any exception while reading the preference is swallowed and treated like a missing
        // preference.
        try {
            toolPref = (ProjectToolbarPreference) coreServiceLocal.getPreferenceValue(ProjectType.getType(), null,
                    projectRootFolderKey, "ProjectToolbar", new UserSessionKey[] { sessionKey });
        } catch (Exception e) {
            toolPref = null;
        }
        // When no preference is stored or it could not be read, a fresh ProjectToolbarPreference
        // is used, so getVisibleButtonTypeSet always receives a non-null preference.
        if (toolPref == null) {
            toolPref = new ProjectToolbarPreference();
        }
        Set<String> visibleButtonTypeList = AccessControl.getVisibleButtonTypeSet(sessionKey, projectPath, toolPref);
        boolean isReportsConfigured = visibleButtonTypeList.contains("reports");

        boolean isProjectMember = false;
        // The project key is looked up outside the try, so failures here are not caught and
        // propagate to the caller.
        ProjectKey projectKey = coreService.getProjectKey(projectPath, new UserSessionKey[] { sessionKey });
        // A missing project or unknown username leaves isProjectMember false instead of failing
        // the whole check.
        try {
            isProjectMember = coreService.isProjectMember(projectKey, currentUser.getUsername(),
                    new UserSessionKey[] { sessionKey });
        } catch (NoSuchObjectException e) {
            // the provided project did not exist
        } catch (InvalidUsernameException e) {
            // the provided username did not exist
        }

        boolean isPageAdmin = accessControlService.hasGeneralPermissionIgnoringLicense(projectPath,
                PageAppFolderType.CATEGORY_CREATE.CREATE_PAGE, new UserSessionKey[] { sessionKey });
        // For example, a non-member super user sees the menu when "reports" is visible, but nobody
        // sees it when "reports" is absent.
        return isReportsConfigured && (isProjectMember || currentUser.getIsSuperUser() || isPageAdmin);
    }
}
