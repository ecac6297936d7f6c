package com.jalvinex.sf.server.services.tracker;

import com.jalvinex.sf.server.services.core.FolderDO;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.TrackerKey;
import com.jalvinex.sf.server.types.TrackerUnitKey;

/**
 * Data object of a tracker: a folder holding artifacts. Besides the folder properties it has the
 * icon, the unit system its efforts are counted in, which effort and points fields are disabled,
 * whether efforts of children in other trackers are summed up, the planning tool settings and the
 * automatic assignments of new artifacts.
 */
public class TrackerDO extends FolderDO {

    private static final long serialVersionUID = -1722103360937598018L;

    private String mIcon;

    private TrackerUnitKey mTrackerUnitId;

    private boolean mEstimatedEffortDisabled;

    private boolean mActualEffortDisabled;

    private boolean mRemainingEffortDisabled;

    private boolean mPointsDisabled;

    private boolean mAutosumForeignChildren;

    private boolean mIsPlanningToolEnabled;

    private FieldDO mPlanningToolField;

    private AutoAssignDO mAutoAssignments;

    /**
     * @return the key of the tracker
     */
    @Override
    public TrackerKey key() {
        ObjectKey id = getId();
        return id == null || id instanceof TrackerKey ? (TrackerKey) id
            : new TrackerKey(id.getGuid());
    }

    /**
     * @return the name of the icon of the tracker
     */
    public String getIcon() {
        return mIcon;
    }

    /**
     * @param icon the name of the icon of the tracker
     */
    public void setIcon(String icon) {
        mIcon = icon;
    }

    /**
     * @return the unit the efforts of the tracker are counted in
     */
    public TrackerUnitKey getTrackerUnitId() {
        return mTrackerUnitId;
    }

    /**
     * @param trackerUnitId the unit the efforts of the tracker are counted in
     */
    public void setTrackerUnitId(TrackerUnitKey trackerUnitId) {
        mTrackerUnitId = trackerUnitId;
    }

    /**
     * @return true if the estimated effort field is disabled
     */
    public boolean getEstimatedEffortDisabled() {
        return mEstimatedEffortDisabled;
    }

    /**
     * @param estimatedEffortDisabled true if the estimated effort field is disabled
     */
    public void setEstimatedEffortDisabled(boolean estimatedEffortDisabled) {
        mEstimatedEffortDisabled = estimatedEffortDisabled;
    }

    /**
     * @return true if the actual effort field is disabled
     */
    public boolean getActualEffortDisabled() {
        return mActualEffortDisabled;
    }

    /**
     * @param actualEffortDisabled true if the actual effort field is disabled
     */
    public void setActualEffortDisabled(boolean actualEffortDisabled) {
        mActualEffortDisabled = actualEffortDisabled;
    }

    /**
     * @return true if the remaining effort field is disabled
     */
    public boolean getRemainingEffortDisabled() {
        return mRemainingEffortDisabled;
    }

    /**
     * @param remainingEffortDisabled true if the remaining effort field is disabled
     */
    public void setRemainingEffortDisabled(boolean remainingEffortDisabled) {
        mRemainingEffortDisabled = remainingEffortDisabled;
    }

    /**
     * @return true if the points field is disabled
     */
    public boolean getPointsDisabled() {
        return mPointsDisabled;
    }

    /**
     * @param pointsDisabled true if the points field is disabled
     */
    public void setPointsDisabled(boolean pointsDisabled) {
        mPointsDisabled = pointsDisabled;
    }

    /**
     * @return true if efforts and points of child artifacts in other trackers are summed up too
     */
    public boolean getAutosumForeignChildren() {
        return mAutosumForeignChildren;
    }

    /**
     * @param autosumForeignChildren true if efforts and points of child artifacts in other trackers
     *        are summed up too
     */
    public void setAutosumForeignChildren(boolean autosumForeignChildren) {
        mAutosumForeignChildren = autosumForeignChildren;
    }

    /**
     * @return true if the artifacts of the tracker are shown in the planning tool
     */
    public boolean getIsPlanningToolEnabled() {
        return mIsPlanningToolEnabled;
    }

    /**
     * @param isPlanningToolEnabled true if the artifacts of the tracker are shown in the planning
     *        tool
     */
    public void setIsPlanningToolEnabled(boolean isPlanningToolEnabled) {
        mIsPlanningToolEnabled = isPlanningToolEnabled;
    }

    /**
     * @return the field the planning tool shows the artifacts by, null if none
     */
    public FieldDO getPlanningToolField() {
        return mPlanningToolField;
    }

    /**
     * @param planningToolField the field the planning tool shows the artifacts by, null if none
     */
    public void setPlanningToolField(FieldDO planningToolField) {
        mPlanningToolField = planningToolField;
    }

    /**
     * @return the automatic assignments of new artifacts, null if they were not read
     */
    public AutoAssignDO getAutoAssignments() {
        return mAutoAssignments;
    }

    /**
     * @param autoAssignments the automatic assignments of new artifacts, null if they were not read
     */
    public void setAutoAssignments(AutoAssignDO autoAssignments) {
        mAutoAssignments = autoAssignments;
    }
}
