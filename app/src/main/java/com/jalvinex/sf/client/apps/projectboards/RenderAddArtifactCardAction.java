package com.jalvinex.sf.client.apps.projectboards;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.tracker.service.TrackerService;
import com.jalvinex.sf.client.common.JSONRenderer;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.tracker.TrackerList;
import com.jalvinex.sf.server.services.tracker.TrackerRow;
import com.jalvinex.sf.server.types.TrackerType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.simple.JSONObject;

/**
 * This action returns the card details for all trackers in which the user may create artifacts.
 * It returns a JSON response, which will be used to render the artifact type information.
 */
public class RenderAddArtifactCardAction extends AbstractProjectBoardsAction {

    /**
     * This action op is used to get the possible artifact type for a project, if the user has given privileges 
     * to create any of these artifacts.
     * @param mapping ActionMapping
     * @param form ActionForm
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     * @return ActionForward "json" forward
     */
    @Override
    public ActionForward protectedExecute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) {
        JSONObject json = null;
        TrackerService tracker = ServiceUtil.getTrackerService();
        try {
            // The list is filtered in place through its iterator. The renderer sees only trackers
            // that allow creation, and an empty list if none do.
            TrackerList trackerList = tracker.listTrackers(getProjectKey(), new UserSessionKey[] { getSessionKey() });
            for (Iterator iterator = trackerList.iterator(); iterator.hasNext();) {
                TrackerRow trackerRow = (TrackerRow) iterator.next();
                if (!AccessControl.hasPermission(request, TrackerType.CATEGORY_CREATE.CREATE_ARTIFACT, trackerRow
                        .getPath())) {
                    iterator.remove();
                }
            }
            json = PlanningBoardJSONUtil.renderAddArtifactCard(trackerList);
        }
        catch (NoSuchObjectException e) {
            // A failed tracker lookup is reported with the exception text inside the error
            // message.
            json = JSONRenderer.renderErrorMessage(getMessage(request,
                    "errors.planning.fetch.trackers", e.getMessage()));
        }
        catch (RBACPermissionDeniedException e) {
            // A permission denial asks the client to refresh instead of showing a message.
            json = JSONRenderer.renderRefresh();
        }
        request.setAttribute("json", json);
        return findForward(mapping, "json");
    }
}
