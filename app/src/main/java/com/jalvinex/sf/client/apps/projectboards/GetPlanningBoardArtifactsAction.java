/*
 * Renders the artifacts of several planning columns in one JSON response, driven by column
 * selection settings the client sends as JSON text in "columnSettings". The settings are parsed
 * into PlanningBoardColumnSetting objects, PlanningFolderUtil turns them into a list of
 * PlanningBoardArtifactColumn, and PlanningBoardJSONUtil renders that list. Only a missing object
 * and a search syntax error become error payloads; the declared permission exceptions leave the
 * method.
 */
package com.jalvinex.sf.client.apps.projectboards;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.jalvinex.sf.client.apps.tracker.ArtifactJSONRenderer;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.common.preferences.PlanningBoardColumnSetting;
import com.jalvinex.sf.client.util.PlanningFolderUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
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

/**
 * JSON request handler for fetching planning board artifacts.
 */
public class GetPlanningBoardArtifactsAction extends AbstractProjectBoardsAction {

    @Override
    @SuppressWarnings("unchecked")
    public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm,
            HttpServletRequest request, HttpServletResponse response)
            throws RBACPermissionDeniedException, PermissionDeniedException {
        JSONObject json = null;
        // The board's columns are the project's planning folders, so they need the tracker view
        // permission, as the board's artifacts do.
        AccessControl.checkPermission(request, TrackerAppFolderType.CATEGORY_VIEW.VIEW,
                TrackerApplication.getApplicationFolder(getProjectPath()));
        // The view check sits before this try, so its denial is thrown out of the method rather
        // than turned into JSON.
        try {
            UserSessionKey sessionKey = getSessionKey();
            // The raw parameter is parsed with no null or format check here, so what an absent or
            // malformed value does is decided by getJSONFromString.
            List<PlanningBoardColumnSetting> selectionDataList = PlanningBoardJSONUtil.getPlanningColumnSelectionSettings(getJSONFromString(request.getParameter("columnSettings")));
            List<PlanningBoardArtifactColumn> artifactColumns = PlanningFolderUtil.getArtifactsInPlanningColumns(
                    selectionDataList, sessionKey, request, getProjectPath());
            json = PlanningBoardJSONUtil.renderPlanningBoardArtifacts(artifactColumns);
        } catch (NoSuchObjectException e) {
            // A missing object anywhere in the lookup returns this not-found payload for the whole
            // board, never a partial board, since json is only set from the full column list.
            json = ArtifactJSONRenderer.renderErrorMessage("planning.artifact.not.found");
        } catch (SearchQuerySyntaxException e) {
            json = ArtifactJSONRenderer.renderErrorMessage("errors.planning.fetch.artifacts");
        }
        request.setAttribute("json", json);
        return findForward(actionMapping, "json");
    }
}
