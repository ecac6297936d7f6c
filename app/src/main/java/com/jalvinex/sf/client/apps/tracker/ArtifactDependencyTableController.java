/*
 * Fills the request for one dependency table: the tracker's default unit GUID, the project's unit
 * list, a GUID-to-unit map, the dependency list page named by the tile's listName attribute, and a
 * JavaScript-ready add-children URL. Any exception during these lookups is only logged, so the URL
 * attribute is set even when the table data is missing.
 */
package com.jalvinex.sf.client.apps.tracker;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.tracker.service.TrackerService;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.client.util.UiUtil;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.tracker.ArtifactDependencyList;
import com.jalvinex.sf.server.services.tracker.TrackerDO;
import com.jalvinex.sf.server.services.tracker.TrackerUnitDO;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.TrackerKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.IOException;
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
 * Displays a table of artifacts in either the "parent" or "child" list of dependencies section
 */
public class ArtifactDependencyTableController implements Controller {

    private static final Logger smLogger = Logger.getLogger(ArtifactDependencyTableController.class);

    public void perform(ComponentContext tileContext, HttpServletRequest request, HttpServletResponse response, ServletContext servletContext) throws ServletException, IOException {
        try {

            // The cast requires the request's folder to be a tracker; any other key type throws
            // ClassCastException, which the catch below logs.
            TrackerKey trackerKey = (TrackerKey) RequestUtil.getFolderKey(request);

            TrackerService tracker = ServiceUtil.getTrackerService();
            ProjectKey projectKey = RequestUtil.getProjectKey(request);
            UserSessionKey sessionKey = SessionManager.getUserSessionKey(request.getSession());
            TrackerDO trackerDO = tracker.getTrackerData(trackerKey, false, sessionKey);

            // The map is keyed by GUID, the same form stored in defaultTrackerUnit; if two units
            // share a GUID, the later one in the list wins.
            Map<String, TrackerUnitDO> trackerUnitMap = new HashMap<String, TrackerUnitDO>();
            List<TrackerUnitDO> trackerUnitList = tracker.getUnitSystem(projectKey, sessionKey);
            for (TrackerUnitDO trackerUnit : trackerUnitList) {
                trackerUnitMap.put(trackerUnit.key().getGuid(), trackerUnit);
            }
            request.setAttribute("defaultTrackerUnit", trackerDO.getTrackerUnitId().getGuid());
            request.setAttribute("trackerUnits", trackerUnitList);
            request.setAttribute("trackerUnitsMap", trackerUnitMap);
            // The page is read from the attribute named listName plus Page, so a listName of
            // parentList reads parentListPage; if that attribute is absent, list is set to null.
            String listName = (String) tileContext.getAttribute("listName");
            ArtifactDependencyList listpage = (ArtifactDependencyList) request.getAttribute(listName + "Page");
            request.setAttribute("list", listpage);
        }
        catch (Exception e) {
            smLogger.error(e.getMessage(), e);
        }
        
        // Built the same way as chooseParent in ArtifactDependenciesController, but with
        // type=children, and the empty catch path still reaches it.
        Map params = new HashMap();
        params.put("type", "children");
        String chooseChildren = UiUtil.generateUrlForJavascript(request.getContextPath(), "/tracker", "/do/addDependency", RequestUtil.getRequestPath(request), params);
        request.setAttribute("chooseChildren", chooseChildren);
    }

}
