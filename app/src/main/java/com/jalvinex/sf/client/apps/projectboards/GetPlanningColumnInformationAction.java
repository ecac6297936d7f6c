/*
 * Returns the description data for one planning column as JSON, optionally scoped to a team. The
 * planning folder comes from the action's own folder key rather than a request parameter, and the
 * team id is passed through untouched. A permission denial yields a refresh payload and a missing
 * object the refresh error message; nothing else is caught.
 */
package com.jalvinex.sf.client.apps.projectboards;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.jalvinex.sf.client.apps.tracker.ArtifactJSONRenderer;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.util.PlanningFolderUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.PlanningFolderKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.TrackerAppFolderType;
import com.jalvinex.sf.server.types.TrackerApplication;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.simple.JSONObject;

/**
 * JSON request handler for fetching planning column information i.e planning board column
 * description.
 */
public class GetPlanningColumnInformationAction extends AbstractProjectBoardsAction {

    public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm,
            HttpServletRequest request, HttpServletResponse response) {
        JSONObject json = null;
        try {
            ProjectPath projectPath = getProjectPath();
            FolderPath appFolder = TrackerApplication.getApplicationFolder(projectPath);
            AccessControl.checkPermission(request, TrackerAppFolderType.CATEGORY_VIEW.VIEW, appFolder);
            // No empty or "None" check on teamId here; null, empty and "None" are all left for
            // getPlanningColumnInformation to interpret.
            String teamId = request.getParameter("teamId");
            // The cast assumes a planning folder key; ClassCastException is not among the caught
            // types and leaves the method.
            PlanningBoardArtifactColumn planningColumn = PlanningFolderUtil
                    .getPlanningColumnInformation((PlanningFolderKey) getFolderKey(), teamId,
                            getSessionKey());
            json = PlanningBoardJSONUtil.renderColumnInformationData(planningColumn);
        } catch (RBACPermissionDeniedException e) {
            json = ArtifactJSONRenderer.renderRefresh();
        } catch (NoSuchObjectException e) {
            json = ArtifactJSONRenderer.renderErrorMessage(getMessage(request,
                    "projectboard.planning.refresh.error"));
        }
        request.setAttribute("json", json);
        return findForward(actionMapping, "json");
    }
}
