package com.jalvinex.sf.server.services.planning;

import com.jalvinex.sf.common.util.EnumPlanningFolderType;
import com.jalvinex.sf.server.services.core.FolderDO;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.PlanningFolderKey;
import com.jalvinex.sf.server.types.ReleaseKey;
import com.jalvinex.sf.server.types.TrackerUnitKey;

import java.util.Date;

/**
 * Data object of a planning folder: a folder of a project (a release, an iteration ...) that items
 * are planned in, with its dates, capacities and status. When read in full it names the release
 * it is mapped to.
 */
public class PlanningFolderDO extends FolderDO {

    private static final long serialVersionUID = -941153131944277813L;

    private EnumPlanningFolderType mPlanningFolderType;

    private Date mStartDate;

    private Date mEndDate;

    private int mCapacity;

    private int mPointsCapacity;

    private String mBurndownViewMode;

    private TrackerUnitKey mTrackerUnitId;

    private String mStatus;

    private String mStatusClass;

    private ReleaseKey mReleaseId;

    private FolderPath mReleasePath;

    /**
     * @return the kind of planning folder
     */
    public EnumPlanningFolderType getPlanningFolderType() {
        return mPlanningFolderType;
    }

    /**
     * @param planningFolderType the kind of planning folder
     */
    public void setPlanningFolderType(EnumPlanningFolderType planningFolderType) {
        mPlanningFolderType = planningFolderType;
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

    /**
     * @return the effort the folder can take
     */
    public int getCapacity() {
        return mCapacity;
    }

    /**
     * @param capacity the effort the folder can take
     */
    public void setCapacity(int capacity) {
        mCapacity = capacity;
    }

    /**
     * @return the points the folder can take
     */
    public int getPointsCapacity() {
        return mPointsCapacity;
    }

    /**
     * @param pointsCapacity the points the folder can take
     */
    public void setPointsCapacity(int pointsCapacity) {
        mPointsCapacity = pointsCapacity;
    }

    /**
     * @return what the burndown chart of the folder shows, effort or points
     */
    public String getBurndownViewMode() {
        return mBurndownViewMode;
    }

    /**
     * @param burndownViewMode what the burndown chart of the folder shows, effort or points
     */
    public void setBurndownViewMode(String burndownViewMode) {
        mBurndownViewMode = burndownViewMode;
    }

    /**
     * @return the unit of the efforts of the folder
     */
    public TrackerUnitKey getTrackerUnitId() {
        return mTrackerUnitId;
    }

    /**
     * @param trackerUnitId the unit of the efforts of the folder
     */
    public void setTrackerUnitId(TrackerUnitKey trackerUnitId) {
        mTrackerUnitId = trackerUnitId;
    }

    public String getStatus() {
        return mStatus;
    }

    public void setStatus(String status) {
        mStatus = status;
    }

    /**
     * @return the class of the status ("Visible" or "Hidden")
     */
    public String getStatusClass() {
        return mStatusClass;
    }

    /**
     * @param statusClass the class of the status ("Visible" or "Hidden")
     */
    public void setStatusClass(String statusClass) {
        mStatusClass = statusClass;
    }

    /**
     * @return the release the folder is mapped to, or null
     */
    public ReleaseKey getReleaseId() {
        return mReleaseId;
    }

    /**
     * @param releaseId the release the folder is mapped to, or null
     */
    public void setReleaseId(ReleaseKey releaseId) {
        mReleaseId = releaseId;
    }

    /**
     * @return the path of that release
     */
    public FolderPath getReleasePath() {
        return mReleasePath;
    }

    /**
     * @param releasePath the path of that release
     */
    public void setReleasePath(FolderPath releasePath) {
        mReleasePath = releasePath;
    }

    /**
     * @return the key of the planning folder
     */
    @Override
    public PlanningFolderKey key() {
        ObjectKey id = getId();
        return id == null || id instanceof PlanningFolderKey ? (PlanningFolderKey) id : new PlanningFolderKey(id.getGuid());
    }
}
