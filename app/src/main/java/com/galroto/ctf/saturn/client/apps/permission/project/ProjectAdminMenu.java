package com.galroto.ctf.saturn.client.apps.permission.project;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.saturn.client.apps.permission.GenericProjectMenuPermissionDisplayComponent;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ApplicationType;
import com.jalvinex.sf.server.types.DiscussionAppFolderType;
import com.jalvinex.sf.server.types.DocumentFolderType;
import com.jalvinex.sf.server.types.EnvironmentType;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.ProjectType;
import com.jalvinex.sf.server.types.TaskAppFolderType;
import com.jalvinex.sf.server.types.TrackerType;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.WikiPageType;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

/**
 * This general menu allows only for users with Admin access rights to: -
 * project - tracker - document - task - wiki - discussion - environment -
 * application, or with delete rights on trackers.
 */
@Dependent
public class ProjectAdminMenu extends GenericProjectMenuPermissionDisplayComponent {

    /**
     * Instance of access control service, used to retrieve authorization
     * details.
     */
    @Inject
    AccessControlService accessControlService;

    /**
     * The key "projectAdmin" is passed to the base class; visibility is decided by the override of
     * get below.
     */
    public ProjectAdminMenu() {
        super("projectAdmin");
    }

    /**
     * Checks whether the user has any of the admin rights listed above on the
     * project, ignoring the license.
     */
    @Override
    public Boolean get(UserSessionKey sessionKey, UserDO currentUser, String projectPathStr) {
        // The path is parsed once and reused by every check below.
        ProjectPath projectPath = ProjectPath.fromMercury(projectPathStr);
        
        // The || chain stops at the first right granted, so later service calls are skipped. Only
        // the session key is checked; currentUser is never read. Tracker delete is the one
        // non-admin right that also shows the menu.
        return
                // Project Administration.
                accessControlService.hasGeneralPermissionIgnoringLicense(projectPath, ProjectType.CATEGORY_ADMIN.ADMIN,
                        new UserSessionKey[] { sessionKey }) ||
                // Tracker Administration.
                        accessControlService.hasGeneralPermissionIgnoringLicense(projectPath,
                                TrackerType.CATEGORY_ADMIN.ADMIN, new UserSessionKey[] { sessionKey }) ||
                // Document Administration.
                        accessControlService.hasGeneralPermissionIgnoringLicense(projectPath,
                                DocumentFolderType.CATEGORY_ADMIN.ADMIN, new UserSessionKey[] { sessionKey }) ||
                // Task Administration.
                        accessControlService.hasGeneralPermissionIgnoringLicense(projectPath,
                                TaskAppFolderType.CATEGORY_ADMIN.ADMIN, new UserSessionKey[] { sessionKey }) ||
                // Delete Admin for tracker
                        accessControlService.hasGeneralPermissionIgnoringLicense(projectPath,
                                TrackerType.CATEGORY_DELETE.DELETE, new UserSessionKey[] { sessionKey }) ||
                // Wiki Administration.
                        accessControlService.hasGeneralPermissionIgnoringLicense(projectPath,
                                WikiPageType.CATEGORY_ADMIN.ADMIN, new UserSessionKey[] { sessionKey }) ||
                // Discussion Administration.
                        accessControlService.hasGeneralPermissionIgnoringLicense(projectPath,
                                DiscussionAppFolderType.CATEGORY_ADMIN.ADMIN, new UserSessionKey[] { sessionKey }) ||
                // Environment Administration.
                        accessControlService.hasGeneralPermissionIgnoringLicense(projectPath,
                                EnvironmentType.CATEGORY_ADMIN.ADMIN, new UserSessionKey[] { sessionKey }) ||
                // Application Administration.
                        accessControlService.hasGeneralPermissionIgnoringLicense(projectPath,
                                ApplicationType.CATEGORY_ADMIN.ADMIN, new UserSessionKey[] { sessionKey });
    }
}
