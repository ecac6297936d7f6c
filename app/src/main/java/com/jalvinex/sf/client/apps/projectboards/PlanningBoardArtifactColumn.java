/*
 * Holds one planning board column: its artifact list, the tracker unit it belongs to, an artifact
 * count and a pair of point totals, each set and read independently.
 */
package com.jalvinex.sf.client.apps.projectboards;

import com.jalvinex.sf.server.services.tracker.ArtifactDetailList;
import com.jalvinex.sf.server.services.tracker.ArtifactDetailRow;
import com.jalvinex.sf.server.services.tracker.TrackerUnitDO;

/**
 * Artifact Column in PlanningBoards
 *
 */
public class PlanningBoardArtifactColumn {
    private ArtifactDetailList<ArtifactDetailRow> mArtifactList;
    private TrackerUnitDO mPfTrackerUnit;
    /**
     * Set separately from mArtifactList, so it need not equal that list's size; nothing here keeps
     * the two in step.
     */
    private int mArtifactCount;
    /**
     * Both totals default to 0 and are only stored; no code here compares current points against
     * capacity.
     */
    private int mCurrentPoints;
    private int mPointsCapacity;

    public ArtifactDetailList<ArtifactDetailRow> getArtifactList() {
        return mArtifactList;
    }

    public TrackerUnitDO getPfTrackerUnit() {
        return mPfTrackerUnit;
    }

    public void setArtifactList(ArtifactDetailList<ArtifactDetailRow> artifactList) {
        this.mArtifactList = artifactList;
    }

    public void setPfTrackerUnit(TrackerUnitDO trackerUnit) {
        this.mPfTrackerUnit = trackerUnit;
    }

    public void setArtifactCount(int pfArtifactCount) {
        this.mArtifactCount = pfArtifactCount;
    }

    public int getArtifactCount() {
        return mArtifactCount;
    }

    public int getCurrentPoints() {
        return mCurrentPoints;
    }

    public void setCurrentPoints(int currentPoints) {
        this.mCurrentPoints = currentPoints;
    }

    public int getPointsCapacity() {
        return mPointsCapacity;
    }

    public void setPointsCapacity(int pointsCapacity) {
        this.mPointsCapacity = pointsCapacity;
    }
}
