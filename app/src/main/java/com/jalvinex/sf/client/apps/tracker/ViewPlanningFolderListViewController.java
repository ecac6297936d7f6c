/*
 * Tiles controller that prepares the artifact listing of one planning folder before the page is
 * drawn. It reads the folder key from the request and asks the tracker service for that folder's
 * artifacts with the current user's session. The list goes to DataListUtil and is exposed, with
 * its request path, its size and the cut and paste permission constants, as request attributes.
 * Permission data for the page is filled in last. The four checked service exceptions are each
 * wrapped in SfSystemException, so the page sees one failure type for them.
 */
package com.jalvinex.sf.client.apps.tracker;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.tracker.service.TrackerService;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.common.listing.DataListUtil;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.tracker.ArtifactDetailList;
import com.jalvinex.sf.server.types.ArtifactType;
import com.jalvinex.sf.server.types.PlanningFolderKey;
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
 * Controller component to fetch the artifact list of a planning folder.
 *
 * @see org.apache.struts.tiles.Controller
 */
public class ViewPlanningFolderListViewController implements Controller {

    /**
     * Initialize the artifact list of the planning folder.
     *
     * @param componentContext
     *                the current component context
     * @param httpServletRequest
     *                current servlet request
     * @param httpServletResponse
     *                current servlet response
     * @param servletContext
     *                current servlet context
     * @throws ServletException
     *                 if an exception occurs
     * @throws IOException
     *                 if an exception occurs
     */
    public void perform(ComponentContext componentContext, HttpServletRequest httpServletRequest,
            HttpServletResponse httpServletResponse, ServletContext servletContext) throws ServletException, IOException {
        try {
            TrackerService trackerApp = ServiceUtil.getTrackerService();
            UserSessionKey sessionKey = SessionManager.getUserSessionKey(httpServletRequest.getSession());
            // get artifactList
            PlanningFolderKey planningFolderKey = (PlanningFolderKey) com.jalvinex.sf.common.util.RequestUtil.getFolderKey(httpServletRequest);
            ArtifactDetailList artifacts = trackerApp.listArtifactsInPlanningFolder(planningFolderKey, null, null, false, false,
                    sessionKey);
            DataListUtil.prepareDataList(httpServletRequest, "planning", "artifactList", artifacts);
            httpServletRequest.setAttribute("artifactList", artifacts);
            httpServletRequest.setAttribute("artifactPath", com.jalvinex.sf.common.util.RequestUtil.getRequestPath(httpServletRequest));
            // artifactListSize is the count of the returned list, boxed to an Integer attribute.
            httpServletRequest.setAttribute("artifactListSize", artifacts.size());
            // The cut action is tied to the artifact delete permission category and the paste
            // action to the tracker edit category.
            httpServletRequest.setAttribute("cutOperation", ArtifactType.CATEGORY_DELETE.DELETE);
            httpServletRequest.setAttribute("pasteOperation", TrackerType.CATEGORY_EDIT.EDIT);

            // Populate artifacts permission via AccessControl class
            AccessControl.populatePermissionMapMonitoring(httpServletRequest);

        } catch (RBACPermissionDeniedException arpdex) {
            // Each checked exception from the calls above is wrapped in the same way; unchecked
            // exceptions, such as a failed cast, pass through unwrapped.
            throw new SfSystemException(arpdex);
        } catch (NoSuchObjectException arpdex) {
            throw new SfSystemException(arpdex);
        } catch (SearchQuerySyntaxException sqsex) {
            throw new SfSystemException(sqsex);
        } catch (PermissionDeniedException pdex) {
            throw new SfSystemException(pdex);
        }
    }
}
