package com.galroto.ctf.dataobject.chart;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Holds two parallel JSON arrays, iteration names and chart points. The getters return the live
 * arrays, not copies.
 */
public class ReleaseBurndownSummary {

    private JSONArray iterationNames = new JSONArray();
    private JSONArray points = new JSONArray();

    /**
     * @return the iterationNames
     */
    public JSONArray getIterationNames() {
        return iterationNames;
    }

    /**
     * @return the points
     */
    public JSONArray getPoints() {
        return points;
    }

    /**
     * Add a value to the release burndown chart base summary data.
     * @param index Array index (value 0-based index)
     * @param iterationName Actual iteration name
     * @param iterationStartDate Iteration start date
     * @param count Count value
     */
    @SuppressWarnings("unchecked")
    public void addSummaryData(int index, String iterationName, String iterationStartDate, int count) {
        // The name and the point both go in at index and shift later entries,
        // so names and points stay aligned.
        iterationNames.add(index, iterationName);
        JSONObject point = new JSONObject();
        point.put("y", Integer.valueOf(count));
        point.put("name", iterationStartDate);
        points.add(index, point);
    }
    
    /**
     * Adds a value to the release burndown chart base summary data, automatically determining position (index) of insertion.
     * Method {@link #addSummaryData(int, String, String, int)} can be used instead if index is known in advance.
     * @param iterationName Actual iteration name
     * @param iterationStartDate Iteration start date
     * @param count Count value
     */
    public void addSummaryData(String iterationName, String iterationStartDate, int count) {
        // Inserts at the current size, so after two calls the third lands at index 2.
        addSummaryData(iterationNames.size(), iterationName, iterationStartDate, count);
    }

}
