/*
 * Runs the project settings page: a plain request loads the project, fills the form and request
 * attributes, and forwards to "edit", while a submitted request applies lock or unlock, title,
 * description, version and home-page choices and saves the project. Permission checks run first
 * and differ by whether the request is a submit and whether that submit is an unlock. The project
 * record is loaded once and shared by the display setup, setupPage and the save path, so
 * attributes set before the submit branch are still present when a failed save re-displays the
 * input page. After an unlock is saved, enableOrchestrateComponent links the "EventQ" pluggable
 * component if needed. On the non-submit path, an "action" parameter of removeParent detaches the
 * project from its parent.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.cache.UserDisplayPermissionCache;
import com.galroto.ctf.categorization.service.CategorizationService;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.common.server.types.LicenseType;
import com.galroto.ctf.pluggable.service.PluggableService;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.common.util.RequestUtils;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.common.InvalidProjectIdException;
import com.jalvinex.sf.common.ParentRoleUsedInChildProjectsException;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.core.ProjectDO;
import com.jalvinex.sf.server.services.integration.ExternalSystemInvalidException;
import com.jalvinex.sf.server.services.pluggable.IntegratedAppDisabledException;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.ProjectType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

/**
 * Action bean responsible for editing projects.
 *
 */
public class EditProjectAction extends AbstractAction {
    /**
     * Written to only by enableOrchestrateComponent, when enabling the pluggable component fails.
     */
    private static final Logger smLogger = Logger.getLogger(EditProjectAction.class);

    /**
     * Compared against the "action" request parameter; calling equals on this constant means a
     * missing parameter simply gives false instead of failing.
     */
    public static final Object REMOVE = "removeParent";

    /**
     * Submit value of the lock button; any submit value other than this or UNLOCK is handled as an
     * ordinary settings save that leaves the lock state as stored.
     */
    public static final String LOCK = "lock";

    public static final String UNLOCK = "unlock";

    /**
     * Processes the action.
     *
     * @param actionMapping      The action mapping.
     * @param actionForm         The submitted form.
     * @param httpServletRequest The request.
     * @param httpServletResponse The response.
     * @return The forward to be processed next.
     * @throws NoSuchObjectException - if the object is missing or deleted.
     * @throws VersionMismatchException
     * @throws RBACPermissionDeniedException
     * @throws ExternalSystemInvalidException
     * @throws ParentRoleUsedInChildProjectsException
     * @throws InvalidProjectIdException
     */
    @Override
    public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm,
                                          HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse)
            throws NoSuchObjectException, VersionMismatchException, RBACPermissionDeniedException,
            ExternalSystemInvalidException, ParentRoleUsedInChildProjectsException, InvalidProjectIdException {
        requireUserLoggedIn();
        UserSessionKey sessionKey = getSessionKey();

        String sfsubmit = getSubmittedValue();
        // Three permission cases: an unlock submit needs the license-ignoring admin check on this
        // project path plus a valid license for the session; any other submit needs
        // hasGeneralPermission, which is given no project path; a non-submit view needs only the
        // license-ignoring check on the path.
        if (isSubmitted()) {
            if (sfsubmit != null && sfsubmit.equals(UNLOCK)) {
                if (!AccessControl.hasGeneralPermissionIgnoringLicense(httpServletRequest,
                    ProjectType.CATEGORY_ADMIN.ADMIN, getProjectPath()) || !AccessControl.isLicenseValid(sessionKey)) {
                    throw new RBACPermissionDeniedException();
                }
            } else if (!AccessControl.hasGeneralPermission(httpServletRequest, 
                                                           ProjectType.CATEGORY_ADMIN.ADMIN)) {
                throw new RBACPermissionDeniedException();
            }
        } else if (!AccessControl.hasGeneralPermissionIgnoringLicense(httpServletRequest, 
                                                                      ProjectType.CATEGORY_ADMIN.ADMIN, getProjectPath())) {
            throw new RBACPermissionDeniedException();
        }
        ConfigurationDO sfConfig = SfConfiguration.getConfiguration();

        EditProjectForm form = (EditProjectForm) actionForm;

        ProjectDO projectDO = getCoreService().getProjectData(getProjectKey(), true, true, new UserSessionKey[]{sessionKey});
        ProjectPath projectPath = projectDO.getPath();
        ProjectDO parentProjectDO = null;
        ProjectPath parentProjectPath = null;
        httpServletRequest.setAttribute("projectDO", projectDO);
        // Exactly one of the two button attributes is set, chosen by the stored lock state, so the
        // page offers only the opposite action.
        if (projectDO.getLocked()) {
            httpServletRequest.setAttribute("showUnLockButtonbutton", "true");
        } else {
            httpServletRequest.setAttribute("showLockButtonbutton", "true");
        }

        // The inverse of the remote-publishing switch; the save path below applies the home-page
        // choice under the same switch.
        httpServletRequest.setAttribute("showProjectHomePageOptions", (sfConfig.getDisableRemotePublishing() ? Boolean.FALSE : Boolean.TRUE));

        if (!StringUtil.isEmpty(projectDO.getTemplateId())) {
            RequestUtils.setProjectTemplate(projectDO.getTemplateId());
        }
        // The parent record loaded here is reused by the remove-parent flow and its title message;
        // with no parent it stays null, which blocks that flow.
        if (projectDO.getParentProjectId() != null) {
            parentProjectDO = getCoreService().getProjectData(projectDO.getParentProjectId(), new UserSessionKey[]{sessionKey});
            parentProjectPath = parentProjectDO.getPath();

            // Only get the parentProjectTitle when its not the root projects branch
            if (!ProjectPath.PROJECTS_BRANCH.equals(parentProjectDO.getPath())) {
                httpServletRequest.setAttribute("parentProjectTitle", parentProjectDO.getTitle());
            }
        }

        UserDO userdata = this.getUserData();
        boolean isSuperUser = false;
        if (userdata != null) {
            isSuperUser = userdata.getIsSuperUser();
        }
        boolean isProjectAdmin = isProjectAdmin(projectDO);
        // Super users may always rename; other users only while the restrict-edit-name setting is
        // off.
        boolean allowEditProjectName = isSuperUser || !sfConfig.getRestrictEditProjectName();

        CategorizationService catApi = ServiceUtil.getCategorizationService();
        boolean isCategorizationEnabled = catApi.isCategorizationEnabled(new UserSessionKey[] { sessionKey });
        
        String selectedTab = "generalSettings";
        String getSelected = null;
        Map parameterMap = httpServletRequest.getParameterMap();
        // The selectedTab parameter takes precedence over _submitterURL; any value containing
        // "categorization" picks that tab, e.g. a submitter URL ending in "/categorization/edit"
        // selects "categorization", and everything else, including no parameter, selects
        // "generalSettings".
        if (parameterMap.containsKey("selectedTab")) {
        		getSelected = httpServletRequest.getParameter("selectedTab");
        }
        else if (parameterMap.containsKey("_submitterURL")) {
        		getSelected = httpServletRequest.getParameter("_submitterURL");
        }
        if (getSelected != null && getSelected.contains("categorization")) {
        		selectedTab = "categorization";
        }
        else {
        		selectedTab = "generalSettings";
        }
        httpServletRequest.setAttribute("selectedTab", selectedTab);
        //Licensing Info
        Map<LicenseType, Boolean> licenseMap = getUserLicenseMap();

        // The map values are unboxed into primitives and exposed to the page as one attribute per
        // license type.
        boolean isAlmMode = licenseMap.get(LicenseType.ALM);
        boolean isScmMode = licenseMap.get(LicenseType.SCM);
        boolean isDevOpsMode = licenseMap.get(LicenseType.DEVOPS);
        boolean isCollaborationMode = licenseMap.get(LicenseType.COLLABORATION);
        boolean isTrackerMode = licenseMap.get(LicenseType.TRACKERS);

        httpServletRequest.setAttribute("almMode", isAlmMode);
        httpServletRequest.setAttribute("scmMode", isScmMode);
        httpServletRequest.setAttribute("devOpsMode", isDevOpsMode);
        httpServletRequest.setAttribute("collaborationMode", isCollaborationMode);
        httpServletRequest.setAttribute("trackerMode", isTrackerMode);
        if (isSubmitted()) {
            boolean unlocked = false;

            ActionErrors errors = new ActionErrors();

            // Lock sets the flag; unlock clears it and records that the post-save component step
            // is needed; other submit values leave the flag untouched.
            if (sfsubmit.equals(LOCK)) {
                projectDO.setLocked(true);
            } else if (sfsubmit.equals(UNLOCK)) {
                projectDO.setLocked(false);
                unlocked = true;
            }

            // Runs on every submit, before validation, so the display permission cache is dropped
            // even when the save below is abandoned.
            UserDisplayPermissionCache.clear();

            // An empty title records an error but is still placed on the record; the record is not
            // saved because of the early return below.
            if (allowEditProjectName) {
                String title = form.getTitle();
                if (StringUtil.isEmpty(title)) {
                    errors.add("title", new ActionMessage("error.projectNameRequired"));
                }
                projectDO.setTitle(title);
            }
            projectDO.setDescription(form.getDescription());
            projectDO.setVersion(form.getVersion());

            // Home-page fields change only while remote publishing is enabled: "index" maps to
            // "remote-publishing" and also copies the preserve-head flag, while any other value,
            // null included, maps to "project-page" and leaves that flag as stored.
            if (! sfConfig.getDisableRemotePublishing()) {
                if ("index".equals(form.getProjectHomePage())) {
                    projectDO.setHomePage("remote-publishing");
                    projectDO.setPreserveHtmlHead(form.getPreserveHtmlHead());
                } else {
                    projectDO.setHomePage("project-page");
                }
            }

            // On validation errors nothing is persisted, including a lock change made above;
            // setupPage rebuilds the button attributes before returning to the input page.
            if (!errors.isEmpty()) {
                saveErrors(httpServletRequest, errors);
                setupPage(form, sessionKey, projectDO, isSuperUser, isProjectAdmin, sfConfig, httpServletRequest, allowEditProjectName, isCategorizationEnabled);
                return findInputForward(actionMapping);
            }

            getCoreService().setProjectData(projectDO, new UserSessionKey[]{sessionKey});

            // After an unlock the success message comes from enableOrchestrateComponent, which may
            // replace it with a warning.
            if (unlocked) {
                enableOrchestrateComponent(projectDO, httpServletRequest, sessionKey);
            } else {
                SessionMessages.addSessionMessage(httpServletRequest, "edit_project.message.success");
            }
            clearSubmitted();
            return findForward(actionMapping, "success");
        }

        // Maps the stored home page back to the form values read by the save path:
        // "remote-publishing" gives "index" and anything else gives "page", which a later save
        // turns into "project-page".
        if ("remote-publishing".equals(projectDO.getHomePage())) {
            form.setProjectHomePage("index");
        } else {
            form.setProjectHomePage("page");
        }
        form.setPreserveHtmlHead(projectDO.getPreserveHtmlHead());
        setupPage(form, sessionKey, projectDO, isSuperUser, isProjectAdmin, sfConfig, httpServletRequest, allowEditProjectName, isCategorizationEnabled);

        setupRemotePublishingInfo(httpServletRequest);
        String projectId = getProjectKey().getGuid();
        String action = httpServletRequest.getParameter("action");
        // Requires edit permission on both the project and its current parent. If no key comes
        // back for the projects branch, the user is sent to "selectParent" with the project id
        // instead of having the parent removed.
        if (REMOVE.equals(action) && parentProjectDO != null) {
            requireProjectAdminEditPermission(projectPath);
            requireProjectAdminEditPermission(parentProjectPath);
            ProjectKey newParentProjectKey = getCoreService().getProjectKey(ProjectPath.PROJECTS_BRANCH,
                    new UserSessionKey[]{sessionKey});
            if (newParentProjectKey == null) {
                httpServletRequest.setAttribute("project_id", projectId);
                return findForward(actionMapping, "selectParent");
            }
            getCoreService().removeProjectParents(projectId, new UserSessionKey[]{sessionKey});
            SessionMessages.addSessionMessage(httpServletRequest,
                    "sfmain",
                    "parent.project.remove.message.success",
                    new Object[]{
                            parentProjectDO.getTitle()
                    });
            clearSubmitted();
            // The title was set earlier for display; it is dropped because the project no longer
            // has that parent.
            httpServletRequest.removeAttribute("parentProjectTitle");
            return findForward(actionMapping, "success");
        } else {
            return actionMapping.findForward("edit");
        }
    }

    /**
     * Builds the public index link from the root URL and the project name of getProjectPath():
     * root URL R and project name "alpha" give R + "/" + PROJECTS_BRANCH + "/alpha/index.html".
     */
    private void setupRemotePublishingInfo(HttpServletRequest request)
            throws RBACPermissionDeniedException, ExternalSystemInvalidException {
        ProjectPath projectPath = getProjectPath();

        String rootUrl = SfConfiguration.getConfiguration().getRootUrl();
        String indexPageLink = new StringBuilder().append(rootUrl).append("/")
                .append(ProjectPath.PROJECTS_BRANCH).append("/").append(projectPath.getProjectName()).append("/")
                .append("index.html")
                .toString();

        request.setAttribute("indexPageLink", indexPageLink);
    }

    /**
     * Sets only request attributes for the page and is called both on the first display and on a
     * failed save. The add-parent button appears for project admins of a project with no parent,
     * and edit-parent appears for admins of a project that has one. The categorization attribute
     * is set only when the feature is on, so the page sees it as absent otherwise.
     */
    private void setupPage(EditProjectForm form, UserSessionKey sessionKey, ProjectDO projectDO,
                           boolean superUser, boolean isProjectAdmin, ConfigurationDO sfConfig,
                           HttpServletRequest request, boolean allowEditProjectName,
                           boolean categorizationEnabled) {
        if (isProjectAdmin) {
            if (projectDO.getParentProjectId() == null) {
                request.setAttribute("showAddParentButton", Boolean.TRUE);
            } else if (isProjectAdmin && projectDO.getParentProjectId() != null) {
                request.setAttribute("showEditParentButton", Boolean.TRUE);
            }
        }
        // Runs after the admin checks so that, for this one path, FALSE overrides either button
        // set above.
        if (ProjectPath.LOOK_PROJECT_PATH.equals(projectDO.getPath())) {
            request.setAttribute("showEditParentButton", Boolean.FALSE);
            request.setAttribute("showAddParentButton", Boolean.FALSE);
        }
        // Super users always get the template button; others get it only when neither hosted mode
        // nor the restrict-template setting is on, e.g. a non-super user in hosted mode never sees
        // it.
        if (superUser || !(sfConfig.getIsHostedMode() || sfConfig.getRestrictCreateProjectTemplate())) {
            request.setAttribute("showCreateProjectTemplateButton", Boolean.TRUE);
        }
        if (allowEditProjectName) {
            request.setAttribute("allowEditProjectName", Boolean.TRUE);
        }
        request.setAttribute("selectedLink", "projectSettings");
        if (categorizationEnabled) {
            request.setAttribute("isCategorizationEnabled", categorizationEnabled);
        }
    }

    /**
     * Finding an existing "EventQ" link means nothing needs enabling; a NoSuchObjectException from
     * that lookup triggers enabling. Each handled outcome adds exactly one session message:
     * success when already linked, when enabled, or when enabling reports a missing object;
     * otherwise one of two warnings, for a disabled app or a system failure.
     */
    private void enableOrchestrateComponent(ProjectDO projectDO, HttpServletRequest request, UserSessionKey sessionKey)
            throws RBACPermissionDeniedException {
        PluggableService pluggableComponent = ServiceUtil.getPluggableService();
        try {
            pluggableComponent.getLinkIdByPlugName(projectDO.getId().getGuid(),
                    "EventQ", new UserSessionKey[]{sessionKey});
            SessionMessages.addSessionMessage(request, "edit_project.message.success");
        } catch (NoSuchObjectException ne) {
            try {
                pluggableComponent.enablePluggableComponent(projectDO.key(),
                        "EventQ", new UserSessionKey[]{sessionKey});
                SessionMessages.addSessionMessage(request, "edit_project.message.success");
            } catch (IntegratedAppDisabledException e) {
                smLogger.error(e.getMessage(), e);
                SessionMessages.addSessionMessage(request, "edit_project.orchestrate_app.disabled.warning");
            } catch (NoSuchObjectException e) {
                smLogger.warn(e.getMessage(), e);
                SessionMessages.addSessionMessage(request, "edit_project.message.success");
            } catch (SfSystemException e) {
                smLogger.error(e.getMessage(), e);
                SessionMessages.addSessionMessage(request, "edit_project.orchestrate_app.down.warning");
            }
        }
    }
}
