/*
 * Decides whether the logged-in user may enter project administration for the current project, and
 * where to send them. License flags are published to the request first. Then an else-if chain of
 * permission checks stops at its first match: project ADMIN leads to the "editProject" forward,
 * and any other listed admin permission leads to "projectInfo". With no match, the menu flag is
 * set to "false" and an RBACPermissionDeniedException is thrown. Forwards are resolved relative to
 * the project path.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.common.server.types.LicenseType;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.types.ApplicationType;
import com.jalvinex.sf.server.types.DiscussionAppFolderType;
import com.jalvinex.sf.server.types.DocumentFolderType;
import com.jalvinex.sf.server.types.EnvironmentType;
import com.jalvinex.sf.server.types.Path;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.ProjectType;
import com.jalvinex.sf.server.types.TaskAppFolderType;
import com.jalvinex.sf.server.types.TrackerType;
import com.jalvinex.sf.server.types.WikiPageType;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ProjectAdminAction extends AbstractAction {

    @Override
    public ActionForward protectedExecute(ActionMapping mapping, ActionForm form,
                                          HttpServletRequest request, HttpServletResponse response) throws RBACPermissionDeniedException {
        // Checked before any license or permission attribute is written to the request.
        requireUserLoggedIn();

        boolean somePermission = false;
        boolean hasProjectAdminPermission = false;
        String forward = null;
        ProjectPath projectPath = getProjectPath();
        Path path = projectPath;

        Map<LicenseType, Boolean> licenseMap = getUserLicenseMap();
		// These flags feed both the view attributes and the ALM and DevOps gates in the permission
		// chain below.
		boolean isALMUser = licenseMap.get(LicenseType.ALM);
		boolean isScmUser = licenseMap.get(LicenseType.SCM);
		boolean isDevOpsUser = licenseMap.get(LicenseType.DEVOPS);
        boolean isTrackerUser = licenseMap.get(LicenseType.TRACKERS);
        boolean isCollaborationUser = licenseMap.get(LicenseType.COLLABORATION);

        request.setAttribute("almMode", isALMUser);
        request.setAttribute("scmMode", isScmUser);
	    request.setAttribute("devOpsMode", isDevOpsUser);
        request.setAttribute("trackerMode", isTrackerUser);
        request.setAttribute("collaborationMode", isCollaborationUser);

        // Only this branch sets hasProjectAdminPermission, so the order of the later branches
        // changes nothing but which check runs first; each of them only sets somePermission.
        if (AccessControl.hasGeneralPermissionIgnoringLicense(request, ProjectType.CATEGORY_ADMIN.ADMIN, projectPath)) {
            request.setAttribute("projectAdminPermission", "true");
            somePermission = true;
            hasProjectAdminPermission = true;
            forward = "editProject";
        } else if (AccessControl.hasGeneralPermissionIgnoringLicense(request, ProjectType.CATEGORY_ADMIN.MANAGE_MEMBERSHIP, projectPath)) {
            somePermission = true;
        } else if ((isALMUser) && (AccessControl.hasGeneralPermissionIgnoringLicense(request, TrackerType.CATEGORY_ADMIN.ADMIN, projectPath))
               || (AccessControl.hasGeneralPermissionIgnoringLicense(request, TrackerType.CATEGORY_DELETE.DELETE, projectPath)))
        {
            // Given the grouping of the condition, the ALM license gates only the tracker ADMIN
            // check; tracker DELETE permission qualifies on its own, whatever the licenses.
            somePermission = true;
        } else if (AccessControl.hasGeneralPermissionIgnoringLicense(request, WikiPageType.CATEGORY_ADMIN.ADMIN, projectPath)) {
            somePermission = true;
        } else if (AccessControl.hasGeneralPermissionIgnoringLicense(request, DiscussionAppFolderType.CATEGORY_ADMIN.ADMIN, projectPath)) {
            somePermission = true;
        } else if (AccessControl.hasGeneralPermissionIgnoringLicense(request, DocumentFolderType.CATEGORY_ADMIN.ADMIN, projectPath)) {
            somePermission = true;
        } else if (isALMUser && AccessControl.hasGeneralPermissionIgnoringLicense(request, TaskAppFolderType.CATEGORY_ADMIN.ADMIN, projectPath))
        {
            // Task folder admin counts only for users holding the ALM license.
            somePermission = true;
        } else if (isDevOpsUser &&
                (AccessControl.hasGeneralPermissionIgnoringLicense(request, EnvironmentType.CATEGORY_ADMIN.ADMIN, projectPath) ||
                        AccessControl.hasGeneralPermissionIgnoringLicense(request, ApplicationType.CATEGORY_ADMIN.ADMIN, projectPath)))
        {
            // DevOps users qualify with either environment admin or application admin on this
            // project.
            somePermission = true;
        }
        // This is used by the JSP page to determine if the "Project Admin" menubar should be shown
        request.setAttribute("showProjectAdminMenu", String.valueOf(somePermission));

        // The menu flag is written before this check, so a denied request still carries "false".
        // Example: a user with only wiki admin gets "true" and the projectInfo forward; a user
        // with none of the listed permissions gets "false" and the exception.
        if (!somePermission) {
            throw new RBACPermissionDeniedException();
        }
        if (!hasProjectAdminPermission)
         {
             // Everyone except full project admins lands on the project info page.
             forward="projectInfo";
        }
        return findForward(mapping, path, forward);
    }

}
