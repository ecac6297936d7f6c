/*
 * Tiles controller that fills request attributes for the package listing tile before it renders.
 * It stores the project's file release application folder, then asks the file release service for
 * the project's packages. It sorts them by title and stores them under PACKAGE_LIST. On a
 * permission failure it leaves the list unset and sets a permissionDenied flag, so the page can
 * render without packages.
 */
package com.jalvinex.sf.client.apps.frs;

import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.frs.service.FrsService;
import com.jalvinex.sf.client.common.listing.DataListUtil;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.core.FolderList;
import com.jalvinex.sf.server.services.frs.PackageList;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.FrsApplication;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForward;
import org.apache.struts.tiles.ComponentContext;
import org.apache.struts.tiles.Controller;

/**
 * Tiles controller that lists the packages of the project.
 *
 * 
 */
public class AllReleasesController implements Controller {
    /**
     * Request parameter name for the "packageList" attribute.
     */
    public static final String PACKAGE_LIST = "packageList";

    /**
     * (not-Javadoc)
     *
     * @see org.apache.struts.tiles.Controller#perform(org.apache.struts.tiles.ComponentContext, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, javax.servlet.ServletContext)
     */
    public void perform(
        ComponentContext tileContext,
        HttpServletRequest request,
        HttpServletResponse response,
        ServletContext servletContext)
    throws ServletException, IOException {

        ActionForward forward = null;

        FrsService frs = ServiceUtil.getFrsService();
        UserSessionKey sessionKey =
            SessionManager.getUserSessionKey(request.getSession());

        // Both the folder lookup and the package listing take the project path from the request.
        FolderPath appFolderPath =
            FrsApplication.getApplicationFolder(RequestUtil.getProjectPath(request));

        // This is set before the try block so it is present even when listing the packages fails.
        request.setAttribute("appFolderPath", appFolderPath);

        try {
            PackageList packageList = frs.listPackages(
                RequestUtil.getProjectPath(request),
                new UserSessionKey[] {sessionKey});

            // The cast assumes the service returns a FolderList subtype; any other type would
            // throw ClassCastException here.
            DataListUtil.sortFolderListByTitle((FolderList) packageList);

            // This is only reached when both the listing and the sort succeed.
            request.setAttribute(PACKAGE_LIST, packageList);
        }
        catch (RBACPermissionDeniedException e) {
            // An RBAC denial only sets the flag and adds no user message.
            request.setAttribute("permissionDenied", Boolean.TRUE);
        }
        catch (PermissionDeniedException e) {
            // The other denial type also adds its localized text to the session messages, so the
            // user sees the reason.
            request.setAttribute("permissionDenied", Boolean.TRUE);
            SessionMessages.addSessionMessage(request, e.getLocalizedMessage());
        }
    }
}
