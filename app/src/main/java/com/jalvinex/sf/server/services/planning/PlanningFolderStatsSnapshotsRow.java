/*
 * Holds one planning folder's statistics on one snapshot day: the folder key, the day and thirty
 * counts. The counts cover five measures (open items, actual, estimated and remaining effort,
 * story points), each for priorities 0 to 5. Each count property has the same name as a member of
 * PlanningFolderStatsSnapshotsList's base query, so openPriority4 pairs with setOpenPriority4.
 * Totals of open and closed items sit beside the per-priority counts. clone lets a row be copied
 * to stand for another day.
 */
package com.jalvinex.sf.server.services.planning;

import com.jalvinex.sf.server.services.core.CustomDataRow;
import com.jalvinex.sf.server.types.PlanningFolderKey;

import java.util.Date;

/**
 * Row of a {@link PlanningFolderStatsSnapshotsList}: the statistics of a planning folder on one day,
 * by priority (0 to 5): its open items and its actual, estimated and remaining effort and story
 * points.
 */
public class PlanningFolderStatsSnapshotsRow extends CustomDataRow implements Cloneable {

    /**
     * Rows serialized under one value can't be read back under another, so keep this unchanged
     * unless the stored form is meant to break.
     */
    private static final long serialVersionUID = 4243044051913546708L;

    /**
     * Set from the query member planningFolderId.
     */
    private PlanningFolderKey mPlanningFolderId;

    /**
     * Set from the query member snapshotDate, which the list reads from the table's date column.
     */
    private Date mSnapshotDate;

    /**
     * A total kept apart from the per-priority counts. The list's base query has no member named
     * open, so this value comes through setOpen and is not summed from openPriority0 to
     * openPriority5.
     */
    private int mOpen;

    /**
     * The base query has no member named closed either, so this total comes through setClosed.
     */
    private int mClosed;

    /**
     * Open item counts for priorities 0 to 5 follow, each matched by name to a query member. For
     * example, openPriority2 fills mOpenPriority2. An int field that is never set reads as 0.
     */
    private int mOpenPriority0;

    private int mOpenPriority1;

    private int mOpenPriority2;

    private int mOpenPriority3;

    private int mOpenPriority4;

    private int mOpenPriority5;

    /**
     * Actual effort per priority, 0 to 5, matched to the query members actualPriority0 to
     * actualPriority5.
     */
    private int mActualPriority0;

    private int mActualPriority1;

    private int mActualPriority2;

    private int mActualPriority3;

    private int mActualPriority4;

    private int mActualPriority5;

    /**
     * Estimated effort per priority, matched to estimatedPriority0 to estimatedPriority5.
     */
    private int mEstimatedPriority0;

    private int mEstimatedPriority1;

    private int mEstimatedPriority2;

    private int mEstimatedPriority3;

    private int mEstimatedPriority4;

    private int mEstimatedPriority5;

    /**
     * Remaining effort per priority, matched to remainingPriority0 to remainingPriority5.
     */
    private int mRemainingPriority0;

    private int mRemainingPriority1;

    private int mRemainingPriority2;

    private int mRemainingPriority3;

    private int mRemainingPriority4;

    private int mRemainingPriority5;

    /**
     * Story points per priority, matched to storyPointsPriority0 to storyPointsPriority5.
     */
    private int mStoryPointsPriority0;

    private int mStoryPointsPriority1;

    private int mStoryPointsPriority2;

    private int mStoryPointsPriority3;

    private int mStoryPointsPriority4;

    private int mStoryPointsPriority5;

    /**
     * Getter and setter names must keep the property names used by the query. Renaming one breaks
     * its pairing with the query member.
     */
    public PlanningFolderKey getPlanningFolderId() {
        return mPlanningFolderId;
    }

    public void setPlanningFolderId(PlanningFolderKey planningFolderId) {
        mPlanningFolderId = planningFolderId;
    }

    /**
     * @return the day of the snapshot
     */
    public Date getSnapshotDate() {
        return mSnapshotDate;
    }

    /**
     * @param snapshotDate the day of the snapshot
     */
    public void setSnapshotDate(Date snapshotDate) {
        mSnapshotDate = snapshotDate;
    }

    /**
     * @return the number of open items
     */
    public int getOpen() {
        return mOpen;
    }

    /**
     * @param open the number of open items
     */
    public void setOpen(int open) {
        mOpen = open;
    }

    /**
     * @return the number of closed items
     */
    public int getClosed() {
        return mClosed;
    }

    /**
     * @param closed the number of closed items
     */
    public void setClosed(int closed) {
        mClosed = closed;
    }

    /**
     * The per-priority accessors come in getter and setter pairs, six per measure. Adding a
     * priority would need a field and a pair here, plus one more column in the list query's array,
     * because that query builds each name from its index.
     */
    public int getOpenPriority0() {
        return mOpenPriority0;
    }

    public void setOpenPriority0(int openPriority0) {
        mOpenPriority0 = openPriority0;
    }

    public int getOpenPriority1() {
        return mOpenPriority1;
    }

    public void setOpenPriority1(int openPriority1) {
        mOpenPriority1 = openPriority1;
    }

    public int getOpenPriority2() {
        return mOpenPriority2;
    }

    public void setOpenPriority2(int openPriority2) {
        mOpenPriority2 = openPriority2;
    }

    public int getOpenPriority3() {
        return mOpenPriority3;
    }

    public void setOpenPriority3(int openPriority3) {
        mOpenPriority3 = openPriority3;
    }

    public int getOpenPriority4() {
        return mOpenPriority4;
    }

    public void setOpenPriority4(int openPriority4) {
        mOpenPriority4 = openPriority4;
    }

    public int getOpenPriority5() {
        return mOpenPriority5;
    }

    public void setOpenPriority5(int openPriority5) {
        mOpenPriority5 = openPriority5;
    }

    /**
     * Actual effort accessors, priorities 0 to 5, in the same order as the query's actual row.
     */
    public int getActualPriority0() {
        return mActualPriority0;
    }

    public void setActualPriority0(int actualPriority0) {
        mActualPriority0 = actualPriority0;
    }

    public int getActualPriority1() {
        return mActualPriority1;
    }

    public void setActualPriority1(int actualPriority1) {
        mActualPriority1 = actualPriority1;
    }

    public int getActualPriority2() {
        return mActualPriority2;
    }

    public void setActualPriority2(int actualPriority2) {
        mActualPriority2 = actualPriority2;
    }

    public int getActualPriority3() {
        return mActualPriority3;
    }

    public void setActualPriority3(int actualPriority3) {
        mActualPriority3 = actualPriority3;
    }

    public int getActualPriority4() {
        return mActualPriority4;
    }

    public void setActualPriority4(int actualPriority4) {
        mActualPriority4 = actualPriority4;
    }

    public int getActualPriority5() {
        return mActualPriority5;
    }

    public void setActualPriority5(int actualPriority5) {
        mActualPriority5 = actualPriority5;
    }

    /**
     * Estimated effort accessors, priorities 0 to 5.
     */
    public int getEstimatedPriority0() {
        return mEstimatedPriority0;
    }

    public void setEstimatedPriority0(int estimatedPriority0) {
        mEstimatedPriority0 = estimatedPriority0;
    }

    public int getEstimatedPriority1() {
        return mEstimatedPriority1;
    }

    public void setEstimatedPriority1(int estimatedPriority1) {
        mEstimatedPriority1 = estimatedPriority1;
    }

    public int getEstimatedPriority2() {
        return mEstimatedPriority2;
    }

    public void setEstimatedPriority2(int estimatedPriority2) {
        mEstimatedPriority2 = estimatedPriority2;
    }

    public int getEstimatedPriority3() {
        return mEstimatedPriority3;
    }

    public void setEstimatedPriority3(int estimatedPriority3) {
        mEstimatedPriority3 = estimatedPriority3;
    }

    public int getEstimatedPriority4() {
        return mEstimatedPriority4;
    }

    public void setEstimatedPriority4(int estimatedPriority4) {
        mEstimatedPriority4 = estimatedPriority4;
    }

    public int getEstimatedPriority5() {
        return mEstimatedPriority5;
    }

    public void setEstimatedPriority5(int estimatedPriority5) {
        mEstimatedPriority5 = estimatedPriority5;
    }

    /**
     * Remaining effort accessors, priorities 0 to 5.
     */
    public int getRemainingPriority0() {
        return mRemainingPriority0;
    }

    public void setRemainingPriority0(int remainingPriority0) {
        mRemainingPriority0 = remainingPriority0;
    }

    public int getRemainingPriority1() {
        return mRemainingPriority1;
    }

    public void setRemainingPriority1(int remainingPriority1) {
        mRemainingPriority1 = remainingPriority1;
    }

    public int getRemainingPriority2() {
        return mRemainingPriority2;
    }

    public void setRemainingPriority2(int remainingPriority2) {
        mRemainingPriority2 = remainingPriority2;
    }

    public int getRemainingPriority3() {
        return mRemainingPriority3;
    }

    public void setRemainingPriority3(int remainingPriority3) {
        mRemainingPriority3 = remainingPriority3;
    }

    public int getRemainingPriority4() {
        return mRemainingPriority4;
    }

    public void setRemainingPriority4(int remainingPriority4) {
        mRemainingPriority4 = remainingPriority4;
    }

    public int getRemainingPriority5() {
        return mRemainingPriority5;
    }

    public void setRemainingPriority5(int remainingPriority5) {
        mRemainingPriority5 = remainingPriority5;
    }

    /**
     * Story point accessors, priorities 0 to 5, the last measure in the query's loop.
     */
    public int getStoryPointsPriority0() {
        return mStoryPointsPriority0;
    }

    public void setStoryPointsPriority0(int storyPointsPriority0) {
        mStoryPointsPriority0 = storyPointsPriority0;
    }

    public int getStoryPointsPriority1() {
        return mStoryPointsPriority1;
    }

    public void setStoryPointsPriority1(int storyPointsPriority1) {
        mStoryPointsPriority1 = storyPointsPriority1;
    }

    public int getStoryPointsPriority2() {
        return mStoryPointsPriority2;
    }

    public void setStoryPointsPriority2(int storyPointsPriority2) {
        mStoryPointsPriority2 = storyPointsPriority2;
    }

    public int getStoryPointsPriority3() {
        return mStoryPointsPriority3;
    }

    public void setStoryPointsPriority3(int storyPointsPriority3) {
        mStoryPointsPriority3 = storyPointsPriority3;
    }

    public int getStoryPointsPriority4() {
        return mStoryPointsPriority4;
    }

    public void setStoryPointsPriority4(int storyPointsPriority4) {
        mStoryPointsPriority4 = storyPointsPriority4;
    }

    public int getStoryPointsPriority5() {
        return mStoryPointsPriority5;
    }

    public void setStoryPointsPriority5(int storyPointsPriority5) {
        mStoryPointsPriority5 = storyPointsPriority5;
    }

    /**
     * A copy of the row, to stand for the statistics of another day.
     *
     * @return the copy
     * @throws CloneNotSupportedException never
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        // If the superclass clone is Object's, this is a field-by-field copy. The int counts are
        // then copied by value, while the copy shares the same PlanningFolderKey and Date objects.
        // A copy meant for another day should get a new Date through setSnapshotDate rather than
        // have the shared one changed.
        return super.clone();
    }
}
