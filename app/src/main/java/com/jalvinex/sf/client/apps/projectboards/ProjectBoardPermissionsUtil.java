package com.jalvinex.sf.client.apps.projectboards;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.tracker.service.TrackerService;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.common.user.UserConstants;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.tracker.TrackerList;
import com.jalvinex.sf.server.services.tracker.TrackerRow;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.PlanningAppFolderType;
import com.jalvinex.sf.server.types.PlanningApplication;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.TrackerAppFolderType;
import com.jalvinex.sf.server.types.TrackerApplication;
import com.jalvinex.sf.server.types.TrackerType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.json.simple.JSONObject;

/**
 * This class has helper methods for creating permissions required for various operations. 
 * This creates permissions for viewing, ranking and creating artifacts from UI.
 *
 */
public class ProjectBoardPermissionsUtil {
    /**
     * Request attribute name for the permissions JSON. Whatever reads the attribute must use this
     * same name.
     */
    public static final String BOARD_PERMISSIONS = "board_permissions";

    /**
     * This method is responsible for framing the permissions for various planning operations like view, rank and
     * create artifact.
     * @param request HttpServletRequest
     * @param projectPath ProjectPath
     * @param sessionKey UserSessionKey
     * @throws RBACPermissionDeniedException
     */
    public static void setPlanningPermissions(HttpServletRequest request, ProjectPath projectPath,
            UserSessionKey sessionKey) throws RBACPermissionDeniedException {

        FolderPath trackerAppFolderPath = TrackerApplication.getApplicationFolder(projectPath);
        FolderPath planningAppFolderPath = PlanningApplication.getApplicationFolder(projectPath);

        Map<String, Boolean> permissionsMap = new HashMap<String, Boolean>();
        // Each entry is keyed by its operation string, so the client looks up permissions by
        // operation name.
        permissionsMap.put(TrackerAppFolderType.CATEGORY_VIEW.VIEW.getOperationString(), AccessControl.hasPermission(
                request, TrackerAppFolderType.CATEGORY_VIEW.VIEW, trackerAppFolderPath));
        permissionsMap.put(PlanningAppFolderType.CATEGORY_ADMIN.RANK.getOperationString(), AccessControl
                .hasPermission(request, PlanningAppFolderType.CATEGORY_ADMIN.RANK, planningAppFolderPath));
        // True only when the session key equals the anonymous session key.
        permissionsMap.put("isAnonymousUser", UserConstants.ANONYMOUS_USERSESSION_KEY.equals(sessionKey));
        permissionsMap.put(TrackerType.CATEGORY_CREATE.CREATE_ARTIFACT.getOperationString(),
                hasArtifactCreatePermission(request, sessionKey));

        JSONObject permissions = PlanningBoardJSONUtil.renderPlanningColumnPermissions(permissionsMap);
        request.setAttribute(BOARD_PERMISSIONS, permissions);
    }

    /**
     * Checks whether the user may create artifacts in any tracker of the project.
     * @param request HttpServletRequest
     * @param sessionKey UserSessionKey
     * @return boolean
     * @throws RBACPermissionDeniedException
     */
    private static boolean hasArtifactCreatePermission(HttpServletRequest request, UserSessionKey sessionKey)
            throws RBACPermissionDeniedException {
        TrackerService tracker = ServiceUtil.getTrackerService();
        ProjectKey projectKey = RequestUtil.getProjectKey(request);
        // Stays false if the project has no trackers or the tracker list cannot be fetched.
        boolean hasCreatePermission = false;
        try {
            TrackerList trackerList = tracker.listTrackers(projectKey, new UserSessionKey[] { sessionKey });
            Iterator iterator = trackerList.iterator();
            while (iterator.hasNext()) {
                TrackerRow trackerRow = (TrackerRow) iterator.next();
                if (AccessControl.hasPermission(request, TrackerType.CATEGORY_CREATE.CREATE_ARTIFACT, trackerRow
                        .getPath())) {
                    hasCreatePermission = true;
                    // One tracker that allows creation is enough, so the loop stops at the first
                    // match.
                    break;
                }
            }
        }
        catch (NoSuchObjectException e) {
            // Simply return no permission here.
        }
        return hasCreatePermission;
    }
}
