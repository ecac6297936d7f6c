/*
 * Turns per-project report data held in JSON objects into GridConfig tables for a report view.
 * mergeGridDataArray folds one array of project entries into another by projectId, and
 * getSelectedProjectNames maps chosen ids to distinct project names. buildGridConfigData then
 * appends one grid per name to the caller's list. Each entry is read as a JSON object with a
 * projectTitle, a "date" array and an "objectDetails" array whose items carry title, date and
 * count.
 */
package com.galroto.ctf.saturn.client.apps.reports.builders;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.report.GridConfig;
import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.server.types.TrackerApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class ReportGridDataBuilder {

    /**
     * Message keys rendered for the request into the label for untitled objects, the date column
     * header and the no-data message.
     */
    private static final String REPORTS_VIEW_GRID_PROP_PREFIX_ALL_TRACKERS = "reports.view.grid.allTrackers";

    private static final String REPORTS_VIEW_GRID_PROP_PREFIX_DATE = "reports.view.grid.date";

    private static final String REPORTS_VIEW_GRID_PROP_NO_DATA = "reports.view.grid.noData";

    /*
     * Builds one grid per selected project; projects without data get a grid with a "no data" message.
     */
    public static void buildGridConfigData(JSONArray objectgridData, HttpServletRequest request,
            List<GridConfig> gridConfigs, Map<String, String> columnLabelMap, String reportMetricFamily,
            String currentProjectTitle, List<String> projectNames) {
        // Localized grid labels
        String allTrackerString = MessageUtil.renderString(request, TrackerApplication.getName(),
                REPORTS_VIEW_GRID_PROP_PREFIX_ALL_TRACKERS);
        String dateString = MessageUtil.renderString(request, TrackerApplication.getName(),
                REPORTS_VIEW_GRID_PROP_PREFIX_DATE);
        String noDataString = MessageUtil.renderString(request, TrackerApplication.getName(),
                REPORTS_VIEW_GRID_PROP_NO_DATA);

        // Each name yields exactly one grid: a data grid from the first entry whose resolved title
        // matches, or a message-only grid.
        for (String project : projectNames) {
            boolean isProjectSelected = false;
            for (Object object : objectgridData) {
                String projectTitle = (String) ((JSONObject) object).get("projectTitle");
                // Entries with an empty projectTitle count as the current project, so they match
                // its name.
                projectTitle = StringUtil.isEmpty(projectTitle) ? currentProjectTitle : projectTitle;
                if (project.equals(projectTitle)) {
                    isProjectSelected = true;
                    // Set Columns data
                    Set<String> colLabel = new LinkedHashSet<String>();
                    JSONArray dateSet = (JSONArray) ((JSONObject) object).get("date");
                    // Insertion order fixes the column order: "date" first, then object titles as
                    // first seen.
                    Map<String, String> gridColumnKeyLabelMap = new LinkedHashMap<String, String>();
                    gridColumnKeyLabelMap.put("date", dateString);
                    GridConfig gridConfig = new GridConfig();
                    JSONArray data = new JSONArray();
                    JSONArray allObjectDetails = (JSONArray) ((JSONObject) object).get("objectDetails");
                    // One row per entry in the date array, with a cell for every object title
                    // found in objectDetails.
                    for (Object date : dateSet) {
                        JSONObject dataObject = new JSONObject();
                        dataObject.put("date", date);
                        for (Object reportGridDataObj : allObjectDetails) {
                            // this is to handle the case where report config delivers object title as null.
                            // object title that is null indicates data at tracker level without items/objects.
                            String reportCount = "0";
                            JSONObject reportGridData = (JSONObject) reportGridDataObj;
                            String objectTitle = (String) reportGridData.get("title");
                            objectTitle = StringUtil.isEmpty(objectTitle) ? allTrackerString : objectTitle;
                            colLabel.add(objectTitle);
                            gridColumnKeyLabelMap.put(objectTitle, objectTitle);
                            // A detail supplies its count only to the row whose date equals its
                            // own and contributes "0" to other rows.
                            if (date.equals(reportGridData.get("date"))) {
                                reportCount = (String) reportGridData.get("count");
                            }

                            // A cell is written only while absent or "0", so a later detail with
                            // the same title cannot reset a count already found. Example: details
                            // (X, d1, "5") and (X, d2, "3") give row d1 X="5" and row d2 X="3".
                            if (dataObject.get(objectTitle) == null || dataObject.get(objectTitle).equals("0")) {
                                dataObject.put(objectTitle, reportCount);
                            }
                        }
                        data.add(dataObject);
                        // The same growing array is set after each row, so a grid whose date array
                        // is empty gets no data set here.
                        gridConfig.setDataAsJSONArray(data);
                    }
                    gridConfig.setTitle(projectTitle);
                    Map<String, Set<String>> subColumnHeader = new LinkedHashMap<String, Set<String>>();
                    // The object titles become sub-columns under the label that columnLabelMap
                    // gives for the metric family.
                    subColumnHeader.put(columnLabelMap.get(reportMetricFamily), colLabel);
                    setSubColumnHeaderLabel(subColumnHeader, gridConfig);
                    gridConfig.setColumnHeaderKeys(new ArrayList<String>(gridColumnKeyLabelMap.keySet()));
                    // Header labels are every value of columnLabelMap, not the per-grid keys built
                    // above.
                    gridConfig.setColumnHeaderLabels(new ArrayList<String>(columnLabelMap.values()));
                    gridConfigs.add(gridConfig);
                    break;
                }
            }
            if (!isProjectSelected) {
                GridConfig gridConfig = new GridConfig();
                gridConfig.setTitle(project);
                gridConfig.setGridMessage(noDataString);
                gridConfigs.add(gridConfig);
            }
        }
    }

    /**
     * When the target is null or empty, allObjectList itself is returned. Otherwise objectgridData
     * is changed in place: every entry with a matching projectId gains the source's missing dates
     * and all its objectDetails, appended without removing duplicates. A source entry that matches
     * no entry is appended whole.
     */
    public static JSONArray mergeGridDataArray(JSONArray allObjectList, JSONArray objectgridData) {
        if (objectgridData == null || objectgridData.size() <= 0) {
            objectgridData = allObjectList;
        } else {
            for (Object allObject : allObjectList) {
                boolean jsonUpdated = false;
                for (Object object : objectgridData) {
                    if (((JSONObject) allObject).get("projectId").equals(((JSONObject) object).get("projectId"))) {
                        jsonUpdated = true;
                        // adding date
                        JSONArray allDateSet = (JSONArray) ((JSONObject) allObject).get("date");
                        JSONArray objectDateSet = (JSONArray) ((JSONObject) object).get("date");
                        for (Object allDate : allDateSet) {
                            // Dates merge as a set. For target ["b","c"] and source ["a","b"], the
                            // result is ["b","c","a"].
                            if (!objectDateSet.contains(allDate)) {
                                objectDateSet.add(allDate);
                            }
                        }
                        ((JSONObject) object).put("date", objectDateSet);
                        JSONArray allObjectDetails = (JSONArray) ((JSONObject) allObject).get("objectDetails");
                        JSONArray objectDetails = (JSONArray) ((JSONObject) object).get("objectDetails");
                        objectDetails.addAll(allObjectDetails);
                    }
                }
                if (!jsonUpdated) {
                    objectgridData.add(allObject);
                }
            }
        }
        return objectgridData;
    }

    /**
     * Collects the distinct names whose ids appear in objectIds, in the map's iteration order.
     * Example: map {1=A, 2=B, 3=A} with ids ["1","3"] gives [A].
     */
    public static List<String> getSelectedProjectNames(Map<String, String> projectNamesMap, String[] objectIds) {
        List<String> selectedObject = Arrays.asList(objectIds);
        List<String> projectNames = new ArrayList<String>();
        for (Map.Entry<String, String> entry : projectNamesMap.entrySet()) {
            String projectName = entry.getValue();
            if (selectedObject.contains(entry.getKey()) && !projectNames.contains(projectName)) {
                projectNames.add(projectName);
            }
        }
        return projectNames;
    }

    /**
     * Adds each entry as a sub-column group, in the map's order.
     */
    private static void setSubColumnHeaderLabel(Map<String, Set<String>> columnLabelMap, GridConfig gridConfig) {
        for (Map.Entry<String, Set<String>> entry : columnLabelMap.entrySet()) {
            gridConfig.addSubColumns(entry.getKey(), entry.getValue());
        }
    }
}
