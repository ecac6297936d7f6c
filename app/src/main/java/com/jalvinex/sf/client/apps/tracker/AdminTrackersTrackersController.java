/*
 * Fills the request for the tracker list part of the admin page. It checks the user's tracker
 * admin and delete permissions for the current project without regard to license and exposes both
 * as true/false strings. It then fetches the project's trackers with the session key and stores
 * them either through DataListUtil or directly, along with the tracker application folder. Checked
 * service exceptions are rethrown as SfSystemException.
 */
package com.jalvinex.sf.client.apps.tracker;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.tracker.service.TrackerService;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.common.listing.DataListUtil;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.tracker.TrackerList;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.TrackerApplication;
import com.jalvinex.sf.server.types.TrackerType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.tiles.ComponentContext;
import org.apache.struts.tiles.Controller;

/**
 * Get the list of trackers for the admin page.
 */
public class AdminTrackersTrackersController implements Controller {

    /**
     * Request attribute name under which the tracker list is stored on both branches below.
     */
    private static final String TRACKER_LIST = "adminTrackerList";

    public AdminTrackersTrackersController() {
        super();
    }

    public void perform(ComponentContext context, HttpServletRequest request,
                        HttpServletResponse response, ServletContext servletContext)
            throws ServletException, IOException {
        try {
            TrackerService tracker = ServiceUtil.getTrackerService();
            ProjectPath projectPath = RequestUtil.getProjectPath(request);
            ProjectKey projectKey = RequestUtil.getProjectKey(request);
            UserSessionKey sessionKey = SessionManager.getUserSessionKey(request.getSession());

            // do not check license for the tracker admin check
            boolean hasTrackerAdminPermissions = AccessControl.hasGeneralPermissionIgnoringLicense(request,
                    TrackerType.CATEGORY_ADMIN.ADMIN,
                    projectPath);
            boolean hasTrackerDeletePermissions = AccessControl.hasGeneralPermissionIgnoringLicense(request,
                    TrackerType.CATEGORY_DELETE.DELETE,
                    projectPath);
            // Stored as strings rather than Booleans, so views receive the text true or false.
            request.setAttribute("hasTrackerDeletePermissions", Boolean.toString(hasTrackerDeletePermissions));
            request.setAttribute("hasTrackerAdminPermissions", Boolean.toString(hasTrackerAdminPermissions));

            TrackerList trackerList = tracker.listTrackers(projectKey, new UserSessionKey[]{sessionKey});
            // A user with delete but not admin permission gets the list prepared through
            // DataListUtil under the tracker key; admins, and users holding both or neither
            // permission, get the raw TrackerList.
            if (!hasTrackerAdminPermissions && hasTrackerDeletePermissions) {
                DataListUtil.prepareDataList(request, "tracker", TRACKER_LIST, trackerList);
            } else {
                request.setAttribute(TRACKER_LIST, trackerList);
            }
            // Tracker application folder of this project, exposed as createTrackerPath.
            request.setAttribute("createTrackerPath", TrackerApplication.getApplicationFolder(projectPath));
        } catch (RBACPermissionDeniedException e) {
            // Both checked exceptions are wrapped in SfSystemException because perform's signature
            // only allows ServletException and IOException.
            throw new SfSystemException(e);
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }
    }
}
