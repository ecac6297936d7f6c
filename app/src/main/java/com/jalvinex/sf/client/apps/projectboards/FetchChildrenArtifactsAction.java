/*
 * Answers a board request for the child artifacts of one parent artifact inside a planning folder,
 * as JSON. After a tracker view check on the project's tracker application folder, it reads the
 * parent id, team filter and closed-artifact flag from the request. It asks the tracker service
 * for the children, pairs that list with the planning folder's tracker unit in a
 * PlanningBoardArtifactColumn, and renders the column with the user's tracker permission list.
 * Failures become JSON payloads instead of exceptions, and the payload is stored as the "json"
 * request attribute before forwarding to the "json" mapping.
 */
package com.jalvinex.sf.client.apps.projectboards;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.tracker.service.TrackerService;
import com.jalvinex.sf.client.apps.tracker.ArtifactJSONRenderer;
import com.jalvinex.sf.client.apps.tracker.TrackerUtil;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.util.PlanningFolderUtil;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.tracker.ArtifactDetailList;
import com.jalvinex.sf.server.services.tracker.ArtifactDetailRow;
import com.jalvinex.sf.server.services.tracker.TrackerUnitDO;
import com.jalvinex.sf.server.types.ArtifactKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.PlanningFolderKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.TeamKey;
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

public class FetchChildrenArtifactsAction extends AbstractProjectBoardsAction {

    @Override
    public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm,
            HttpServletRequest request, HttpServletResponse response) {
        JSONObject json = null;
        try {
            TrackerService trackerApp = ServiceUtil.getTrackerService();
            ProjectPath projectPath = getProjectPath();
            FolderPath trackerAppFolder = TrackerApplication.getApplicationFolder(projectPath);
            // A permission denial here or in a later step surfaces as
            // RBACPermissionDeniedException, which is answered with a refresh payload rather than
            // an error message.
            AccessControl.checkPermission(request, TrackerAppFolderType.CATEGORY_VIEW.VIEW, trackerAppFolder);
            // The cast assumes the request names a planning folder; any other key type throws
            // ClassCastException, which falls to the catch-all and yields the error message
            // without detail.
            PlanningFolderKey planningFolderKey = (PlanningFolderKey) RequestUtil.getFolderKey(request);
            String parentArtifactId = request.getParameter("parentArtifactId");
            ArtifactKey parentArtifactKey = new ArtifactKey(parentArtifactId);
            String teamId = request.getParameter("teamId");
            // The team parameter picks one of three cases: absent or empty means no team filter
            // (null key, flag false); exactly "None" sets the no-team flag with a null key; any
            // other value, e.g. "T5", becomes a TeamKey with the flag left false.
            TeamKey teamKey = null;
            boolean filterItemsWithNoTeam = false;
            if (!StringUtil.isEmpty(teamId)) {
                if ("None".equals(teamId)) {
                    filterItemsWithNoTeam = true;
                } else {
                    teamKey = new TeamKey(teamId);
                }
            }
            // parseBoolean is true only for "true" in any letter case, so a missing or malformed
            // parameter passes false to the service.
            boolean includeClosedArtifacts = Boolean.parseBoolean(request
                    .getParameter("includeClosedArtifacts"));
            PlanningBoardArtifactColumn artifactColumn = new PlanningBoardArtifactColumn();
            ArtifactDetailList<ArtifactDetailRow> artifactList = trackerApp
                    .listChildrenArtifacts(getProjectKey(), parentArtifactKey,
                            TrackerUtil.getBoardViewColumns(), true, planningFolderKey, false,
                            includeClosedArtifacts, teamKey, filterItemsWithNoTeam,
                            new UserSessionKey[] {
                                getSessionKey()
                            });
            TrackerUnitDO pfTrackerUnit = TrackerUtil.getTrackerUnitForPlanningFolder(
                    getSessionKey(), planningFolderKey);
            // The renderer reads both the child list and the planning folder's tracker unit from
            // this column object, so both setters must run before rendering.
            artifactColumn.setArtifactList(artifactList);
            artifactColumn.setPfTrackerUnit(pfTrackerUnit);
            List<String> trackerPermList = PlanningFolderUtil.getUserTrackerPermissionList(request,
                    getSessionKey());
            json = PlanningBoardJSONUtil.renderPlanningColumnArtifacts(
                    artifactColumn, trackerPermList);
        } catch (SearchQuerySyntaxException e) {
            // A search syntax error or a missing object gets this message key with the exception's
            // text as its argument; the catch-all below uses the key alone, so unexpected failures
            // show no detail.
            json = ArtifactJSONRenderer.renderErrorMessage(getMessage(request,
                    "errors.planning.fetch.chilren.artifacts", e.getMessage()));
        } catch (NoSuchObjectException e) {
            json = ArtifactJSONRenderer.renderErrorMessage(getMessage(request,
                    "errors.planning.fetch.chilren.artifacts", e.getMessage()));
        } catch (RBACPermissionDeniedException e) {
            json = ArtifactJSONRenderer.renderRefresh();
        } catch (Exception e) {
            json = ArtifactJSONRenderer.renderErrorMessage(getMessage(request,
                    "errors.planning.fetch.chilren.artifacts"));
        }
        request.setAttribute("json", json);
        return findForward(actionMapping, "json");
    }
}
