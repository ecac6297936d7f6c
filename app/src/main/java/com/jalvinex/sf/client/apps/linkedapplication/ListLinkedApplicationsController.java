/*
 * Builds the project's linked-application listing for a Tiles page. It takes the caller's session
 * key from the HTTP session and the project key from the servlet's current request, then asks the
 * linked-application service for that project's applications. The resulting rows go to the shared
 * data-list helper under the "linkedapplication" module, and filtering is turned off for the list.
 */
package com.jalvinex.sf.client.apps.linkedapplication;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.linkedapplication.service.LinkedApplicationService;
import com.jalvinex.sf.client.common.listing.DataListUtil;
import com.jalvinex.sf.client.common.listing.FilterManager;
import com.jalvinex.sf.client.struts.SfActionServlet;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.core.DataList;
import com.jalvinex.sf.server.services.linkedapplication.LinkedApplicationList;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.tiles.ComponentContext;
import org.apache.struts.tiles.Controller;

/**
 * Lists the LinkedApplications for a given Project.
 */
public class ListLinkedApplicationsController implements Controller {

    /**
     * @see org.apache.struts.tiles.Controller#perform
     */
    public void perform(ComponentContext componentContext, HttpServletRequest request,
                        HttpServletResponse response, ServletContext servletContext) throws ServletException, IOException {
        HttpSession session = request.getSession();
        // The session key is passed to the service as a one-element array, which is how every
        // service call in these actions identifies the caller.
        UserSessionKey sessionKey = SessionManager.getUserSessionKey(session);
        RequestUtil.getProjectPath(SfActionServlet.getRequest());
        // The project key is read from the request held by SfActionServlet, not from the request
        // argument passed to perform.
        ProjectKey projectKey = RequestUtil.getProjectKey(SfActionServlet.getRequest());
        LinkedApplicationService linkedApp = ServiceUtil.getLinkedApplicationService();
        LinkedApplicationList linkedApplications = null;
        try {
            linkedApplications = linkedApp.listLinkedApplications(projectKey, new UserSessionKey[]{sessionKey});
        } catch (RBACPermissionDeniedException e) {
            // A permission denial is not handled here: it is rethrown wrapped in
            // SfSystemException, so building the page stops with that error.
            throw new SfSystemException(e);
        }
        // The service's list is cast to DataList so the shared helper can place it in the request
        // as "linkedApplications" for the "linkedapplication" module.
        DataListUtil.prepareDataList(request, "linkedapplication",
                                     "linkedApplications", (DataList) linkedApplications);
        // Filtering is disabled after the list is prepared, so the listing shows every application
        // the service returned, unfiltered.
        FilterManager.disableFiltering(request);
    }
}
