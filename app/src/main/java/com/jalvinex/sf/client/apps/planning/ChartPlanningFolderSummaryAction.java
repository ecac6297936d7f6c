package com.jalvinex.sf.client.apps.planning;

import com.galroto.ctf.chart.service.ChartService;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.dataobject.chart.ReleaseBurndownSummary;
import com.galroto.ctf.dataobject.planning.PlanningFolderSummaryData;
import com.galroto.ctf.planning.service.PlanningFolderService;
import com.galroto.ctf.saturn.client.apps.chart.ChartSummaryHelper;
import com.jalvinex.sf.client.apps.tracker.ChartSummaryAction;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.struts.SfActionServlet;
import com.jalvinex.sf.client.util.PlanningFolderUtil;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.planning.PlanningFolderDO;
import com.jalvinex.sf.server.types.TrackerAppFolderType;
import com.jalvinex.sf.server.types.TrackerApplication;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Builds one of three chart payloads, chosen by the request attribute "inputAction", and passes it
 * to the view in "json".
 */
public class ChartPlanningFolderSummaryAction extends ChartSummaryAction {
    @Inject
    ChartService chartService;

    /**
     * @param actionMapping          The ActionMapping used to select this instance
     * @param actionForm             The ActionForm bean for this request (if any)
     * @param httpServletRequest     The HTTP request we are processing
     * @param httpServletResponse    The HTTP response we are creating
     * @return A forward to the JSP used to display this chart
     * @throws com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException
     * @throws com.galroto.ctf.common.exceptions.VersionMismatchException
     * @throws com.galroto.ctf.common.exceptions.PermissionDeniedException
     * @throws com.galroto.ctf.common.exceptions.NoSuchObjectException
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
        PlanningFolderService planningApp = ServiceUtil.getPlanningFolderService();
        PlanningFolderDO planningFolderData = planningApp.getPlanningFolderData(getFolderPath(), new UserSessionKey[]{getSessionKey()});
        // Counts for the whole project/folder scope; the open-vs-closed and by-priority branches
        // read them.
        PlanningFolderSummaryData statsData
                = planningApp.getPlanningFolderSummaryCounts(getProjectKey().getGuid(), planningFolderData.getPath(),
                false, new UserSessionKey[]{getSessionKey()});
        String projectName = getProjectData().getTitle();
        // For the first two charts the folder is shown by its title. The release burndown builds
        // its own display path.
        String pfPath = planningFolderData.getTitle();

        // Stays null when inputAction names none of the three charts; that null is still stored as
        // "json" and forwarded.
        JSONObject json = null;

        // Read from request attributes, not parameters, so the value must be set on the request
        // before this action runs.
        if ("chartOpenVsClosedData".equals(httpServletRequest.getAttribute("inputAction"))) {
            json = getOpenVsClosedData(httpServletRequest, statsData, projectName, pfPath);
        } else if ("chartOpenByPriorityData".equals(httpServletRequest.getAttribute("inputAction"))) {
            json = getOpenByPriorityData(httpServletRequest, statsData, projectName, pfPath);
        } else if ("chartReleaseBurndownData".equals(httpServletRequest.getAttribute("inputAction"))) {
            json = getReleaseBurndownData(httpServletRequest, projectName, planningFolderData);
        }

        // The JSON object is passed on in the HTTP request
        httpServletRequest.setAttribute("json", json);

        return findForward(actionMapping, "success");
    }

    /**
     * @param httpServletRequest HTTP request we are processing
     * @param statsData          Planning data summary used to populate the chart
     * @param projectName        Name of the current project
     * @param pfPath             Path of the current planning folder
     * @return JSON object representing the open vs. close chart data
     */
    private JSONObject getOpenVsClosedData(HttpServletRequest httpServletRequest,
                                           PlanningFolderSummaryData statsData, String projectName, String pfPath) {
        JSONObject data = new JSONObject();
        JSONObject labels = new ChartSummaryHelper().getOpenVsClosedChartLabels(httpServletRequest, projectName, pfPath, false);
        data.put("labels", labels);

        // An array of [label, count] pairs: open first, then closed. Each label comes from the
        // same labels object sent to the client.
        JSONArray result = new JSONArray();

        JSONArray open = new JSONArray();
        open.add(labels.get("totalOpen"));
        open.add(statsData.getTotalOpen());
        result.add(open);

        JSONArray closed = new JSONArray();
        closed.add(labels.get("totalClosed"));
        closed.add(statsData.getTotalClosed());
        result.add(closed);

        data.put("result", result);
        return data;
    }

    /**
     * @param httpServletRequest HTTP request we are processing
     * @param statsData          Planning data summary used to populate the chart
     * @param projectName        Name of the current project
     * @param pfPath             Path of the current planning folder
     * @return JSON object representing the open by priority chart data
     */
    private JSONObject getOpenByPriorityData(HttpServletRequest httpServletRequest,
                                             PlanningFolderSummaryData statsData, String projectName, String pfPath) {
        JSONObject data = new JSONObject();
        JSONObject labels = new ChartSummaryHelper().getOpenByPriorityChartLabels(httpServletRequest, projectName, pfPath, false);
        data.put("labels", labels);

        // Priorities 1 to 5 first and priority 0 last. This order must match the "categories"
        // labels copied below, or counts are drawn against the wrong priority.
        JSONArray counts = new JSONArray();
        counts.add(statsData.getOpenPriority1());
        counts.add(statsData.getOpenPriority2());
        counts.add(statsData.getOpenPriority3());
        counts.add(statsData.getOpenPriority4());
        counts.add(statsData.getOpenPriority5());
        counts.add(statsData.getOpenPriority0());
        data.put("counts", counts);

        data.put("categories", labels.get("categories"));
        return data;
    }

    /**
     * @param httpServletRequest HTTP request we are processing
     * @param projectName        Name of the current project
     * @param planningFolderData Planning data summary used to populate the chart
     * @return JSON object representing the burndown
     * @throws NoSuchObjectException         Requested object cannot be found.
     */
    private JSONObject getReleaseBurndownData(HttpServletRequest httpServletRequest,
                                              String projectName, PlanningFolderDO planningFolderData)
            throws NoSuchObjectException {
        JSONObject data = new JSONObject();
        // The session key here comes from the servlet's current request session rather than from
        // getSessionKey(), and is used only to format the display path.
        String pfPath = PlanningFolderUtil.generatePlanningFolderDisplay(SessionManager.getUserSessionKey(SfActionServlet.getRequest().getSession()), planningFolderData.getPath());
        JSONObject labels = new ChartSummaryHelper().getReleaseBurndownChartLabels(httpServletRequest, projectName, pfPath, false);
        data.put("labels", labels);

        ReleaseBurndownSummary summary = ServiceUtil.getPlanningFolderService().getReleaseBurndownSummary(planningFolderData.getId().getGuid(), new UserSessionKey[]{getSessionKey()});

        // "counts" and "categories" are parallel lists from the summary: one point total per
        // iteration name.
        data.put("counts", summary.getPoints());
        data.put("categories", summary.getIterationNames());
        return data;
    }
}
