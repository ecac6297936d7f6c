package com.jalvinex.sf.client.apps.planning;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.common.server.types.EnumPlanningFolderType;
import com.galroto.ctf.planning.service.PlanningFolderService;
import com.galroto.ctf.tracker.service.TrackerService;
import com.jalvinex.sf.client.apps.global.GraphUtils;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.JSONObjectWrapper;
import com.jalvinex.sf.client.util.PlanningFolderUtil;
import com.jalvinex.sf.common.util.DateUtil;
import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.planning.PlanningFolderDO;
import com.jalvinex.sf.server.services.planning.PlanningFolderStatsSnapshotsList;
import com.jalvinex.sf.server.services.planning.PlanningFolderStatsSnapshotsRow;
import com.jalvinex.sf.server.services.tracker.TrackerUnitDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.TrackerAppFolderType;
import com.jalvinex.sf.server.types.TrackerApplication;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Builds the burndown chart as JSON and hands it to the "success" view in the request attribute
 * "json". The view always gets "burndownChartData.data" with the project fields; either
 * "errorMessage" or the axis data plus "preference" goes alongside.
 */
public class ChartPlanningFolderBurndownAction extends AbstractAction {

    private static final String KEY_EFFORT_UNIT = "effortUnit";

    private static final String KEY_VIEW_MODE = "viewMode";

    private static final String KEY_MULTIPLIER = "multiplier";

    private static final String KEY_EFFORT = "effort";

    private static final String KEY_POINTS = "points";

    private static final String KEY_EST_EFFORT = "estEffort";

    private static final String KEY_X_AXIS = "xAxis";

    private static final String KEY_Y_AXIS = "yAxis";

    private static final String KEY_P0 = "p0";

    private static final String KEY_P1 = "p1";

    private static final String KEY_P2 = "p2";

    private static final String KEY_P3 = "p3";

    private static final String KEY_P4 = "p4";

    private static final String KEY_P5 = "p5";

    /**
     * @param actionMapping    The ActionMapping used to select this instance
     * @param actionForm       The ActionForm bean for this request (if any)
     * @param httpServletRequest    The HTTP request we are processing
     * @param httpServletResponse   The HTTP response we are creating
     * @return A forward to the JSP used to display this chart
     * @throws com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException
     * @throws com.galroto.ctf.common.exceptions.VersionMismatchException
     * @throws PermissionDeniedException
     * @throws NoSuchObjectException
     */
    @Override
    public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm,
                                             HttpServletRequest httpServletRequest,
                                             HttpServletResponse httpServletResponse)
            throws RBACPermissionDeniedException, VersionMismatchException, NoSuchObjectException,
            PermissionDeniedException {

        // A planning folder's charts show its trackers' data, so they need the tracker view
        // permission, as the planning folder's page does.
        AccessControl.checkPermission(httpServletRequest, TrackerAppFolderType.CATEGORY_VIEW.VIEW,
                TrackerApplication.getApplicationFolder(getProjectPath()));
        // Use the graph locale, if one is set
        Locale graphLocale = GraphUtils.getGraphLocale(httpServletRequest);
        // Runs before the resource bundle is loaded and messages are rendered below, since both
        // are looked up through this request.
        if (graphLocale != null) {
            setLocale(httpServletRequest, graphLocale);
        }


        UserSessionKey sessionKey = getSessionKey();
        PlanningFolderService planningApp = ServiceUtil.getPlanningFolderService();
        PlanningFolderDO planningFolderData = planningApp.getPlanningFolderData(getFolderPath(), new UserSessionKey[]{sessionKey});

        ResourceBundle planningBundle = MessageUtil.getMessageResourceProperties(httpServletRequest,
                "planning");
        JSONObject burndownChart = new JSONObject();
        JSONObject chartData = new JSONObject();

        // Graceful error handling when start/end date are missing.
        //
        // If start date or end date is not set in a non-release planning folder, return an error message
        // instead of the chart data.
        if (!EnumPlanningFolderType.Release.getName().equalsIgnoreCase(planningFolderData.getPlanningFolderType().getValue()) &&
                (planningFolderData.getStartDate() == null || planningFolderData.getEndDate() == null)) {
            // The error path uses the reduced label set and adds no "preference" or axis data.
            // Release folders never take this path, even when a date is missing.
            burndownChart.put("label", getLabelsForErrorResponse(planningBundle));
            burndownChart.put("errorMessage", MessageUtil.renderString(httpServletRequest, "planning",
                    "chart.burndown.error.noBeginEndDate"));

        } else {
            PlanningFolderStatsSnapshotsList<PlanningFolderStatsSnapshotsRow> planningFolderSnapshotList =
                    planningApp.getPlanningFolderStatsSnapshots(planningFolderData.key(), new UserSessionKey[]{sessionKey});
            // All three times are cut to midnight so the range test below compares whole days. For
            // example, a folder whose end date is today still counts as in range at any hour
            // today.
            long start = PlanningFolderCalculator.midnight(planningFolderData.getStartDate()).getTime();
            long end = PlanningFolderCalculator.midnight(planningFolderData.getEndDate()).getTime();
            long today = PlanningFolderCalculator.midnight(new Date()).getTime();

            // Need at least one snapshot to build a chart. If the number of snapshots is less than 1 and
            // current date is not between Start/End dates, show an error message in this case instead of
            // generating an empty chart.
            if (planningFolderSnapshotList.size() == 0 && (today < start || today > end)) {
                burndownChart.put("label", getLabelsForErrorResponse(planningBundle));
                burndownChart.put("errorMessage", MessageUtil.renderString(httpServletRequest, "planning",
                        "chart.burndown.error.insufficientDataPoints"));

            } else {
                BurndownSummary burndownSummary = PlanningFolderCalculator.buildBurndownSummary(planningFolderData.key(), getSessionKey(), httpServletRequest);

                // Append burndown data
                appendData(chartData, burndownSummary);

                // Get unit system data for the project.
                TrackerService tracker = ServiceUtil.getTrackerService();

                // append labels
                burndownChart.put("label", getLabels(planningBundle));

                // Hash of supported units for the chart
                JSONArray effortUnit = new JSONArray();

                // Stays "" when no unit in the project's unit system has the folder's tracker unit
                // id, and that empty name is sent as the preferred unit.
                String selectedEffortUnit = "";

                // Every unit in the project's system is listed, not only the selected one. The
                // client gets each base-unit multiplier as a string so it can convert between
                // units.
                for (TrackerUnitDO tu : tracker.getUnitSystem(getProjectKey(), new UserSessionKey[]{getSessionKey()})) {
                    JSONObject unit = new JSONObject();
                    unit.put("name", tu.getName());
                    unit.put("multiplier", String.valueOf(tu.getBaseUnitMultiplier()));
                    effortUnit.add(unit);
                    // Match by id, but the preference stores the unit's name, so names must match
                    // the "name" entries in the list above. A null folder unit id matches nothing.
                    if (tu.getId().equals(planningFolderData.getTrackerUnitId())) {
                        selectedEffortUnit = tu.getName();
                    }
                }
                // The unit list goes under "data"; the chosen unit goes under "preference" one
                // level up.
                chartData.put(KEY_EFFORT_UNIT, effortUnit);

                // Hash of default/selected value
                JSONObject preference = new JSONObject();
                preference.put(KEY_VIEW_MODE, planningFolderData.getBurndownViewMode());
                preference.put(KEY_EFFORT_UNIT, selectedEffortUnit);
                burndownChart.put("preference", preference);
            }
        }

        // append project data
        chartData.put("projectTitle", planningBundle.getString("chart.project") + " " + getProjectData().getTitle());
        // Uses the formatted display path from PlanningFolderUtil, not the raw folder path.
        chartData.put("pfPath", planningBundle.getString("chart.planningFolderPath") + " " + 
                PlanningFolderUtil.generatePlanningFolderDisplay(getSessionKey(), planningFolderData.getPath()));

        UserDO currentUserData = RequestUtil.getUserData(httpServletRequest);

        // A new SimpleDateFormat per request, because that class is not thread-safe and cannot be
        // shared between concurrent requests.
        DateFormat timestampFormatter = new SimpleDateFormat(DateUtil.getDateTimePattern(httpServletRequest,
                currentUserData));
        // Timestamp shown in the user's display time zone instead of the server default.
        timestampFormatter.setTimeZone(DateUtil.getDisplayTimezone(httpServletRequest));
        chartData.put("timestamp", timestampFormatter.format(new Date()));
        chartData.put("helpTopic", getHelpTopicPathAndId());

        // append chart data
        burndownChart.put("data", chartData);


        // The single top-level key the view reads.
        JSONObject json = new JSONObject();
        json.put("burndownChartData", burndownChart);

        // unique name to be used for the chart
        httpServletRequest.setAttribute("chartName", "chart" + System.nanoTime());

        // The JSON object is passed on in the HTTP request
        httpServletRequest.setAttribute("json", json);
        return findForward(actionMapping, "success");
    }

    /**
     * @param planningBundle Resource bundle for this chart
     * @return JSON object containing a small, localized label set for error response
     */
    private JSONObject getLabelsForErrorResponse(final ResourceBundle planningBundle) {
        // Only title, print, help and close; the error view has no axes or series to label.
        JSONObjectWrapper labelJsonBuilder = new JSONObjectWrapper().put("chart",
                planningBundle.getString("chart.title.burndown"));

        labelJsonBuilder.put("print", planningBundle.getString("chart.print"))
                .put("help", planningBundle.getString("chart.help"))
                .put("close", planningBundle.getString("chart.close"));

        return labelJsonBuilder.getJSONObject();
    }

    /**
     * Builds the localized label set for the chart.
     *
     * @param planningBundle Resource bundle for this chart
     * @return JSON object containing a localized label set
     */
    private JSONObject getLabels(final ResourceBundle planningBundle) {
        // Full label set. The p0 to p5 keys under "effort" and "points" must match those
        // appendData writes, so that each series is paired with its label.
        JSONObjectWrapper labelJsonBuilder = new JSONObjectWrapper().put("chart",
                planningBundle.getString("chart.title.burndown"));

        // Same key as KEY_X_AXIS, written as a literal.
        labelJsonBuilder.put("xAxis", planningBundle.getString("chart.burndown.state"));

        JSONObjectWrapper yAxis = new JSONObjectWrapper();
        yAxis.put("effort", planningBundle.getString("chart.burndown.effort.title"));
        yAxis.put("points", planningBundle.getString("chart.burndown.story.title"));
        labelJsonBuilder.put(KEY_Y_AXIS, yAxis.getJSONObject());

        JSONObjectWrapper effort = new JSONObjectWrapper();
        effort.put(KEY_P0, planningBundle.getString("chart.burndown.p0"))
                .put(KEY_P1, planningBundle.getString("chart.burndown.p1"))
                .put(KEY_P2, planningBundle.getString("chart.burndown.p2"))
                .put(KEY_P3, planningBundle.getString("chart.burndown.p3"))
                .put(KEY_P4, planningBundle.getString("chart.burndown.p4"))
                .put(KEY_P5, planningBundle.getString("chart.burndown.p5"));
        labelJsonBuilder.put(KEY_EFFORT, effort.getJSONObject());

        JSONObjectWrapper points = new JSONObjectWrapper();
        points.put(KEY_P0, planningBundle.getString("chart.burndown.storyp0"))
                .put(KEY_P1, planningBundle.getString("chart.burndown.storyp1"))
                .put(KEY_P2, planningBundle.getString("chart.burndown.storyp2"))
                .put(KEY_P3, planningBundle.getString("chart.burndown.storyp3"))
                .put(KEY_P4, planningBundle.getString("chart.burndown.storyp4"))
                .put(KEY_P5, planningBundle.getString("chart.burndown.storyp5"));
        labelJsonBuilder.put(KEY_POINTS, points.getJSONObject());

        JSONObjectWrapper viewMode = new JSONObjectWrapper();
        viewMode.put("label", planningBundle.getString("chart.burndown.viewMode"))
                .put(KEY_EFFORT, planningBundle.getString("chart.burndown.effort.viewMode"))
                .put(KEY_POINTS, planningBundle.getString("chart.burndown.story.viewMode"));
        labelJsonBuilder.put(KEY_VIEW_MODE, viewMode.getJSONObject());

        labelJsonBuilder.put("velocityTrend", planningBundle.getString("chart.burndown.velo"))
                .put(KEY_EST_EFFORT, planningBundle.getString("chart.burndown.est"))
                .put("print", planningBundle.getString("chart.print"))
                .put("help", planningBundle.getString("chart.help"))
                .put("close", planningBundle.getString("chart.close"));

        return labelJsonBuilder.getJSONObject();
    }

    /**
     * Parse and add burndown summary to existing Chart JSON object
     *
     * @param chartData       Input JSON object that should contain the burndown summary
     * @param burndownSummary The burndown summary information
     * @return JSON object containing the data for the graph
     */
    private JSONObject appendData(JSONObject chartData, BurndownSummary burndownSummary) {
        // Writes into the given chartData and returns that same object. The caller relies on the
        // change, not on the return value.
        JSONObject yAxis = new JSONObject();

        JSONObjectWrapper effort = new JSONObjectWrapper();
        // Six effort series p0 to p5; these keys are shared with getLabels.
        effort.put(KEY_P0, burndownSummary.getEffortP0())
                .put(KEY_P1, burndownSummary.getEffortP1())
                .put(KEY_P2, burndownSummary.getEffortP2())
                .put(KEY_P3, burndownSummary.getEffortP3())
                .put(KEY_P4, burndownSummary.getEffortP4())
                .put(KEY_P5, burndownSummary.getEffortP5());
        yAxis.put(KEY_EFFORT, effort.getJSONObject());

        JSONObjectWrapper points = new JSONObjectWrapper();
        points.put(KEY_P0, burndownSummary.getPointsP0())
                .put(KEY_P1, burndownSummary.getPointsP1())
                .put(KEY_P2, burndownSummary.getPointsP2())
                .put(KEY_P3, burndownSummary.getPointsP3())
                .put(KEY_P4, burndownSummary.getPointsP4())
                .put(KEY_P5, burndownSummary.getPointsP5());
        yAxis.put(KEY_POINTS, points.getJSONObject());

        JSONObjectWrapper velocity = new JSONObjectWrapper();
        velocity.put(KEY_EFFORT, burndownSummary.getVelocityEffort())
                .put(KEY_POINTS, burndownSummary.getVelocityPoints());
        yAxis.put("velocity", velocity.getJSONObject());

        yAxis.put(KEY_EST_EFFORT, burndownSummary.getEstEffort());

        // The x axis is the summary's date list; every series is plotted against it.
        chartData.put(KEY_X_AXIS, burndownSummary.getDates());
        chartData.put(KEY_Y_AXIS, yAxis);

        return chartData;
    }
}
