/*
 * Answers a board request for the artifacts of one planning column as JSON, optionally narrowed to
 * a team. It checks tracker view permission, then, when a real team id is given, confirms the team
 * still exists before PlanningFolderUtil builds the column and it is rendered with the user's
 * tracker permission list. A vanished team is reported through the isTeamDeleted flag and a plain
 * Exception carrying the team's display text, which the catch-all turns into an errors.team.delete
 * message tagged "TeamDeleted"; other failures become generic JSON errors or a refresh payload.
 */
package com.jalvinex.sf.client.apps.projectboards;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.team.service.TeamService;
import com.jalvinex.sf.client.apps.tracker.ArtifactJSONRenderer;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.util.PlanningFolderUtil;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.PlanningFolderKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.TrackerAppFolderType;
import com.jalvinex.sf.server.types.TrackerApplication;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.simple.JSONObject;

public class FetchPlanningBoardArtifactsAction extends AbstractProjectBoardsAction {

    @Override
    public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm,
            HttpServletRequest request, HttpServletResponse response) {
        JSONObject json = null;
        // Declared outside the try so the catch-all can tell a deleted team apart from every other
        // unexpected exception.
        boolean isTeamDeleted = false;
        try {
            UserSessionKey sessionKey = getSessionKey();
            PlanningFolderKey planningFolderKey = (PlanningFolderKey) RequestUtil.getFolderKey(request);
            String teamId = request.getParameter("teamId");
            String teamText = request.getParameter("teamText");
            ProjectPath projectPath = getProjectPath();
            FolderPath trackerAppFolder = TrackerApplication.getApplicationFolder(projectPath);
            boolean showAllArtifact = Boolean.parseBoolean(request
                    .getParameter("includeClosedArtifacts"));
            PlanningBoardArtifactColumn artifactColumn;
            AccessControl.checkPermission(request, TrackerAppFolderType.CATEGORY_VIEW.VIEW, trackerAppFolder);
            // Here "None" matches in any letter case and skips the existence check; the raw
            // teamId, "None" included, still goes to getArtifactsInAPlanningColumn unchanged.
            if (!(StringUtil.isEmpty(teamId))  && !teamId.equalsIgnoreCase("None")) {
                TeamService teamService = ServiceUtil.getTeamService();
                try { 
                    // The returned data is discarded: the call serves only to raise
                    // NoSuchObjectException when the team no longer exists.
                    teamService.getTeamData(teamId, new String[] {sessionKey.getGuid() });
                } catch (NoSuchObjectException e) {
                    // Setting the flag before throwing is what routes this to the team-deleted
                    // branch, and catching NoSuchObjectException here keeps it from the outer
                    // NoSuchObjectException handler. Example: team T1 deleted with teamText
                    // "Alpha" gives errors.team.delete with argument "Alpha".
                    isTeamDeleted = true;
                    throw new Exception(teamText);
                }
            }
            artifactColumn = PlanningFolderUtil.getArtifactsInAPlanningColumn(planningFolderKey,
                    teamId, sessionKey, request, showAllArtifact);
            List<String> trackerPermissionList = PlanningFolderUtil
                    .getUserTrackerPermissionList(request, sessionKey);
            json = PlanningBoardJSONUtil.renderPlanningColumnArtifacts(artifactColumn,
                    trackerPermissionList);
        } catch (SearchQuerySyntaxException e) {
            json = ArtifactJSONRenderer.renderErrorMessage(getMessage(request,
                    "errors.planning.fetch.artifacts", e.getMessage()));
        } catch (NoSuchObjectException e) {
            json = ArtifactJSONRenderer.renderErrorMessage(getMessage(request,
                    "errors.planning.fetch.artifacts", e.getMessage()));
        } catch (RBACPermissionDeniedException e) {
            json = ArtifactJSONRenderer.renderRefresh();
        } catch (Exception e) {
        	if (isTeamDeleted) {
        		json = ArtifactJSONRenderer.renderErrorMessage(getMessage(request,
                        "errors.team.delete", new String[] {e.getMessage()} ), "TeamDeleted");
        	} else {
        		json = ArtifactJSONRenderer.renderErrorMessage(getMessage(request,
        				"errors.planning.fetch.artifacts"));
        	}
        }
        request.setAttribute("json", json);
        return findForward(actionMapping, "json");
    }

}
