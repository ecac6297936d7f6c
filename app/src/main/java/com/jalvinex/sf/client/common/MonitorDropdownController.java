/*
 * Fills request attributes for a monitoring dropdown tile. It always copies the tile's main form
 * name into the request and stores an item-level who-monitors URL ending in an empty "?id="
 * parameter. Tile attributes then choose one of three paths. If skipMonitorFolder is "true", the
 * folder link is hidden. If teamMonitor is "true", a team-scoped folder link is built, but only
 * when a teamId parameter is present. Otherwise the item status is checked and a folder link is
 * built from the request path.
 */
package com.jalvinex.sf.client.common;

import com.jalvinex.sf.client.util.MonitoringUtil;
import com.jalvinex.sf.client.util.UiUtil;
import com.jalvinex.sf.common.util.RequestUtil;

import java.io.IOException;
import java.net.URLEncoder;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.tiles.ComponentContext;
import org.apache.struts.tiles.Controller;

public class MonitorDropdownController
    implements Controller {

    public void perform(ComponentContext tileContext,
                        HttpServletRequest request,
                        HttpServletResponse servletResponse,
                        ServletContext servletContext)
        throws ServletException, IOException {

        request.setAttribute("monitorFormName", tileContext.getAttribute("mainFormName"));

        String url = UiUtil.generateUrl(request.getContextPath(), "/sfmain", "/do/listMonitoringUsers",
                null, null);
        request.setAttribute("whoMonitorsItemUrl", url + "?id=");

        // skipMonitorFolder is tested before teamMonitor, so the folder link is hidden when both
        // are "true"; the comparison ignores case.
        String skipFolder = (String)tileContext.getAttribute("skipMonitorFolder");

        // Read the team monitor flag from the tile attributes
        String teamMonitor = (String) tileContext.getAttribute("teamMonitor");

        /* Do not show the folder monitor link when the tile asks to skip it
         */
        if (skipFolder != null && (skipFolder.equalsIgnoreCase("true")) )  {
            // This path sets the return target but, unlike the other two, never checks the
            // object's monitor status.
            MonitoringUtil.setReturnTo(request);

            request.setAttribute("showMonitorFolder", Boolean.FALSE);
        }

        /* "Who monitors this folder" link should show folders associated with team
         * 
         **/
        else if ("true".equalsIgnoreCase(teamMonitor))
        {
            // Only when a team is selected
            if (request.getParameter("teamId") != null) {

                // When teamMonitor is "true" but no teamId parameter is sent, this block is
                // skipped and showMonitorFolder is never set.
                String selectedTeamId = request.getParameter("teamId");

                /* Item monitoring
                 *
                 */
                MonitoringUtil.checkObjectMonitorStatus(request);

                /* Folder monitoring
                 *
                 */
                MonitoringUtil.setReturnTo(request);

                request.setAttribute("showMonitorFolder", Boolean.TRUE);

                String selectedTeamUrl = UiUtil.generateUrl(request.getContextPath(), "/sfmain", "/do/listMonitoringUsers",
                                                    RequestUtil.getRequestPath(request), null);

                // The team id is URL-encoded as UTF-8 before it is appended, so an id containing a
                // space is sent with a "+" in its place.
                request.setAttribute("whoMonitorsFolderUrl", selectedTeamUrl + "?selectedTeamId=" + URLEncoder.encode(selectedTeamId, "UTF-8"));
            }

        }
        else
        {
            // Item monitoring
            /////////////////////////////////////////////

            MonitoringUtil.checkObjectMonitorStatus(request);

            // Folder monitoring
            /////////////////////////////////////////////

            MonitoringUtil.setReturnTo(request);

            request.setAttribute("showMonitorFolder", Boolean.TRUE);

            String folderUrl = UiUtil.generateUrl(request.getContextPath(), "/sfmain", "/do/listMonitoringUsers",
                    RequestUtil.getRequestPath(request), null);

            // Unlike the team path, this folder URL carries no query string.
            request.setAttribute("whoMonitorsFolderUrl", folderUrl);
        }
    }
}
