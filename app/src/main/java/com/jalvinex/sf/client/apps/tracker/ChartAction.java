/*
 * Reads an optional teamId parameter and checks tracker application view permission only when it
 * is present. It then branches on the "inputAction" request attribute to set the chart data
 * action, a localized title and chart-specific extras. An unrecognised inputAction sets none of
 * these, but the URL base and graph locale are still set and the action still forwards to
 * "success".
 */
package com.jalvinex.sf.client.apps.tracker;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.jalvinex.sf.client.apps.global.GraphUtils;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.TrackerAppFolderType;
import com.jalvinex.sf.server.types.TrackerApplication;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Action class for rendering various types of tracker charts.  In all cases, this action
 * ultimately performs a forward to one of the "chart" tiles.  Although all chart types
 * return the same structure with the flash makeup an actual data for the chart are determined
 * by the actions invoked explicitly by those respective pages.  This action performs common
 * chart setup and validation.
 */
public class ChartAction extends AbstractAction {

    public ActionForward protectedExecute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
                                          HttpServletResponse response) throws RBACPermissionDeniedException, VersionMismatchException, NoSuchObjectException {

        String teamId = request.getParameter("teamId");
        ProjectPath projectPath = RequestUtil.getProjectPath(request);

        //Check application permission first
        if (!StringUtil.isEmpty(teamId)) {
            // The view permission on the tracker application folder is checked only for team
            // charts; when teamId is empty or missing, no check is made here.
            FolderPath trackerAppPath = TrackerApplication.getApplicationFolder(projectPath);
            AccessControl.checkPermission(request, TrackerAppFolderType.CATEGORY_VIEW.VIEW,
                    trackerAppPath);
        }

        //projectPath is used in the chart tiles as the source of project information
        request.setAttribute("projectPath", projectPath);

        // inputAction is read as a request attribute, not a parameter, and is compared by calling
        // equals on the constant, so a null value simply matches no branch.
        if ("chartOpenVsClosed".equals(request.getAttribute("inputAction"))) {
            request.setAttribute("chartDataAction", "chartOpenVsClosedData");
            // Without a team, the title comes from the current module's bundle; with a team, it
            // comes from the "planning" bundle and teamId is passed on to the chart tile.
            if (StringUtil.isEmpty(teamId)) {
                request.setAttribute("title", MessageUtil.renderString(request, (String) request.getAttribute("modulePath"), "chart.title.open_vs_closed"));
            }
            else {
                request.setAttribute("title", MessageUtil.renderString(request, "planning", "chart.title.open_vs_closed"));
                request.setAttribute("teamId", teamId);
            }
        }
        else if ("chartOpenByPriority".equals(request.getAttribute("inputAction"))) {
            request.setAttribute("chartDataAction", "chartOpenByPriorityData");
            request.setAttribute("title", MessageUtil.renderString(request, (String) request.getAttribute("modulePath"), "chart.title.open_by_priority"));
            // teamId is copied only when it is non-empty, so the tile sees no teamId attribute for
            // project-wide charts.
            if (!StringUtil.isEmpty(teamId)) {
                request.setAttribute("teamId", teamId);
            }
        }
        else if ("chartBurndown".equals(request.getAttribute("inputAction"))) {
            request.setAttribute("chartDataAction", "chartBurndownData");
            request.setAttribute("title", MessageUtil.renderString(request, (String) request.getAttribute("modulePath"), "chart.title.burndown"));
            // Burndown charts need the planning folder's type, which is looked up through the
            // planning folder service by the request's folder path and stored as a string.
            FolderPath folderPath = RequestUtil.getFolderPath(request);

            String planningFolderType = ServiceUtil.getPlanningFolderService()
                    .getPlanningFolderData(folderPath, new UserSessionKey[]{getSessionKey()}).getPlanningFolderType()
                    .toString();

            request.setAttribute("planningFolderType", planningFolderType);
        }
        else if ("chartReleaseBurndown".equals(request.getAttribute("inputAction"))) {
            request.setAttribute("chartDataAction", "chartReleaseBurndownData");
            request.setAttribute("title", MessageUtil.renderString(request, (String) request.getAttribute("modulePath"), "chart.title.release_burndown"));
        }
        else if ("chartCapacity".equals(request.getAttribute("inputAction"))) {
            request.setAttribute("chartDataAction", "chartCapacityData");
            request.setAttribute("title", MessageUtil.renderString(request, (String) request.getAttribute("modulePath"), "chart.title.capacity"));
            // Capacity is the only branch that names a chart SWF; the other branches leave
            // chartSWF unset.
            request.setAttribute("chartSWF", "CapacitySimple.swf");
        }

        // The URL base and the user's locale are set on every path, including when no chart branch
        // matched.
        String appUrlPath = RequestUtil.getUrlBase(request);
        request.setAttribute("appUrlPath", appUrlPath);
        GraphUtils.setGraphLocale(request, RequestUtil.getUserLocale(request));

        return findForward(mapping, "success");
    }
}
