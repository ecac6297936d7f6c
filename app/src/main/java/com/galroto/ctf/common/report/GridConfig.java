package com.galroto.ctf.common.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.simple.JSONArray;

/**
 * One grid (table) of a report: its title, its column headers (keys and labels, in order, with
 * optional sub-columns), its rows as a JSON array, and an optional message and summary line. It is
 * serializable so that reports can be cached.
 */
public class GridConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    private String title;
    private String exportId;
    private String gridMessage;
    private String summaryStatistics;
    private List<String> columnHeaderKeys = new ArrayList<String>();
    private List<String> columnHeaderLabels = new ArrayList<String>();
    /**
     * The sub-columns of the columns that have some, by column, in the order they were added.
     */
    private Map<String, Set<String>> subColumns = new LinkedHashMap<String, Set<String>>();
    private JSONArray dataAsJSONArray;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getExportId() {
        return exportId;
    }

    public void setExportId(String exportId) {
        this.exportId = exportId;
    }

    /**
     * @return a message shown with the grid, e.g. that there is no data or that rows were left out
     */
    public String getGridMessage() {
        return gridMessage;
    }

    public void setGridMessage(String gridMessage) {
        this.gridMessage = gridMessage;
    }

    public String getSummaryStatistics() {
        return summaryStatistics;
    }

    public void setSummaryStatistics(String summaryStatistics) {
        this.summaryStatistics = summaryStatistics;
    }

    public List<String> getColumnHeaderKeys() {
        return columnHeaderKeys;
    }

    public void setColumnHeaderKeys(List<String> columnHeaderKeys) {
        this.columnHeaderKeys = columnHeaderKeys;
    }

    public List<String> getColumnHeaderLabels() {
        return columnHeaderLabels;
    }

    public void setColumnHeaderLabels(List<String> columnHeaderLabels) {
        this.columnHeaderLabels = columnHeaderLabels;
    }

    /**
     * Adds a column after the columns already there.
     *
     * @param key the key of the column in the rows
     * @param label the label shown in the header
     */
    public void addColumnHeader(String key, String label) {
        columnHeaderKeys.add(key);
        columnHeaderLabels.add(label);
    }

    public Map<String, Set<String>> getSubColumns() {
        return subColumns;
    }

    /**
     * Sets the sub-columns of a column, replacing any set before.
     */
    public void addSubColumns(String column, Set<String> columns) {
        subColumns.put(column, columns);
    }

    /**
     * @return the rows, one JSON object per row keyed by column key
     */
    public JSONArray getDataAsJSONArray() {
        return dataAsJSONArray;
    }

    public void setDataAsJSONArray(JSONArray dataAsJSONArray) {
        this.dataAsJSONArray = dataAsJSONArray;
    }
}
