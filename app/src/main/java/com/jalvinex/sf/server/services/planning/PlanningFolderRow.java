package com.jalvinex.sf.server.services.planning;

import com.jalvinex.sf.server.services.core.FolderRow;
import com.jalvinex.sf.server.types.FieldValueKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ReleaseKey;
import com.jalvinex.sf.server.types.TrackerUnitKey;

import java.util.Date;

/**
 * Row of a {@link PlanningFolderList}: a folder row with the dates, capacities, status and version
 * of the planning folder and, when asked for, the release it is mapped to.
 */
public class PlanningFolderRow extends FolderRow {

    private static final long serialVersionUID = 2664534675988264390L;

    private String mPlanningFolderTypeName;

    private Date mStartDate;

    private Date mEndDate;

    private int mCapacity;

    private int mPointsCapacity;

    private String mBurndownViewMode;

    private TrackerUnitKey mTrackerUnitId;

    private FieldValueKey mStatusId;

    private String mStatus;

    private String mStatusClass;

    private int mVersion;

    private ReleaseKey mReleaseId;

    private String mReleaseTitle;

    /**
     * @return the name of the kind of planning folder
     */
    public String getPlanningFolderTypeName() {
        return mPlanningFolderTypeName;
    }

    /**
     * @param planningFolderTypeName the name of the kind of planning folder
     */
    public void setPlanningFolderTypeName(String planningFolderTypeName) {
        mPlanningFolderTypeName = planningFolderTypeName;
    }

    public Date getStartDate() {
        return mStartDate;
    }

    public void setStartDate(Date startDate) {
        mStartDate = startDate;
    }

    public Date getEndDate() {
        return mEndDate;
    }

    public void setEndDate(Date endDate) {
        mEndDate = endDate;
    }

    public int getCapacity() {
        return mCapacity;
    }

    public void setCapacity(int capacity) {
        mCapacity = capacity;
    }

    public int getPointsCapacity() {
        return mPointsCapacity;
    }

    public void setPointsCapacity(int pointsCapacity) {
        mPointsCapacity = pointsCapacity;
    }

    public String getBurndownViewMode() {
        return mBurndownViewMode;
    }

    public void setBurndownViewMode(String burndownViewMode) {
        mBurndownViewMode = burndownViewMode;
    }

    public TrackerUnitKey getTrackerUnitId() {
        return mTrackerUnitId;
    }

    public void setTrackerUnitId(TrackerUnitKey trackerUnitId) {
        mTrackerUnitId = trackerUnitId;
    }

    /**
     * @return the field value of the status
     */
    public FieldValueKey getStatusId() {
        return mStatusId;
    }

    /**
     * @param statusId the field value of the status
     */
    public void setStatusId(FieldValueKey statusId) {
        mStatusId = statusId;
    }

    public String getStatus() {
        return mStatus;
    }

    public void setStatus(String status) {
        mStatus = status;
    }

    public String getStatusClass() {
        return mStatusClass;
    }

    public void setStatusClass(String statusClass) {
        mStatusClass = statusClass;
    }

    /**
     * @return the stored version of the planning folder
     */
    public int getVersion() {
        return mVersion;
    }

    /**
     * @param version the stored version of the planning folder
     */
    public void setVersion(int version) {
        mVersion = version;
    }

    public ReleaseKey getReleaseId() {
        return mReleaseId;
    }

    public void setReleaseId(ReleaseKey releaseId) {
        mReleaseId = releaseId;
    }

    public String getReleaseTitle() {
        return mReleaseTitle;
    }

    public void setReleaseTitle(String releaseTitle) {
        mReleaseTitle = releaseTitle;
    }

    /**
     * @return the path of the parent folder
     */
    public FolderPath getParentFolderPath() {
        return new FolderPath(getProjectPathString(), getParentFolderPathString());
    }
}
