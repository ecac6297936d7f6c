/*
 * Builds the localized label sets, as JSON objects, that chart views display. Each public method
 * starts from the shared labels of getCommonChartLabels (project and team or planning folder
 * titles, a timestamp, button texts, help topic and URL base) and then adds the keys its chart
 * needs. Texts come from the "planning" message bundle through getString, except the priority
 * categories, which come from "tracker". Everything is read from the given servlet request, so
 * that request's locale, user, time zone and attributes shape the result.
 */
package com.galroto.ctf.saturn.client.apps.chart;

import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.common.util.DateUtil;
import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.user.UserDO;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.enterprise.context.Dependent;
import javax.servlet.http.HttpServletRequest;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

@Dependent
public class ChartSummaryHelper {

    /**
     * Adds the totalOpen and totalClosed names, which GetTeamSummaryOpenVsClosedChartData also
     * reuses as the row names of its chart data.
     */
    public JSONObject getOpenVsClosedChartLabels (HttpServletRequest httpServletRequest, 
            String projectName, String objectName, boolean isForTeam) {
        JSONObject labels = getCommonChartLabels(httpServletRequest, projectName, 
                objectName, isForTeam);
        labels.put("title0", getString(httpServletRequest, "chart.title.open_vs_closed"));
        labels.put("count", getString(httpServletRequest, "chart.open_vs_closed.count"));
        labels.put("state", getString(httpServletRequest, "chart.open_vs_closed.state"));
        labels.put("totalOpen", getString(httpServletRequest, "chart.open_vs_closed.open"));
        labels.put("totalClosed", getString(httpServletRequest, "chart.open_vs_closed.closed"));
        return labels;
    }
    
    public JSONObject getOpenByPriorityChartLabels (HttpServletRequest httpServletRequest, 
            String projectName, String objectName, boolean isForTeam) {
        JSONObject labels = getCommonChartLabels(httpServletRequest, projectName, 
                objectName, isForTeam);
        labels.put("title0", getString(httpServletRequest, "chart.title.open_by_priority"));
        labels.put("count", getString(httpServletRequest, "chart.open_by_priority.count"));
        labels.put("state", getString(httpServletRequest, "chart.open_by_priority.state"));
        
        JSONArray categories = new JSONArray();
        String category = null;
        // Builds six priority names in the order value.1 to value.5 and then value.0, because i %
        // 6 keeps 1 to 5 as they are and maps 6 to 0.
        for (int i=1; i<=6; i++) {
            category = MessageUtil.renderString(httpServletRequest, "tracker", 
                    "artifact.priority.value." + i % 6);       
            categories.add(category);          
        }
       labels.put("categories", categories);
        return labels;
    }
    
    /**
     * Adds the burndown axis and legend names plus the startDate label. Here pfPath fills title2
     * the same way objectName does in the other methods.
     */
    public JSONObject getReleaseBurndownChartLabels (HttpServletRequest httpServletRequest, 
            String projectName, String pfPath, boolean isForTeam) {
        JSONObject labels = getCommonChartLabels(httpServletRequest, projectName, 
                pfPath, isForTeam);
        labels.put("title0", getString(httpServletRequest, "chart.title.release_burndown"));
        labels.put("points", getString(httpServletRequest, "chart.release_burndown.points"));
        labels.put("avgVelocity", getString(httpServletRequest, "chart.release_burndown.avg_velocity"));
        labels.put("pointsPerIteration", getString(httpServletRequest, 
                "chart.release_burndown.points_per_iteration"));
        labels.put("effortUnits", getString(httpServletRequest, "chart.release_burndown.effort_units"));
        labels.put("iteration", getString(httpServletRequest, "chart.release_burndown.iteration"));
        labels.put("startDate", getString(httpServletRequest, "planning.start_date.fieldname"));
        return labels;
    }
    
    /**
     * Each title is a localized prefix, a space and a value. title2 uses the team prefix when
     * isForTeam is true and the planning folder path prefix otherwise.
     */
    private static JSONObject getCommonChartLabels(HttpServletRequest httpServletRequest, 
            String projectName, String objectName, boolean isForTeam) {
        JSONObject labels = new JSONObject();
        labels.put("title1", getString(httpServletRequest, "chart.project") + " " + projectName);
        if (isForTeam) {
            labels.put("title2", getString(httpServletRequest, "chart.team") 
                    + " " + objectName);
        } else {
            labels.put("title2", getString(httpServletRequest, "chart.planningFolderPath") 
                    + " " + objectName);
        }
        labels.put("title3", getString(httpServletRequest, "chart.timestamp") 
                + " " + getTimeStamp(httpServletRequest));
        labels.put("print", getString(httpServletRequest, "chart.print"));
        labels.put("help", getString(httpServletRequest, "chart.help"));
        labels.put("close", getString(httpServletRequest, "chart.close"));
        labels.put("helpTopic", getHelpTopicPathAndId(httpServletRequest, isForTeam));
        labels.put("urlBase", RequestUtil.getUrlBase(httpServletRequest));
        return labels;
    }
    
    /**
     * Formats the current moment with the user's date-time pattern in the display time zone,
     * creating a new SimpleDateFormat on each call.
     */
    private static String getTimeStamp(HttpServletRequest httpServletRequest) {
        UserDO userDO = RequestUtil.getUserData(httpServletRequest);
        DateFormat formatter = new SimpleDateFormat(DateUtil.getDateTimePattern(
                httpServletRequest, userDO));
        formatter.setTimeZone(DateUtil.getDisplayTimezone(httpServletRequest));
        return formatter.format(new Date());        
    }
    
    /**
     * Joins "/", the configured help topic path and a topic id. For team charts the id is always
     * "/faq/openvsclosed.html", whatever the chart. Otherwise it is the request's helpTopicId
     * attribute. With a configured path of "help", a team chart gets
     * "/help/faq/openvsclosed.html".
     */
    private static String getHelpTopicPathAndId(HttpServletRequest request, boolean isForTeam) {
        String helpTopicPath = SfConfiguration.getConfiguration().getHelpTopicPath();
        String helpTopicId = (String)request.getAttribute("helpTopicId");
        if (isForTeam) {
            helpTopicId = "/faq/openvsclosed.html";
        }
        return "/" + helpTopicPath + helpTopicId; 
    }
    
    private static String getString(HttpServletRequest httpServletRequest, String key) {
        return MessageUtil.renderString(httpServletRequest, "planning", key);
    }
}
