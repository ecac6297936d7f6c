/*
 * Collects what a tracker summary page needs and stores it as request attributes for the Tiles
 * view to render. It reads the tracker, project and user session from the request, loads the
 * tracker's data and the project's units, and indexes those units by GUID. It also records whether
 * the user may create artifacts in the current folder.
 */
package com.jalvinex.sf.client.apps.tracker;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.tracker.service.TrackerService;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.tracker.TrackerDO;
import com.jalvinex.sf.server.services.tracker.TrackerUnitDO;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.TrackerKey;
import com.jalvinex.sf.server.types.TrackerType;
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
 * Controller that displays the tracker summary.
 *
 **/
public class ArtifactSummaryController implements Controller {

    /* (non-Javadoc)
     * @see org.apache.struts.tiles.Controller#perform
     */
    public void perform(
            ComponentContext tileContext,
            HttpServletRequest request,
            HttpServletResponse response,
            ServletContext servletContext) throws ServletException, IOException {

        try {
            // The cast assumes the folder in the request is a tracker; any other key type fails
            // with a ClassCastException before any service call is made.
            TrackerKey trackerKey = (TrackerKey) RequestUtil.getFolderKey(request);
            TrackerService tracker = ServiceUtil.getTrackerService();
            ProjectKey projectKey = RequestUtil.getProjectKey(request);
            UserSessionKey sessionKey = SessionManager.getUserSessionKey(request.getSession());
            // Any NoSuchObjectException from the service calls in this block ends in the catch
            // below, and no attributes set up to that point are removed.
            TrackerDO trackerDO = tracker.getTrackerData(trackerKey, false, sessionKey);
            // Keyed by the unit key's GUID, which is the same form stored as "defaultTrackerUnit"
            // below, so the page can look the default up.
            Map<String, TrackerUnitDO> trackerUnitMap = new HashMap();                                        
            // Units are listed for the whole project, while the default unit below comes from this
            // tracker's own data.
            List<TrackerUnitDO> trackerUnitList = tracker.getUnitSystem(projectKey, sessionKey);
            for(TrackerUnitDO trackerUnit : trackerUnitList){
                // If two units share a GUID, the later one in the list replaces the earlier in the
                // map.
                trackerUnitMap.put(trackerUnit.key().getGuid(), trackerUnit);
            }
            
            // Only the GUID string is stored, the same form used as keys in the map.
            request.setAttribute("defaultTrackerUnit", trackerDO.getTrackerUnitId().getGuid());
            // The list keeps the service's order for iteration, and the map serves lookups by
            // GUID.
            request.setAttribute("trackerUnits", trackerUnitList);
            request.setAttribute("trackerUnitsMap", trackerUnitMap);

            // check that the user has permission to clone an artifact           
            if(AccessControl.hasPermission(request, TrackerType.CATEGORY_CREATE.CREATE_ARTIFACT,
                    RequestUtil.getFolderPath(request))){
                // An attribute is set on both branches, so the page always finds a Boolean rather
                // than null.
                request.setAttribute("hasCloneArtifactPermission", Boolean.TRUE);
            }
            else{
                request.setAttribute("hasCloneArtifactPermission", Boolean.FALSE);
            }
                
            // Read from the same TrackerDO fetched above, so no further service call is made.
            request.setAttribute("autosumForeign", trackerDO.getAutosumForeignChildren());
        } catch (NoSuchObjectException e) {
            // Rethrown unchecked because perform may only throw ServletException or IOException.
            throw new SfSystemException(e);
        }
    }
}
