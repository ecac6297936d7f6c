/*
 * Records the navigation pane height sent by the browser in the user's preferences. The value
 * lives in a map from project guid to height string, stored under "projectTrackerNavHeightMap" on
 * the project's tracker application folder. The action reads that map, puts the new value in it,
 * and writes the whole map back. The outcome goes into the "actionResponse" request attribute as
 * "success" or "noperm", and the same "response" forward is returned in every case.
 */
package com.jalvinex.sf.client.apps.tracker;

import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.TrackerAppFolderKey;
import com.jalvinex.sf.server.types.TrackerAppFolderType;
import com.jalvinex.sf.server.types.TrackerApplication;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Stores the changed height of the tracker navigation pane per project
 * in the user's preferences.
 */
public class SaveNavSizeAction extends AbstractAction
{
    public static final String PARAM_NAV_HEIGHT = "navHeight";
    public static final String ATTR_ACTION_RESPONSE = "actionResponse";

    public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm,
            HttpServletRequest request, HttpServletResponse response)
            throws NoSuchObjectException
    {
        UserSessionKey sessionKey = getSessionKey();
        String username = getUserName();
        ProjectKey projectKey = getProjectKey();
        ProjectPath projectPath = getProjectPath();

        try
        {
            FolderPath trackerAppFolderPath = TrackerApplication
                    .getApplicationFolder(projectPath);
            // Permission is checked on the path before the key lookup; a denial is caught below
            // and reported as "noperm" instead of being thrown.
            AccessControl.checkPermission(request, TrackerAppFolderType.CATEGORY_VIEW.VIEW,
                    trackerAppFolderPath);
            TrackerAppFolderKey trackerAppFolderKey = (TrackerAppFolderKey) getCoreService()
                    .getObjectKey(trackerAppFolderPath, new UserSessionKey[] { sessionKey });

            Map<String, String> projectTrackerNavHeightMap = null;
            // An invalid username while reading is ignored, and like a missing preference it
            // leaves the map null, so a new empty map is started.
            try
            {
                projectTrackerNavHeightMap = (Map) getCoreService().getPreferenceValue(
                        TrackerAppFolderType.getType(), username, trackerAppFolderKey,
                        "projectTrackerNavHeightMap",
                        new UserSessionKey[] { sessionKey });
            }
            catch (InvalidUsernameException ie)
            {
            }
            if (projectTrackerNavHeightMap == null)
            {
                projectTrackerNavHeightMap = new HashMap<String, String>();
            }

            String navHeight = request.getParameter(PARAM_NAV_HEIGHT);
            // Keyed by project guid, so one map holds a height for each project; the parameter is
            // stored exactly as received, with no parsing.
            projectTrackerNavHeightMap.put(projectKey.getGuid(), navHeight);

            try
            {
                // The whole map is written back, replacing the previous value. An invalid username
                // is ignored here too, and the response still reports "success".
                getCoreService().setPreference(TrackerAppFolderType.getType(), username,
                        trackerAppFolderKey, "projectTrackerNavHeightMap",
                        projectTrackerNavHeightMap, new UserSessionKey[] { sessionKey });
            }
            catch (InvalidUsernameException ie)
            {
            }

            request.setAttribute(ATTR_ACTION_RESPONSE, "success");
        }
        catch (RBACPermissionDeniedException re)
        {
            request.setAttribute(ATTR_ACTION_RESPONSE, "noperm");
        }

        // A missing project or folder object is not caught and propagates as
        // NoSuchObjectException.
        return findForward(actionMapping, "response");
    }
}
