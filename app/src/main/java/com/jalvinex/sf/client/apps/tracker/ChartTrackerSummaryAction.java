/*
 * Loads the tracker selected by the current folder key and its summary counts using the session
 * key. It stores the summary and tracker title in the request's attribute map, then builds a JSON
 * payload for one of two charts, chosen by the "inputAction" request attribute. The payload is set
 * as the "json" request attribute before forwarding to "success". Both builders read the summary
 * back from the map, along with "projectTitle", "timestamp" and "helpTopic", which this class does
 * not put there itself.
 */
package com.jalvinex.sf.client.apps.tracker;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.dataobject.tracker.TrackerSummaryData;
import com.galroto.ctf.tracker.service.TrackerService;
import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.tracker.TrackerDO;
import com.jalvinex.sf.server.types.TrackerKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class ChartTrackerSummaryAction extends ChartSummaryAction {

    /**
     * Summary chart page.
     *
     * @param mapping  The ActionMapping used to select this instance.
     * @param actionForm Data from HTTP form.
     * @param request  HTTP request.
     * @param response The HTTP response we are creating.
     * @return <B>success</B>.
     * @throws RBACPermissionDeniedException
     *          RBAC permission denied.
     * @throws VersionMismatchException
     * @throws com.galroto.ctf.common.exceptions.NoSuchObjectException
     *          Tracker ID not valid.
     * @throws com.galroto.ctf.common.exceptions.PermissionDeniedException
     *          lib permission denied.
     */
    @Override
    public ActionForward protectedExecute(ActionMapping mapping, ActionForm actionForm,
                                             HttpServletRequest request, HttpServletResponse response)
            throws RBACPermissionDeniedException, VersionMismatchException, NoSuchObjectException,
            PermissionDeniedException {

        // Grab references to services
        TrackerService trackers = ServiceUtil.getTrackerService();

        // Get the summary for the selected tracker and project summary
        UserSessionKey sessionKey = getSessionKey();
        // The current folder key must be a TrackerKey, or the cast fails before any service call
        // is made.
        TrackerDO trackerData = trackers.getTrackerData((TrackerKey) getFolderKey(), false, new UserSessionKey[]{sessionKey});
        // The project path is derived from the tracker's own path, so the summary is scoped to the
        // project that owns this tracker.
        TrackerSummaryData summaryData = trackers.getTrackerSummary(trackerData.getPath().getProjectPath(), trackerData.getPath(),
                new UserSessionKey[]{sessionKey});

        Map<String, Object> attributeMap = getAttributeMap(request);

        // Stored in the shared map because the chart builders take the map, not the summary, and
        // cast the "summary" entry back to TrackerSummaryData.
        attributeMap.put("summary", summaryData);
        attributeMap.put("trackerTitle", trackerData.getTitle());

        JSONObject result = null;

        // The chart type comes from a request attribute, not a request parameter; if it matches
        // neither name, result stays null.
        if ("chartOpenVsClosedData".equals(request.getAttribute("inputAction"))) {
            result = getOpenVsClosedData(request, attributeMap);
        } else if ("chartOpenByPriorityData".equals(request.getAttribute("inputAction"))) {
            result = getOpenByPriorityData(request, attributeMap);
        }

        // In the unmatched case this sets "json" to null, and the forward still happens.
        request.setAttribute("json", result);

        return findForward(mapping, "success");
    }

    /**
     * Returns localized labels plus a "result" array of [label, count] pairs, open first and
     * closed second; with 7 open and 3 closed it yields [[open label, 7], [closed label, 3]].
     */
    private JSONObject getOpenVsClosedData(HttpServletRequest request, Map<String, Object> attributeMap) {
        JSONObject data = new JSONObject();
        JSONObject labels = new JSONObject();
        labels.put("count", getString(request, "chart.open_vs_closed.count"));
        labels.put("state", getString(request, "chart.open_vs_closed.state"));
        labels.put("title0", getString(request, "chart.title.open_vs_closed"));
        // String concatenation turns a missing map entry into the text "null" instead of failing.
        labels.put("title1", getString(request, "chart.project") + " " + attributeMap.get("projectTitle"));
        labels.put("title2", getString(request, "chart.tracker") + " " + attributeMap.get("trackerTitle"));
        labels.put("title3", getString(request, "chart.timestamp") + " " + attributeMap.get("timestamp"));
        labels.put("print", getString(request, "chart.print"));
        labels.put("help", getString(request, "chart.help"));
        labels.put("close", getString(request, "chart.close"));
        // Copied as the raw map value, not a localized string.
        labels.put("helpTopic", attributeMap.get("helpTopic"));
        data.put("labels", labels);

        JSONArray result = new JSONArray();
        TrackerSummaryData summaryData = (TrackerSummaryData)attributeMap.get("summary");
        JSONArray open = new JSONArray();
        open.add(getString(request, "chart.open_vs_closed.open"));
        open.add(summaryData.getOpen());
        result.add(open);

        JSONArray closed = new JSONArray();
        closed.add(getString(request, "chart.open_vs_closed.closed"));
        closed.add(summaryData.getClosed());
        result.add(closed);
        data.put("result", result);
        return data;
    }

    /**
     * Returns the labels, a "counts" array and a "categories" array of equal length (six each),
     * matched by index for the chart.
     */
    private JSONObject getOpenByPriorityData(HttpServletRequest request, Map<String, Object> map) {
        JSONObject data = new JSONObject();

        JSONObject labels = new JSONObject();
        labels.put("count", getString(request, "chart.open_by_priority.count"));
        labels.put("state", getString(request, "chart.open_by_priority.state"));
        labels.put("title0", getString(request, "chart.title.open_by_priority"));
        labels.put("title1", getString(request, "chart.project") + " " + map.get("projectTitle"));
        labels.put("title2", getString(request, "chart.tracker") + " " + map.get("trackerTitle"));
        labels.put("title3", getString(request, "chart.timestamp") + " " + map.get("timestamp"));
        labels.put("print", getString(request, "chart.print"));
        labels.put("help", getString(request, "chart.help"));
        labels.put("close", getString(request, "chart.close"));
        labels.put("helpTopic", map.get("helpTopic"));
        data.put("labels", labels);

        JSONArray countsArray = new JSONArray();
        TrackerSummaryData summaryData = (TrackerSummaryData)map.get("summary");
        // Priorities 1 to 5 come first and priority 0 is placed last; the category loop below
        // relies on this exact order.
        countsArray.add(summaryData.getOpenPriority1());
        countsArray.add(summaryData.getOpenPriority2());
        countsArray.add(summaryData.getOpenPriority3());
        countsArray.add(summaryData.getOpenPriority4());
        countsArray.add(summaryData.getOpenPriority5());
        countsArray.add(summaryData.getOpenPriority0());
        data.put("counts", countsArray);

        JSONArray categoriesArray = new JSONArray();
        String category = null;
        // Runs for i = 1..6 so that i % 6 yields 1, 2, 3, 4, 5, 0, which matches the order of the
        // counts array.
        for (int i = 1; i <= 6; i++) {
            // At i = 6, 6 % 6 = 0, so the sixth category is the label for priority value 0,
            // aligned with getOpenPriority0 in the sixth count slot.
            category = MessageUtil.renderString(request, "tracker", "artifact.priority.value." + i % 6);
            categoriesArray.add(category);
        }
        // Changing the order of either array breaks the pairing of each count with its category
        // label.
        data.put("categories", categoriesArray);
        return data;
    }
}
