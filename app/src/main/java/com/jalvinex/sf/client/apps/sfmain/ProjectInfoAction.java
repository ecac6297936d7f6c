/*
 * Builds the project information page for a user who can view the project. After the VIEW check,
 * it loads the project record and records its template id when one is present. It then publishes
 * license modes and several view permissions, and carries forward the showProjectAdminMenu flag
 * before forwarding to "projectSettings". Permission checks go partly through AccessControl with
 * the request, and partly through AccessControlService with the session key.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.server.types.LicenseType;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.common.util.RequestUtils;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.core.ProjectDO;
import com.jalvinex.sf.server.types.ApplicationType;
import com.jalvinex.sf.server.types.EnvironmentType;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.ProjectType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ProjectInfoAction extends AbstractAction {

    @Override
    public ActionForward protectedExecute(ActionMapping mapping, ActionForm form,
                                          HttpServletRequest request, HttpServletResponse response)
            throws RBACPermissionDeniedException, NoSuchObjectException {
        AccessControlService accessControlService = getAccessControlService();
        ProjectPath projectPath = getProjectPath();

        // if the user has the view project permission then they can view this info page
        if (!AccessControl.hasPermission(request, ProjectType.CATEGORY_VIEW.VIEW, projectPath)) {
            // Thrown before the project is loaded, so a denied user gets no attributes from this
            // action.
            throw new RBACPermissionDeniedException();
        }

        UserSessionKey sessionKey = getSessionKey();
        ProjectDO projectDO = getCoreService().getProjectData(getProjectKey(), new UserSessionKey[]{sessionKey});
        request.setAttribute("projectDO", projectDO);
        // The template is recorded only when the project has a non-empty template id.
        if (!StringUtil.isEmpty(projectDO.getTemplateId())) {
            RequestUtils.setProjectTemplate(projectDO.getTemplateId());
        }

        // Unlike the admin action, VC is read here and COLLABORATION is not.
        Map<LicenseType, Boolean> licenseMap = getUserLicenseMap();
        boolean isScmMode = licenseMap.get(LicenseType.SCM);
        boolean isAlmMode = licenseMap.get(LicenseType.ALM);
        boolean isVcMode = licenseMap.get(LicenseType.VC);
        boolean isDevOpsMode = licenseMap.get(LicenseType.DEVOPS);
        boolean isTrackerMode = licenseMap.get(LicenseType.TRACKERS);

        request.setAttribute("almMode", isAlmMode);
        request.setAttribute("scmMode", isScmMode);
        request.setAttribute("vcMode", isVcMode);
        request.setAttribute("trackerMode", isTrackerMode);
        request.setAttribute("devOpsMode", isDevOpsMode);
        request.setAttribute("selectedLink", "projectInfo");
        // Both release-management view flags are asked of the service directly, each call building
        // its own session key array.
        request.setAttribute("environmentViewPermission",
                accessControlService.hasGeneralPermissionIgnoringLicense(projectPath,
                        EnvironmentType.CATEGORY_VIEW.VIEW, new UserSessionKey[]{getSessionKey()}));
        request.setAttribute("applicationViewPermission",
                accessControlService.hasGeneralPermissionIgnoringLicense(projectPath,
                        ApplicationType.CATEGORY_VIEW.VIEW, new UserSessionKey[]{getSessionKey()}));
        // On this page only project INFO VIEW decides member list visibility; project VIEW is
        // already guaranteed by the check at the top.
        request.setAttribute("canViewMemberList", AccessControl.hasPermission(request, ProjectType.CATEGORY_INFO.VIEW, projectPath));

        // maintain the show Project Admin setting
        String showProjectAdminMenu = request.getParameter("showProjectAdminMenu");
        // Lookup order is the request parameter, then the request attribute, then "false".
        // Example: parameter "true" with no attribute gives "true".
        if (showProjectAdminMenu == null) {
            showProjectAdminMenu = (String) request.getAttribute("showProjectAdminMenu");
        }
        if (showProjectAdminMenu == null) {
            showProjectAdminMenu = "false";
        }
        // An attribute already present wins and is left as is, so a parameter cannot override it:
        // attribute "false" plus parameter "true" stays "false".
        if (request.getAttribute("showProjectAdminMenu") == null) {
            request.setAttribute("showProjectAdminMenu", showProjectAdminMenu);
        }
        return findForward(mapping, "projectSettings");
    }
}
