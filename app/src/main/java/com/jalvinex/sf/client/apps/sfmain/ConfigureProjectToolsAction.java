/*
 * Struts action behind the project toolbar page, which reads and writes the "ProjectToolbar"
 * preference stored on the project's root folder. Every request needs a logged-in user with
 * project admin permission, checked while ignoring the license. A submission must also pass
 * checkPermission. On submit, the nine tool flags from ConfigureProjectToolsForm are copied into
 * the preference, the preference is saved, and the visible-button caches are flushed. Otherwise
 * the requested tab decides whether the form is filled from the stored preference.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.cache.UserDisplayPermissionCache;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.server.types.LicenseType;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.core.ProjectToolbarPreference;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.ProjectGroupType;
import com.jalvinex.sf.server.types.ProjectType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Action for configuring tool selection for the project.
 */
public class ConfigureProjectToolsAction extends AbstractAction {

    /**
     * In this class, any nonblank tab other than LINKED_APPLICATION_TAB loads the toolbar
     * settings, so PROJECT_TOOLS_TAB is not compared here; PLUGGABLE_APPLICATION_TAB is the
     * default when no tab is given.
     */
    public static final String PROJECT_TOOLS_TAB            = "projectToolbar";
    public static final String LINKED_APPLICATION_TAB       = "linkedApplications";
    public static final String PLUGGABLE_APPLICATION_TAB    = "pluggableApp";

    @Override
    public ActionForward protectedExecute(ActionMapping mapping, ActionForm actionForm,
            HttpServletRequest request, HttpServletResponse response)
            throws RBACPermissionDeniedException {
        requireUserLoggedIn();

        request.setAttribute("selectedLink", "projectToolbar");

        // The preference lives on the root folder of the current project path, so the key is
        // resolved once and reused by both the read and the save.
        FolderKey rootFolderKey = getCoreService().getFolderKey(getProjectPath().getRootFolderPath(),
                new UserSessionKey[] {getSessionKey()});

        String selectedTab = getSelectedTab();

        // get the ProjectToolbarForm
        ConfigureProjectToolsForm projectToolbarForm = (ConfigureProjectToolsForm) actionForm;

        // check if the user has admin permission
        if (!AccessControl.hasGeneralPermissionIgnoringLicense(request, ProjectType.CATEGORY_ADMIN.ADMIN,
                getProjectPath())) {
            // A caller without project admin permission is refused before the form is read or
            // anything is saved.
            throw new RBACPermissionDeniedException();
        }

        Map<LicenseType, Boolean> licenseMap = getUserLicenseMap();
        // Only the ALM flag is exposed here, as a Boolean that is null if the map has no ALM
        // entry.
        request.setAttribute("almMode", licenseMap.get(LicenseType.ALM));

        if (isSubmitted()) {
            try {
                // This runs before the preference is read, so a refused submit changes nothing.
                checkPermission(request);

                // do everything related to Project Toolbar Management
                ProjectToolbarPreference projectToolbarPreference = (ProjectToolbarPreference) getCoreService()
                        .getPreferenceValue(ProjectType.getType(), null, rootFolderKey, "ProjectToolbar",
                                new UserSessionKey[]{getSessionKey()});

                // The stored preference object is fetched and these nine keys are set on it, and
                // that same object is what gets saved; the key names must match those read in the
                // display branch.
                projectToolbarPreference.set("trackers", projectToolbarForm.isTrackers());
                projectToolbarPreference.set("documents", projectToolbarForm.isDocuments());
                projectToolbarPreference.set("tasks", projectToolbarForm.isTasks());
                projectToolbarPreference.set("SCM", projectToolbarForm.isSCM());
                projectToolbarPreference.set("discussions", projectToolbarForm.isDiscussions());
                projectToolbarPreference.set("reports", projectToolbarForm.isReports());
                projectToolbarPreference.set("FRS", projectToolbarForm.isFRS());
                projectToolbarPreference.set("wiki", projectToolbarForm.isWiki());
                projectToolbarPreference.set("buildAndTest", projectToolbarForm.isBuildAndTest());

                getCoreService().setPreference(ProjectType.getType(), null, rootFolderKey,
                        "ProjectToolbar", projectToolbarPreference, new UserSessionKey[]{
                        getSessionKey()});
                // Both caches are cleared only after the new preference is saved, so lookups made
                // afterwards are rebuilt from the saved value.
                getAccessControlService().flushVisibleProjectButtonsCache(getProjectKey(),
                        new UserSessionKey[]{getSessionKey()});
                UserDisplayPermissionCache.clear();
            } catch (InvalidUsernameException e) {
                // InvalidUsernameException from the preference calls is checked, so it is rethrown
                // unchecked and aborts the request.
                throw new SfSystemException(e);
            }
        } else {
            // With no tab selected, the pluggable application tab opens without loading the
            // toolbar preference; the linked applications tab also skips loading it.
            if (StringUtil.isEmpty(selectedTab)) {
                request.setAttribute("projectToolbarSelectedTab", PLUGGABLE_APPLICATION_TAB);
            } else if (LINKED_APPLICATION_TAB.equals(selectedTab)) {
                request.setAttribute("projectToolbarSelectedTab", LINKED_APPLICATION_TAB);
            } else {
                ProjectToolbarPreference projectToolbarPreference = null;
                try {
                    projectToolbarPreference = (ProjectToolbarPreference) getCoreService().
                            getPreferenceValue(ProjectType.getType(),
                                    null, rootFolderKey, "ProjectToolbar", new UserSessionKey[]{getSessionKey()});
                } catch (InvalidUsernameException e) {
                    throw new SfSystemException(e);
                }

                // Each stored value is cast to Boolean and passed to the matching form setter, so
                // the toolbar tab shows the saved state of each tool.
                projectToolbarForm.setTrackers((Boolean) (projectToolbarPreference.get("trackers")));
                projectToolbarForm.setDocuments((Boolean) (projectToolbarPreference.get("documents")));
                projectToolbarForm.setTasks((Boolean) (projectToolbarPreference.get("tasks")));
                projectToolbarForm.setSCM((Boolean) (projectToolbarPreference.get("SCM")));
                projectToolbarForm.setDiscussions((Boolean) (projectToolbarPreference.get("discussions")));
                projectToolbarForm.setReports((Boolean) (projectToolbarPreference.get("reports")));
                projectToolbarForm.setFRS((Boolean) (projectToolbarPreference.get("FRS")));
                projectToolbarForm.setWiki((Boolean) (projectToolbarPreference.get("wiki")));
                projectToolbarForm.setBuildAndTest((Boolean) (projectToolbarPreference.get("buildAndTest")));


            }
        }

        // Both the submit path and the display paths end on the same forward.
        return findForward(mapping, "projectToolbar");
    }

    /**
     * Submit-time permission check: a request for a project group needs the group ADMIN
     * permission, and any other request needs the project MANAGE_MEMBERSHIP permission.
     */
    private void checkPermission(HttpServletRequest request) throws RBACPermissionDeniedException {
        if (RequestUtil.isProjectGroup(request)) {
            checkGeneralPermission(getProjectPath(), ProjectGroupType.CATEGORY_ADMIN.ADMIN);
        } else {
            checkGeneralPermission(getProjectPath(), ProjectType.CATEGORY_ADMIN.MANAGE_MEMBERSHIP);
        }
    }
}
