/*
 * Tells the board client how a tracker is set up for creating artifacts: whether the transitions
 * for the New wildcard status carry workflow fields, whether the user may create artifacts, and
 * whether hidden fields are configured. After the tracker view check it fetches those transitions
 * once and reuses them for both field checks.
 */
package com.jalvinex.sf.client.apps.projectboards;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.dataobject.field.TransitionData;
import com.jalvinex.sf.client.apps.tracker.ArtifactJSONRenderer;
import com.jalvinex.sf.client.apps.tracker.TrackerFieldsUtil;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.field.TransitionConstants;
import com.jalvinex.sf.server.types.TrackerKey;
import com.jalvinex.sf.server.types.TrackerType;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.simple.JSONObject;

public class GetTrackerConfigurationAction extends AbstractProjectBoardsAction {

    public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm, HttpServletRequest request, HttpServletResponse response) {
        JSONObject json = null;
        // The cast runs before the try, so a folder key of another type throws ClassCastException
        // out of the method.
        TrackerKey trackerKey = (TrackerKey) getFolderKey();
        try {
            AccessControl.checkPermission(request, TrackerType.CATEGORY_VIEW.VIEW, trackerKey);
            List<TransitionData> transitionsForStatusNew = TrackerFieldsUtil
                    .getTransitionListForStatus(request, TransitionConstants.WILDCARD_VALUE_NEW, trackerKey, getSessionKey());
            // hasPermission answers with a boolean, so lacking create rights changes a flag
            // instead of failing the request the way the view check does.
            boolean hasCreatePermission = AccessControl.hasPermission(request, TrackerType.CATEGORY_CREATE.CREATE_ARTIFACT, trackerKey);
            // The first flag is a count test: two workflow fields give true, none gives false.
            json = PlanningBoardJSONUtil.getTrackerConfigJSON(TrackerFieldsUtil.getTransitionWorkFlowFields(transitionsForStatusNew).size() > 0, hasCreatePermission);
            json.put("isHiddenFieldConfigured", TrackerFieldsUtil.isFieldsHidden(transitionsForStatusNew, trackerKey, getSessionKey()));                
        } catch (RBACPermissionDeniedException e) {
            json = ArtifactJSONRenderer.renderRefresh();
        } catch (NoSuchObjectException e) {
            json = ArtifactJSONRenderer.renderErrorMessage(getMessage(request, "projectboard.planning.refresh.error"));
        }
        
        request.setAttribute("json", json);
        return findForward(actionMapping, "json");
    }
}
