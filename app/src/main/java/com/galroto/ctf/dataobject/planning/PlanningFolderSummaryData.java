/*
 * Carries the descriptive data and summary counts of one planning folder as plain fields, each
 * with its own getter and setter, so a caller fills it through setters and readers get the values
 * back unchanged. No method computes or checks anything: totals, per-priority counts, effort
 * figures and points are stored as given. Numeric fields read as 0 until set. Per-priority effort
 * figures live in a separate SummaryEffortsByPriorityData object that this one only references.
 */
package com.galroto.ctf.dataobject.planning;

import com.jalvinex.sf.server.types.FolderPath;

import java.io.Serializable;
import java.util.Date;

public class PlanningFolderSummaryData implements Cloneable, Serializable {

    private static final long serialVersionUID = 0L;

    // Main folder data
    private String id;
    /**
     * Project and planning folder locations are kept as strings, separate from releasePath below,
     * which uses the FolderPath type.
     */
    private String projectPath;
    private String planningFolderPath;
    private String title;
    private String description;
    private String planningFolderType;
    /**
     * Date fields are stored by reference, and the getters return the same Date object, so a
     * caller that changes it changes the stored value too.
     */
    private Date startDate;
    private Date endDate;
    /**
     * The release is recorded twice, as a path and as an ID. The setters update each one
     * separately, so a caller that changes one must also set the other to keep them consistent.
     */
    private FolderPath releasePath;
    private String releaseId;
    private String status;
    private String statusClass;
    /**
     * Two separate capacities are kept, one plain and one counted in points, and each defaults to
     * 0.
     */
    private int capacity;
    private int pointsCapacity;
    private String burndownViewMode;

    // Summary data
    private int totalOpen;
    /**
     * Nothing here ties totalOpen and totalClosed to the per-priority counts below; for example,
     * openPriority0 to openPriority5 of 2, 1, 0, 0, 0, 0 can coexist with a totalOpen of 5.
     */
    private int totalClosed;
    
    /**
     * Estimated, remaining and actual effort are kept in one set for open items and in a parallel
     * set for closed items.
     */
    private int openEstimatedEffort;
    private int openRemainingEffort;
    private int openActualEffort;

    private int closedEstimatedEffort;
    private int closedRemainingEffort;
    private int closedActualEffort;
    
    // Task effort by priority
    private SummaryEffortsByPriorityData priorityBasedEffortsData;
    
    // Open counts by priority, story point data and related summary values
    private int openPriority0;
    /**
     * Open counts use six fixed priority slots, 0 through 5, as separate fields rather than an
     * array, so adding a level means adding a new field with its own getter and setter.
     */
    private int openPriority1;
    private int openPriority2;
    private int openPriority3;
    private int openPriority4;
    private int openPriority5;
    private int openPoints;
    private int closedPoints;
    private String trackerUnitName;
    /**
     * Stored alongside trackerUnitName and reads as 0 until set; the class does not apply it to
     * any other value.
     */
    private int trackerUnitMultiplier;
    /**
     * Velocity is the only long among the numeric summary fields; all the others are int.
     */
    private long velocity;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getProjectPath() {
        return projectPath;
    }

    public void setProjectPath(String projectPath) {
        this.projectPath = projectPath;
    }

    public String getPlanningFolderPath() {
        return planningFolderPath;
    }

    public void setPlanningFolderPath(String planningFolderPath) {
        this.planningFolderPath = planningFolderPath;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPlanningFolderType() {
        return planningFolderType;
    }

    public void setPlanningFolderType(String planningFolderType) {
        this.planningFolderType = planningFolderType;
    }

    public Date getStartDate() {
        return startDate;
    }

    /**
     * Keeps the passed Date itself, so later changes the caller makes to that object show up
     * through getStartDate.
     */
    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatusClass() {
        return statusClass;
    }

    public void setStatusClass(String statusClass) {
        this.statusClass = statusClass;
    }

    public int getCapacity() {
        return capacity;
    }

    public void setCapacity(int capacity) {
        this.capacity = capacity;
    }

    public int getPointsCapacity() {
        return pointsCapacity;
    }

    public void setPointsCapacity(int pointsCapacity) {
        this.pointsCapacity = pointsCapacity;
    }

    public String getBurndownViewMode() {
        return burndownViewMode;
    }

    public void setBurndownViewMode(String burndownViewMode) {
        this.burndownViewMode = burndownViewMode;
    }

    /**
     * Returned as a long, unlike the int getters, so a caller that stores it in an int must narrow
     * it.
     */
    public long getVelocity() {
        return velocity;
    }

    public void setVelocity(long velocity) {
        this.velocity = velocity;
    }

    public FolderPath getReleasePath() {
        return releasePath;
    }

    public void setReleasePath(FolderPath releasePath) {
        this.releasePath = releasePath;
    }

    public String getReleaseId() {
        return releaseId;
    }

    public void setReleaseId(String releaseId) {
        this.releaseId = releaseId;
    }

    public int getTotalOpen() {
        return totalOpen;
    }

    public void setTotalOpen(int totalOpen) {
        this.totalOpen = totalOpen;
    }

    public int getTotalClosed() {
        return totalClosed;
    }

    public void setTotalClosed(int totalClosed) {
        this.totalClosed = totalClosed;
    }

    public int getOpenPriority0() {
        return openPriority0;
    }

    public void setOpenPriority0(int openPriority0) {
        this.openPriority0 = openPriority0;
    }

    public int getOpenPriority1() {
        return openPriority1;
    }

    public void setOpenPriority1(int openPriority1) {
        this.openPriority1 = openPriority1;
    }

    public int getOpenPriority2() {
        return openPriority2;
    }

    public void setOpenPriority2(int openPriority2) {
        this.openPriority2 = openPriority2;
    }

    public int getOpenPriority3() {
        return openPriority3;
    }

    public void setOpenPriority3(int openPriority3) {
        this.openPriority3 = openPriority3;
    }

    public int getOpenPriority4() {
        return openPriority4;
    }

    public void setOpenPriority4(int openPriority4) {
        this.openPriority4 = openPriority4;
    }

    public int getOpenPriority5() {
        return openPriority5;
    }

    public void setOpenPriority5(int openPriority5) {
        this.openPriority5 = openPriority5;
    }

    public int getOpenPoints() {
        return openPoints;
    }

    public void setOpenPoints(int openPoints) {
        this.openPoints = openPoints;
    }

    public int getClosedPoints() {
        return closedPoints;
    }

    public void setClosedPoints(int closedPoints) {
        this.closedPoints = closedPoints;
    }

    public int getOpenEstimatedEffort() {
        return openEstimatedEffort;
    }

    public void setOpenEstimatedEffort(int openEstimatedEffort) {
        this.openEstimatedEffort = openEstimatedEffort;
    }

    public int getOpenRemainingEffort() {
        return openRemainingEffort;
    }

    public void setOpenRemainingEffort(int openRemainingEffort) {
        this.openRemainingEffort = openRemainingEffort;
    }

    public int getOpenActualEffort() {
        return openActualEffort;
    }

    public void setOpenActualEffort(int openActualEffort) {
        this.openActualEffort = openActualEffort;
    }

    public int getClosedEstimatedEffort() {
        return closedEstimatedEffort;
    }

    public void setClosedEstimatedEffort(int closedEstimatedEffort) {
        this.closedEstimatedEffort = closedEstimatedEffort;
    }

    public int getClosedRemainingEffort() {
        return closedRemainingEffort;
    }

    public void setClosedRemainingEffort(int closedRemainingEffort) {
        this.closedRemainingEffort = closedRemainingEffort;
    }

    public int getClosedActualEffort() {
        return closedActualEffort;
    }

    public void setClosedActualEffort(int closedActualEffort) {
        this.closedActualEffort = closedActualEffort;
    }
    
    /**
     * Returns null until setPriorityBasedEffortsData is called, so readers must check for null
     * before reading per-priority efforts.
     */
    public SummaryEffortsByPriorityData getPriorityBasedEffortsData() {
        return priorityBasedEffortsData;
    }
    
    /**
     * Stores the reference, so the effort object is shared with the caller, and later setter calls
     * on that object show through this summary.
     */
    public void setPriorityBasedEffortsData(SummaryEffortsByPriorityData priorityBasedEffortsData) {
        this.priorityBasedEffortsData = priorityBasedEffortsData;
    }

    public String getTrackerUnitName() {
        return trackerUnitName;
    }

    public int getTrackerUnitMultiplier() {
        return trackerUnitMultiplier;
    }

    public void setTrackerUnitMultiplier(int trackerUnitMultiplier) {
        this.trackerUnitMultiplier = trackerUnitMultiplier;
    }

    public void setTrackerUnitName(String trackerUnitName) {
        this.trackerUnitName = trackerUnitName;
    }

}
