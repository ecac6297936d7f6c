/*
 * Serves the values of a tracker's status field as JSON, for the tracker named by the
 * "childTracker" request parameter. The single method first requires a logged-in user. It then
 * refuses the request when the site mode is "SCM" or unset, and again unless the user holds
 * tracker admin or planning admin permission on the project. Only after these checks does it look
 * up the "status" field, render its values with FieldJSONRenderer and store the text in the "json"
 * request attribute for the "json" forward.
 */
package com.jalvinex.sf.client.apps.planning;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.SiteModeUnsetException;
import com.galroto.ctf.field.service.FieldService;
import com.jalvinex.sf.client.apps.tracker.FieldJSONRenderer;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.types.PlanningAppFolderType;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.TrackerKey;
import com.jalvinex.sf.server.types.TrackerType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.simple.JSONObject;

/**
 * Returns the status field.
 */
public class GetStatusFieldValuesJSONAction
    extends AbstractAction {

    @Override
    public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm,
            HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse)
        throws NoSuchObjectException, RBACPermissionDeniedException {

        requireUserLoggedIn();
        UserSessionKey sessionKey = getSessionKey();

        // should not be on page if site mode is SCM
        try {
            // An unset site mode is also turned into a permission denial, so the page is reachable
            // only when a mode is set and it is not "SCM".
            String siteMode = getAccessControlService().getSiteMode(getSessionKey());
            // If SCM, the page is disabled
            if ("SCM".equals(siteMode)) {
                throw new RBACPermissionDeniedException("Trying to access a disabled page");
            }
        } catch (SiteModeUnsetException e) {
            throw new RBACPermissionDeniedException(PlanningAppFolderType.CATEGORY_ADMIN.ADMIN, e);
        }

        // the user needs admin tracker or planning permission
        ProjectPath projectPath = getProjectPath();
        // Either permission is enough; the request is refused only when the user lacks both, and
        // licensing is ignored in both checks.
        if (!AccessControl.hasGeneralPermissionIgnoringLicense(httpServletRequest, TrackerType.CATEGORY_ADMIN.ADMIN,
                projectPath)
                && !AccessControl.hasGeneralPermissionIgnoringLicense(httpServletRequest,
                        PlanningAppFolderType.CATEGORY_ADMIN.ADMIN, projectPath)) {
            throw new RBACPermissionDeniedException();
        }

        FieldService fs = ServiceUtil.getFieldService();
        String childTrackerKey = httpServletRequest.getParameter("childTracker");
        // The parameter is passed to TrackerKey as it stands, and the field is always looked up by
        // the fixed name "status".
        FieldDO statusField = fs.getFieldData(new TrackerKey(childTrackerKey), "status", sessionKey);
        // Every value the status field holds is handed to the renderer as a list.
        JSONObject json = FieldJSONRenderer.renderFieldValues(statusField,
                Arrays.asList(statusField.getFieldValues()), null);

        // The JSON is stored as a string in a request attribute, so the "json" forward can write
        // it out.
        httpServletRequest.setAttribute("json", json.toJSONString());
        return findForward(actionMapping, "json");
    }
}
