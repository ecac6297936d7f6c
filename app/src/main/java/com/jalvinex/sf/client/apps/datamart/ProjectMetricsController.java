/*
 * Picks one project-wide datamart report per object type for the project metrics tile, keeping the
 * one with the finest time scale. It hands the resulting list to the view as the reportsList
 * attribute.
 */
package com.jalvinex.sf.client.apps.datamart;

import com.galroto.ctf.datamart.service.DatamartService;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.datamart.DatamartReportDO;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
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
 * Controller class for project's metrics tile.
 *
 */
public class ProjectMetricsController implements Controller {

    public void perform(ComponentContext componentContext, HttpServletRequest request, HttpServletResponse response,
                        ServletContext servletContext) throws ServletException, IOException {


        UserSessionKey sessionKey = SessionManager.getUserSessionKey(request);
        DatamartService datamart = ServiceUtil.getDatamartService();

        Collection<DatamartReportDO> allReports = datamart.getAllProjectWideReports(new UserSessionKey[]{sessionKey});

        // get the report with highest resolution per object type
        Map<String, DatamartReportDO> reports = new HashMap<String, DatamartReportDO>();

        // A report replaces the stored one only when DatamartUtils.hasFinerResolution says it is
        // finer. For one object type arriving as week, day, month, day replaces week and month
        // then loses to day. Equal scales are never finer, so the first report seen is kept.
        for (DatamartReportDO report : allReports) {
            if (reports.containsKey(report.getObjectType())) {
                if (DatamartUtils.hasFinerResolution(report, reports.get(report.getObjectType()))) {
                    reports.put(report.getObjectType(), report);
                } else {
                    continue;
                }
            } else {
                reports.put(report.getObjectType(), report);
            }
        }
        List<DatamartReportDO> reportList = new ArrayList<DatamartReportDO>();
        // The list follows HashMap iteration order, so the order of object types is not defined.
        reportList.addAll(reports.values());

        request.setAttribute("reportsList", reportList);
    }

}
