/*
 * Prepares a monitor button tile, but only for logged-in sessions. It sets the monitor form name,
 * the monitor status and the return target, then builds the URL of the page that lists who
 * monitors the item. For the "wiki" folder path, that URL is made for JavaScript use from the
 * folder path plus an objid parameter holding the item's GUID. Any other path uses the request
 * path with no extra parameters.
 */
package com.jalvinex.sf.client.common;

import com.jalvinex.sf.client.util.MonitoringUtil;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.client.util.UiUtil;
import com.jalvinex.sf.common.util.RequestUtil;

import java.io.IOException;
import java.util.TreeMap;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.tiles.ComponentContext;
import org.apache.struts.tiles.Controller;

public class MonitorObjectButtonController
    implements Controller {

    public void perform(ComponentContext tileContext,
                        HttpServletRequest request,
                        HttpServletResponse servletResponse,
                        ServletContext servletContext)
        throws ServletException, IOException {

        boolean isLoggedin = SessionManager.isLoggedIn(request.getSession());
        // For an anonymous session nothing is set, so the tile sees no whoMonitorsUrl attribute.
        if (isLoggedin) {
            request.setAttribute("monitorFormName", tileContext.getAttribute("mainFormName"));
            MonitoringUtil.checkObjectMonitorStatus(request);
            MonitoringUtil.setReturnTo(request);

            String url = null;

            // wikipage
            if ("wiki".equals(RequestUtil.getFolderPath(request).getFolderPathString())) {
                TreeMap treeMap = new TreeMap();
                // A wiki request is expected to carry an item key, since its GUID is read here
                // without a null check.
                treeMap.put("objid", RequestUtil.getItemKey(request).getGuid());
                url = UiUtil.generateUrlForJavascript(request.getContextPath(), "/sfmain", "/do/listMonitoringUsers",
                RequestUtil.getFolderPath(request), treeMap);
            }

            else {
                url = UiUtil.generateUrl(request.getContextPath(), "/sfmain", "/do/listMonitoringUsers",
                RequestUtil.getRequestPath(request), null);
            }

            request.setAttribute("whoMonitorsUrl", url);
        }
    }
}
