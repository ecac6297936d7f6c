/*
 * Puts the trackers a user may see in a project into the trackerList request attribute, along with
 * a map of which of them allow creating artifacts. perform reads the session and project keys from
 * the request and delegates to the public static populateTrackers, which can also be called
 * directly with other keys.
 */
package com.jalvinex.sf.client.apps.tracker;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.dataobject.tracker.TrackerData;
import com.galroto.ctf.tracker.service.TrackerService;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.TrackerType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.tiles.ComponentContext;
import org.apache.struts.tiles.Controller;

/**
 * Populates the tracker list.
 */
public class TrackerNavController implements Controller {
    //~ Static fields/initializers /////////////////////////////////////////////

    private static final String TRACKER_LIST = "trackerList";

    //~ Methods ////////////////////////////////////////////////////////////////

    /**
     * @see Controller#perform(ComponentContext,HttpServletRequest,HttpServletResponse,ServletContext)
     */
    public void perform(ComponentContext componentContext, HttpServletRequest request,
                        HttpServletResponse servletResponse, ServletContext context)
            throws ServletException, IOException {
        UserSessionKey sessionKey = SessionManager.getUserSessionKey(request.getSession());
        ProjectKey projectKey = RequestUtil.getProjectKey(request);
        populateTrackers(request, sessionKey, projectKey);
    }

    /**
     * Populates the trackers of a project.
     *
     * @param request    the request object
     * @param sessionKey the session key
     * @param projectKey the project the trackers are associated with
     */
    public static void populateTrackers(HttpServletRequest request, UserSessionKey sessionKey,
                                        ProjectKey projectKey) {
        TrackerService trackerApp = ServiceUtil.getTrackerService();

        List<TrackerData> trackerList;
        try {
            // Trackers come back already filtered by RBAC for the session. The create-artifact map
            // is built only when this call succeeds, so the permission fallbacks below set no
            // createArtfPermission attribute.
            trackerList = trackerApp.listTrackersWithRBAC(projectKey, new UserSessionKey[] {sessionKey});
            populateCreateArtfPermissions(request, trackerList);
        } catch (RBACPermissionDeniedException e) {
            // no permission - no trackers to be shown
            trackerList = Collections.emptyList();
        } catch (NoSuchObjectException e) {
            // A missing project is a system failure. The two permission cases instead fall back to
            // an empty list and the page shows no trackers.
            throw new SfSystemException(e);
        } catch (PermissionDeniedException e) {
            // The user does not have permissions to view any trackers
            trackerList = Collections.emptyList();
        }
        // This is reached on every path that does not throw, so the view can rely on trackerList
        // being present, though it may be empty.
        request.setAttribute(TRACKER_LIST, trackerList);
    }

    /**
     * Maps each tracker id to whether the user holds CREATE_ARTIFACT on that tracker's folder
     * path. For example, two trackers with permission only on the first give {id1: true, id2:
     * false}. An empty list stores an empty map, and a repeated id keeps the last result.
     */
    private static void populateCreateArtfPermissions(HttpServletRequest request, List<TrackerData> trackerList) {
        Map<String, Boolean> createArtfPermMap = new HashMap<String, Boolean>();
        boolean hasPerm = false;
        for (TrackerData trackerData : trackerList) {
            hasPerm = AccessControl
                    .hasPermission(request, TrackerType.CATEGORY_CREATE.CREATE_ARTIFACT, trackerData.getFolderPath());
            createArtfPermMap.put(trackerData.getId(), hasPerm);
        }
        request.setAttribute("createArtfPermission",createArtfPermMap);
    }
}
