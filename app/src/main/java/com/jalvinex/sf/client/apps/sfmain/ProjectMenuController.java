/*
 * Fills request attributes for the project menu tile: the URL base, the GUID of the linked
 * application being viewed, and the linked applications of the project as seen through the current
 * user's session. When the request has no project path, nothing is set. The linked application
 * list is skipped for projects under the templates branch.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.linkedapplication.service.LinkedApplicationService;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.linkedapplication.LinkedApplicationList;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.tiles.ComponentContext;
import org.apache.struts.tiles.Controller;

/**
 * Tiles controller that prepares the data shown in the project menu.
 */
public class ProjectMenuController implements Controller {

    /**
     * Request attribute name under which the LinkedApplicationList is stored for the menu.
     */
    public static final String LINKEDAPPLICATIONS = "linkedApplications";
    public static final String OMIT_BAR = "omitProjectButtonBar";

    public void perform(ComponentContext componentContext, HttpServletRequest request,
            HttpServletResponse httpServletResponse, ServletContext servletContext)
            throws ServletException {

        LinkedApplicationService linkedApplications = ServiceUtil.getLinkedApplicationService();
        ProjectPath projectPath = RequestUtil.getProjectPath(request);
        if (projectPath != null) {
            String urlBase = RequestUtil.getUrlBase(request);
            request.setAttribute("urlBase", urlBase);
            // Remember the linked application currently being viewed
            if ("linkedapplication".equals(RequestUtil.getModule(request))
                    && "viewLinkedApplication".equals(RequestUtil.getInputAction(request))) {
                // The item key is read only for the viewLinkedApplication action of the
                // linkedapplication module. Its GUID string, not the key object, is what ends up
                // in linkedApplicationId.
                String itemKey = RequestUtil.getItemKey(request).getGuid();
                request.setAttribute("linkedApplicationId", itemKey);
            }

            // Unless this is a template project, list the linked applications for this project
            String projectPathString = projectPath.getProjectPathString();
            // The appended dot limits the skip to projects below the templates branch, for example
            // TEMPLATES_BRANCH + ".x". A path equal to the branch itself, or one that only starts
            // with the same characters, still gets the list.
            if (!projectPathString.startsWith(ProjectPath.TEMPLATES_BRANCH + ".")) {
                // A permission denial is swallowed here, so the linkedApplications attribute stays
                // unset and the menu renders without that list instead of failing.
                try {
                    ProjectKey projectKey = RequestUtil.getProjectKey(request);
                    LinkedApplicationList linkedApplicationList = linkedApplications
                            .listLinkedApplications(projectKey, new UserSessionKey[] { SessionManager.getUserSessionKey(request) });
                    request.setAttribute(LINKEDAPPLICATIONS, linkedApplicationList);
                } catch (RBACPermissionDeniedException e) {
                    // No permission to list linked application on project
                }
            }

        }
    }

}
