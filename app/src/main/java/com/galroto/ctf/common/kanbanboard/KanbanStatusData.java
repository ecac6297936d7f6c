package com.galroto.ctf.common.kanbanboard;

import java.io.Serializable;
import java.util.List;

/**
 * One status column of a kanban board: its name, its work-in-progress limits and the tracker
 * statuses it shows. Built by the kanban board service and read from and written to the JSON API.
 */
public class KanbanStatusData implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The id of the stored status configuration.
     */
    private int statusId;
    /**
     * The position of the column on the board, from 0.
     */
    private int index;
    private String name;
    private String description;
    /**
     * Whether the work-in-progress limits apply.
     */
    private boolean countWip;
    private int countWipMin;
    private int countWipMax;
    /**
     * The ids of the tracker status values the column shows.
     */
    private List<String> trackerStatusList;
    /**
     * The tracker statuses the column shows, for display, e.g. "Bugs-Open".
     */
    private List<String> mappedStatusList;

    /**
     * An empty status, filled through the setters.
     */
    public KanbanStatusData() {
    }

    /**
     * A status with its tracker statuses; the index stays 0.
     */
    public KanbanStatusData(int statusId, String name, String description, boolean countWip, int countWipMin, int countWipMax, List<String> trackerStatusList, List<String> mappedStatusList) {
        this.statusId = statusId;
        this.name = name;
        this.description = description;
        this.countWip = countWip;
        this.countWipMin = countWipMin;
        this.countWipMax = countWipMax;
        this.trackerStatusList = trackerStatusList;
        this.mappedStatusList = mappedStatusList;
    }

    public int getStatusId() {
        return statusId;
    }

    public int getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public boolean isCountWip() {
        return countWip;
    }

    public int getCountWipMin() {
        return countWipMin;
    }

    public int getCountWipMax() {
        return countWipMax;
    }

    public List<String> getTrackerStatusList() {
        return trackerStatusList;
    }

    public List<String> getMappedStatusList() {
        return mappedStatusList;
    }

    public void setStatusId(int statusId) {
        this.statusId = statusId;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setCountWip(boolean countWip) {
        this.countWip = countWip;
    }

    public void setCountWipMin(int countWipMin) {
        this.countWipMin = countWipMin;
    }

    public void setCountWipMax(int countWipMax) {
        this.countWipMax = countWipMax;
    }

    public void setTrackerStatusList(List<String> trackerStatusList) {
        this.trackerStatusList = trackerStatusList;
    }

    public void setMappedStatusList(List<String> mappedStatusList) {
        this.mappedStatusList = mappedStatusList;
    }
}
