package com.jalvinex.sf.client.apps.projectboards;

import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.common.preferences.PlanningBoardColumnPreferences;
import com.jalvinex.sf.client.common.preferences.PlanningBoardColumnSetting;
import com.jalvinex.sf.client.common.preferences.PreferenceType;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.PlanningApplication;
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
 * This action gets fired for post requests of planning board column settings. This will 
 * just parse the post data and update the user preferences accordingly.
 */
public class PlanningBoardColumnSettingsAction extends AbstractProjectBoardsAction {

    /**
     * This method will be used to fetch post data and update the user preferences accordingly.
     * @param mapping ActionMapping
     * @param form ActionForm
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     * @return ActionForward null no specific forward needs to be done we restrict any response.
     * @throws RBACPermissionDeniedException
     */
    @Override
    public ActionForward protectedExecute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws RBACPermissionDeniedException {

        FolderPath trackerAppFolderPath = TrackerApplication.getApplicationFolder(getProjectPath());
        // Saving one's own column layout needs only tracker view permission, not rank permission.
        AccessControl.checkPermission(request, TrackerAppFolderType.CATEGORY_VIEW.VIEW, trackerAppFolderPath);

        FolderPath appFolder = PlanningApplication.getApplicationFolder(getProjectPath());
        FolderKey appFolderKey = getCoreService().getFolderKey(appFolder, new UserSessionKey[] { getSessionKey() });
        JSONObject jsonData = getJSONPostData(request);
        List<PlanningBoardColumnSetting> columnSettings = PlanningBoardJSONUtil
                .getPlanningColumnSelectionSettings(jsonData);

        // Uses the same preference type, folder guid and "projectBoards" key that
        // PlanningBoardAction reads, so the saved layout is what the board renders next.
        PlanningBoardColumnPreferences preferences = PlanningBoardColumnPreferences.getPreferences(request,
                PreferenceType.PLANNING_BOARD_COLUMNS, appFolderKey.getGuid(), "projectBoards");
        preferences.setColumnSettings(columnSettings);
        preferences.saveUserPreferences(request);
        // A null forward tells Struts that no view follows, so the client receives no response
        // body.
        return null;
    }
}
