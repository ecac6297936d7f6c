package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.core.service.CoreService;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.core.MostActiveProjectList;
import com.jalvinex.sf.server.services.core.MostActiveProjectRow;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.IOException;
import java.util.Iterator;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.tiles.ComponentContext;
import org.apache.struts.tiles.Controller;

/**
 * Tile controller that exports up to five most active projects. Activity counts are rescaled into
 * 1..59, with 1 as the lowest value.
 */
public class MostActiveProjectsController implements Controller {
    /*
     * scales activity counts into buckets below the limit of 60, at least 1
     */
    public void perform(ComponentContext componentContext, HttpServletRequest servletRequest, HttpServletResponse servletResponse,
            ServletContext servletContext) throws ServletException, IOException {
        // Index 0 is taken as the highest and the last row as the lowest, so rows are expected in
        // descending activity order.
        MostActiveProjectList mostActiveProjects = getCoreService().listMostActiveProjects(5,
                new UserSessionKey[]{SessionManager.getUserSessionKey(servletRequest.getSession())});

        long offset = 0;
        long limit = 60;

        long highest = 0;

        // An empty list is exported unchanged.
        if (mostActiveProjects.size() == 0) {
            servletRequest.setAttribute("mostActiveList", mostActiveProjects);
            return;
        }

        if (mostActiveProjects.size() == 1) {
            // With one row the offset stays 0. Example: count 10 gives 10*60/11 = 54.
            highest = mostActiveProjects.get(0).getActivityCount();
        } else {
            // take highest, lowest, and middle
            MostActiveProjectRow hRow = mostActiveProjects.get(0);
            MostActiveProjectRow mRow = mostActiveProjects.get(mostActiveProjects.size() / 2);
            MostActiveProjectRow lRow = mostActiveProjects.get(mostActiveProjects.size() - 1);

            highest = hRow.getActivityCount();
            long lowest = lRow.getActivityCount().intValue();

            // use average of hightest and middle (should be higher than median)
            long h = (highest + mRow.getActivityCount()) / 2;
            // use average of lowest and middle (should be lower than median)
            long l = (lowest + mRow.getActivityCount()) / 2;

            // if l is not at least 2/3 the size of h
            if (l < ((h * 2) / 3)) {
                // offset at 2/3 of max
                offset = (h * 2) / 3;
                // the divisor will be = highest - offset (+ one for an added safety)
                // the mulitplier is the limit (60)
            } else {
                // not much distribution, don't use an offset
                offset = lowest;
            }
        }

        // The rows are the same objects as in mostActiveProjects and get their counts overwritten, so
        // mostActiveProjects ends up holding scaled counts too.
        MostActiveProjectList res = new MostActiveProjectList();
        res.setColumnNames(new String[]{"title", "projectPathString", "activityCount"});
        for (Iterator iterator = mostActiveProjects.iterator(); iterator.hasNext();) {
            MostActiveProjectRow row = (MostActiveProjectRow) iterator.next();
            long ac = row.getActivityCount().intValue();

            // Example with counts 90,70,60,40,30: h=75, l=45, and 45 < 50, so the offset is 50. 90
            // gives 40*60/41 = 58, and 30 gives -29. The +1 keeps the divisor at least 1 and the
            // top value below 60.
            long aCount = ((ac - offset) * limit) / (highest - offset + 1);
            // Counts at or below the offset come out zero or negative and are raised to 1.
            Long newAC = new Long(aCount < 1 ? 1 : aCount);
            row.setActivityCount(newAC);
            res.add(row);
        }

        // export to jsp
        servletRequest.setAttribute("mostActiveList", res);
    }

    private CoreService getCoreService() {
        return ServiceUtil.getCoreService();
    }
}
