/*
 * A Tiles controller that puts the planning folder summary tree root nodes and the base tracker
 * unit name for the current project into the request. Before storing the root nodes, it gives each
 * one a row id based on its position. If the failure's cause is a missing planning folder stats
 * exception, it sets a "planningFolderStatsMissing" flag instead of failing. Any other exception
 * is wrapped in SfSystemException.
 */
package com.jalvinex.sf.client.apps.tracker;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.MissingPlanningFolderStatsException;
import com.galroto.ctf.planning.service.PlanningFolderService;
import com.galroto.ctf.tracker.service.TrackerService;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.apps.planning.PlanningFolderSummaryTreeNode;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.tracker.TrackerUnitDO;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.tiles.ComponentContext;
import org.apache.struts.tiles.Controller;

public class PlanningFolderSummaryTreeController implements Controller {

    /**
     * Request attribute name under which the root node list is stored.
     */
    public static final String PLANNING_FOLDER_SUMMARY_TREE = "planningFolderSummaryTree";

    public PlanningFolderSummaryTreeController() {
    }

    /**
     * @see Controller#perform(ComponentContext, HttpServletRequest, HttpServletResponse,
     *      ServletContext)
     */
    public void perform(ComponentContext tileContext, HttpServletRequest request, HttpServletResponse response,
                        ServletContext servletContext) throws ServletException, IOException {

        try {
            UserSessionKey sessionKey = SessionManager.getUserSessionKey(request.getSession());
            ProjectKey projectKey = RequestUtil.getProjectKey(request);
            PlanningFolderService planningApp = ServiceUtil.getPlanningFolderService();
            List<PlanningFolderSummaryTreeNode> summaryTreeRootNodes = planningApp.getPlanningFolderSummaryTreeRootNodes(projectKey,
                    sessionKey);
            setRowIdToNodes(summaryTreeRootNodes);
            request.setAttribute(PLANNING_FOLDER_SUMMARY_TREE, summaryTreeRootNodes);

            TrackerService tracker = ServiceUtil.getTrackerService();
            List<TrackerUnitDO> trackerUnitList = tracker.getUnitSystem(projectKey, sessionKey);
            // Only the first unit in the returned list supplies the base unit name.
            request.setAttribute("baseTrackerUnit", trackerUnitList.get(0).getBaseUnitName());
        } catch (Exception e) {
            // Only the direct cause is checked. When stats are missing, the attributes that the
            // failed step would have set stay unset.
            if (!(e.getCause() instanceof MissingPlanningFolderStatsException)) {
                throw new SfSystemException(e);
            }
            request.setAttribute("planningFolderStatsMissing", Boolean.valueOf(true));
        }

    }

    /**
     * Numbers only the top-level nodes in the list: three roots get "row_0", "row_1" and "row_2".
     * Child nodes are left unchanged.
     */
    private void setRowIdToNodes(List<PlanningFolderSummaryTreeNode> nodesList) {
        for (int i = 0; i < nodesList.size(); i++) {
            PlanningFolderSummaryTreeNode childNode = nodesList.get(i);
            childNode.setRowId("row_" + i);
        }
    }
}
