/*
 * Struts action that returns the child nodes of one planning folder in the planning folders
 * summary tree. It builds the folder key from the planningFolderId parameter and checks view
 * permission on the project's tracker application folder. It then fetches the child summary nodes
 * and numbers them from the request's rowId, storing them as "planningFolderSummaryTree". A denial
 * forwards to "failed"; a failure while fetching or numbering stores an empty list and still
 * forwards to the mapping's input.
 */
package com.jalvinex.sf.client.apps.tracker;

import com.galroto.ctf.planning.service.PlanningFolderService;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.apps.planning.PlanningFolderSummaryTreeNode;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.PlanningFolderKey;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.TrackerAppFolderType;
import com.jalvinex.sf.server.types.TrackerApplication;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Struts action for getting the planning folders summary data.
 * 
 */
public class ListChildrenPlanningFoldersAction extends AbstractAction {

    private static final String PARAM_PLANNING_FOLDER_ID = "planningFolderId";
    private static final String PARAM_ROW_ID = "rowId";

    @Override
    public ActionForward protectedExecute(
            ActionMapping actionMapping, ActionForm actionForm,
            HttpServletRequest request, HttpServletResponse response) {
        // Built before the permission check and outside the try block, so anything thrown while
        // constructing the key is not absorbed by the catch below.
        PlanningFolderKey planningFolderId = new PlanningFolderKey(request
                .getParameter(PARAM_PLANNING_FOLDER_ID));
        String rowId = request.getParameter(PARAM_ROW_ID);
        ProjectKey projectKey = RequestUtil.getProjectKey(request);
        PlanningFolderService planning = ServiceUtil
                .getPlanningFolderService();
        UserSessionKey sessionKey = getSessionKey();
        ProjectPath projectPath = getProjectPath();

        // Check if the user has the rights to view the Trackers
        FolderPath trackerAppFolder = TrackerApplication
                .getApplicationFolder(projectPath);
        // Permission is checked on the tracker application folder, not on the planning folder
        // itself. A denial returns "failed" before the service is called.
        boolean hasPermission = AccessControl
                .hasPermission(
                        request,
                        TrackerAppFolderType.CATEGORY_VIEW.VIEW,
                        trackerAppFolder, true);
        if (!hasPermission)
            return findForward(actionMapping, "failed");

        try {
            List<PlanningFolderSummaryTreeNode> nodesList = planning
                    .getPlanningFolderSummaryTreeChildNodes(
                            projectKey,
                            planningFolderId,
                            new UserSessionKey[] { sessionKey });
            setRowIdToNodes(nodesList, rowId);

            request.setAttribute("planningFolderSummaryTree", nodesList);
        } catch (Exception e) {
            request.setAttribute("planningFolderSummaryTree",
                    new ArrayList<PlanningFolderSummaryTreeNode>());
        }
        return findInputForward(actionMapping);

    }

    /**
     * Sets the rowIds to the nodes. This is used by Struts UI to locate the
     * individual rows. Each row id is the parent row id followed by an
     * underscore and the child's index.
     * 
     * @param nodesList
     * @param parentNodeRowId
     */
    private void setRowIdToNodes(
            List<PlanningFolderSummaryTreeNode> nodesList,
            String parentNodeRowId) {
        // For rowId "pf_1" and two child nodes, the ids are "pf_1_0" and "pf_1_1", in the order
        // the service returned them. A null rowId with a non-empty list throws here, inside the
        // caller's try block, and so yields the empty list.
        int i = 0;
        for (PlanningFolderSummaryTreeNode childNode : nodesList) {
            StringBuilder sb = new StringBuilder(parentNodeRowId.length() + 3);
            sb.append(parentNodeRowId);
            sb.append("_");
            sb.append(i++);
            childNode.setRowId(sb.toString());
        }
    }
}
