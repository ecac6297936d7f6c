/*
 * Moves an artifact to a new position between neighbouring artifacts in a planning folder. The
 * user needs the rank permission on the project's planning application folder. The artifact id and
 * its next and previous neighbours are packed into a JSON object keyed by PlanningFolderUtil's
 * rank keys. That object goes to PlanningFolderUtil.rankArtifact along with the folder key taken
 * from the request. Success forwards to "reload". Failures are turned into a JSON reply under the
 * "json" forward: a generic error for a missing object or an invalid rank, and a refresh
 * instruction when permission is denied.
 */
package com.jalvinex.sf.client.apps.planning;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.jalvinex.sf.client.apps.tracker.ArtifactJSONRenderer;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.PlanningFolderUtil;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.tracker.InvalidRankException;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.PlanningAppFolderType;
import com.jalvinex.sf.server.types.PlanningApplication;
import com.jalvinex.sf.server.types.PlanningFolderKey;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.simple.JSONObject;

/**
 * Ranks an artifact relative to its neighbours in a planning folder
 */
public class RankArtifactJSONAction extends AbstractAction
{
    public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm, HttpServletRequest request, HttpServletResponse response)
    {

        try
        {
            FolderPath planningAppFolderPath = PlanningApplication.getApplicationFolder(getProjectPath());

            // The permission check runs before any parameter is read. A denial throws, which the
            // last catch turns into a refresh reply, so no rank change is attempted.
            AccessControl.checkPermission(request, PlanningAppFolderType.CATEGORY_ADMIN.RANK, planningAppFolderPath);

            // Grab request stuff
            JSONObject data = new JSONObject();

            data.put(PlanningFolderUtil.ArtifactRankKeys.ACTUAL_ARTIFACT.getKey(), request.getParameter("actual"));
            String next = request.getParameter("next");
            String previous = request.getParameter("previous");
            // An empty or missing neighbour becomes null. For example, next="" with previous="42"
            // stores null under the next key and "42" under the previous key, which describes a
            // move to a position with no following neighbour. The "actual" id is stored as given,
            // without this normalisation.
            data.put(PlanningFolderUtil.ArtifactRankKeys.NEXT_ARTIFACT.getKey(), StringUtil.isEmpty(next) ? null : next);
            data.put(PlanningFolderUtil.ArtifactRankKeys.PREVIOUS_ARTIFACT.getKey(), StringUtil.isEmpty(previous) ? null : previous);

            // Call the method to actually do the rank
            PlanningFolderKey planningFolderKey = (PlanningFolderKey)RequestUtil.getFolderKey(request);
            // The folder key taken from the request is cast to a planning folder key just above,
            // so this action expects the request's current folder to be a planning folder.
            PlanningFolderUtil.rankArtifact(request, data, planningFolderKey);

            return findForward(actionMapping, "reload");
        }
        catch (NoSuchObjectException e)
        {
            JSONObject json = ArtifactJSONRenderer.renderErrorMessage("Unexpected error");
            request.setAttribute("json", json);
            return findForward(actionMapping, "json");
        }
        catch (InvalidRankException e)
        {
            JSONObject json = ArtifactJSONRenderer.renderErrorMessage("Unexpected error");
            request.setAttribute("json", json);
            return findForward(actionMapping, "json");
        }
        catch (RBACPermissionDeniedException e)
        {
            // A permission failure returns a refresh instruction rather than an error message
            // text.
            JSONObject json = ArtifactJSONRenderer.renderRefresh();
            request.setAttribute("json", json);
            return findForward(actionMapping, "json");
        }
    }
}
