/*
 * Struts action that returns the child rows of one team in the teams summary tree. It checks view
 * permission on the project's tracker application folder, then fetches the summary data points
 * below the team named by parentTeamId. Each point gets a row id derived from the request's rowId,
 * and the collection is stored as "teamSummaryDataList" before forwarding to the mapping's input.
 * An exception while fetching or numbering yields an empty list instead of an error.
 */
package com.jalvinex.sf.client.apps.tracker;

import com.galroto.ctf.dataobject.team.TeamSummaryDataPoint;
import com.galroto.ctf.team.service.TeamService;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.TrackerAppFolderType;
import com.jalvinex.sf.server.types.TrackerApplication;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.Collection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Struts action for getting the teams summary data.
 * 
 */
public class ListChildTeamsInSummaryAction extends AbstractAction {

    private static final String PARAM_TEAM_ID = "parentTeamId";
    /**
     * Parent row id supplied by the page; every child's row id is built from it.
     */
    private static final String PARAM_ROW_ID = "rowId";

    @Override
    public ActionForward protectedExecute(
            ActionMapping actionMapping, ActionForm actionForm,
            HttpServletRequest request, HttpServletResponse response) {
        String rowId = request.getParameter(PARAM_ROW_ID);
        String parentTeamId = request.getParameter(PARAM_TEAM_ID);
        ProjectKey projectKey = RequestUtil.getProjectKey(request);
        UserSessionKey userSessionKey = getSessionKey();
        ProjectPath projectPath = getProjectPath();

        // Check if the user has the rights to view the Trackers
        FolderPath trackerAppFolder = TrackerApplication
                .getApplicationFolder(projectPath);
        // Permission is checked on the tracker application folder, not on the team. A denial
        // returns the "failed" forward before any team data is fetched.
        boolean hasPermission = AccessControl
                .hasPermission(
                        request,
                        TrackerAppFolderType.CATEGORY_VIEW.VIEW,
                        trackerAppFolder, true);
        if (!hasPermission)
            return findForward(actionMapping, "failed");

        try {
            TeamService teamService = ServiceUtil.getTeamService();
            Collection<TeamSummaryDataPoint> listOfTeamSummary = teamService
                    .getTeamsSummaryData(projectKey.getGuid(), parentTeamId, new String[] {userSessionKey.getGuid()});

            setRowIdToNodes(listOfTeamSummary, rowId);
            request.setAttribute("teamSummaryDataList", listOfTeamSummary);
        } catch (Exception e) {
            request.setAttribute("teamSummaryDataList",
                    new ArrayList<TeamSummaryDataPoint>());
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
            Collection<TeamSummaryDataPoint> nodesList, String parentNodeRowId) {
        // With rowId "r3" and three teams returned, the ids become "r3_0", "r3_1" and "r3_2" in
        // the collection's iteration order. The +3 is only an initial capacity hint. A null rowId
        // with a non-empty collection throws here, inside the caller's try block, so the view gets
        // the empty list.
        int i = 0;
        for (TeamSummaryDataPoint childNode : nodesList) {
            StringBuilder sb = new StringBuilder(parentNodeRowId.length() + 3);
            sb.append(parentNodeRowId);
            sb.append("_");
            sb.append(i++);
            childNode.setRowId(sb.toString());
        }
    }
}
