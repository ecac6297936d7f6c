/*
 * Prepares request attributes for the package view tile: the edit permission map, the package data
 * for the folder in the request, and whether categorization is enabled. A denied package read does
 * not stop the tile. The denial text becomes a session message and packageData is left unset,
 * while the categorization flag is still set.
 */
package com.jalvinex.sf.client.apps.frs;

import com.galroto.ctf.categorization.service.CategorizationService;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.frs.service.FrsService;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.frs.PackageDO;
import com.jalvinex.sf.server.types.PackageType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.tiles.ComponentContext;
import org.apache.struts.tiles.Controller;

public class ViewPackageController implements Controller
{
    public void perform(ComponentContext tileContext, HttpServletRequest request,
                        HttpServletResponse response, ServletContext servletContext)
            throws ServletException, IOException
    {
        FrsService frs = ServiceUtil.getFrsService();
        UserSessionKey a_sessionKey = SessionManager.getUserSessionKey(request.getSession());
        CategorizationService catApi = ServiceUtil.getCategorizationService();

        // This is filled in before the package read, so the permission map is present even when
        // that read is denied.
        AccessControl.populatePermissionMap(request, PackageType.CATEGORY_EDIT.EDIT);
        try
        {
            PackageDO packageData = frs.getPackageData(
                    RequestUtil.getFolderPath(request), new UserSessionKey[]{a_sessionKey});
            request.setAttribute("packageData", packageData);
        }
        catch (PermissionDeniedException pde)
        {
            // In this case the packageData attribute is never set, and the user sees the denial
            // text as a session message.
            SessionMessages.addSessionMessage(request, pde.getLocalizedMessage());
        }

        // This lookup sits outside the try, so it runs whether or not the package read succeeded.
        Boolean isCategorizationEnabled =
                catApi.isCategorizationEnabled(new UserSessionKey[]{a_sessionKey});
        request.setAttribute("isCategorizationEnabled", isCategorizationEnabled);
    }

}
