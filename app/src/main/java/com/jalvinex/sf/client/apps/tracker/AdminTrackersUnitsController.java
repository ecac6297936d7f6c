/*
 * Loads the project's unit system through the tracker service and stores it in the request as
 * trackerUnitList. It also stores the GUID of the base unit, read from the first unit. A missing
 * object surfaces as SfSystemException.
 */
package com.jalvinex.sf.client.apps.tracker;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.tracker.service.TrackerService;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.tracker.TrackerUnitDO;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.tiles.ComponentContext;
import org.apache.struts.tiles.Controller;

/**
 * Get the unit list for the tracker admin page.
 */
public class AdminTrackersUnitsController implements Controller {
    private static final String TRACKER_UNIT_LIST = "trackerUnitList";

    public void perform(ComponentContext context, HttpServletRequest request,
                        HttpServletResponse response, ServletContext servletContext)
            throws ServletException, IOException {
        try {
            TrackerService tracker = ServiceUtil.getTrackerService();
            ProjectKey projectKey = RequestUtil.getProjectKey(request);
            UserSessionKey sessionKey = SessionManager.getUserSessionKey(request.getSession());

            // The list must hold at least one unit: the base unit is read from index 0, and an
            // empty list throws IndexOutOfBoundsException, which this method does not catch.
            List<TrackerUnitDO> units = tracker.getUnitSystem(projectKey, new UserSessionKey[]{sessionKey});
            request.setAttribute(TRACKER_UNIT_LIST, units);

            // base unit of the unit system, taken from the first unit
            request.setAttribute("baseUnitId", units.get(0).getBaseUnitId().getGuid());
        } catch (NoSuchObjectException e) {
            // perform may only throw ServletException or IOException, so the checked exception is
            // wrapped.
            throw new SfSystemException(e);
        }
    }
}
