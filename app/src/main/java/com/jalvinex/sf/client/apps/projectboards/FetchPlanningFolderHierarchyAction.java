/*
 * Returns the project's planning folder tree as JSON under "values", after a tracker view check on
 * the project's tracker application folder. Unlike its neighbours it catches nothing, so a
 * permission denial is thrown out of protectedExecute instead of becoming a refresh payload.
 */
package com.jalvinex.sf.client.apps.projectboards;

import com.jalvinex.sf.client.common.JSONRenderer;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.TrackerAppFolderType;
import com.jalvinex.sf.server.types.TrackerApplication;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.simple.JSONObject;

public class FetchPlanningFolderHierarchyAction extends AbstractProjectBoardsAction {

    @Override
    public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm,
            HttpServletRequest request, HttpServletResponse response)
            throws RBACPermissionDeniedException {
        JSONObject pfHierarchyTree = JSONRenderer.createJSONObject("render");
        UserSessionKey sessionKey = getSessionKey();
        ProjectPath projectPath = getProjectPath();
        FolderPath trackerAppFolderPath = TrackerApplication.getApplicationFolder(projectPath);
        AccessControl.checkPermission(request, TrackerAppFolderType.CATEGORY_VIEW.VIEW, trackerAppFolderPath);
        
        // Only the "children" entry of the helper's rendered hierarchy is sent, so any other keys
        // of that object stay out of the response.
        pfHierarchyTree
                .put("values", PlanningBoardHelperUtil.renderPlanningFolderHierarchy(request, sessionKey, projectPath).get("children"));
        request.setAttribute("json", pfHierarchyTree);
        return findForward(actionMapping, "json");
    }

}
