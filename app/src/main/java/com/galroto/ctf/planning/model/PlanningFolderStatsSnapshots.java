/*
 * Maps one row of pf_stats_snapshots to a JPA entity that records counts for a planning folder at
 * a snapshotDate. Five counter families (actual, estimated, open, remaining and story points) each
 * repeat over priority indexes 0 to 5. Next to them sit separate overall open and closed totals.
 * The @Id sits on a field, so the persistence provider reads and writes the fields directly, while
 * application code goes through the public getters and setters. The PlanningFolderStatsSnapshots_
 * metamodel names each field for criteria queries, so renaming a field here needs the same rename
 * there.
 */
package com.galroto.ctf.planning.model;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

/**
 * The entity name defaults to the class name, so JPQL refers to PlanningFolderStatsSnapshots while
 * SQL uses the pf_stats_snapshots table.
 */
@Entity
@Table(name = "pf_stats_snapshots")
public class PlanningFolderStatsSnapshots implements Serializable {

    /**
     * A fixed serial version keeps instances serialized by earlier builds readable after
     * recompiling, as long as the field set stays compatible; change it when a field change breaks
     * that.
     */
    private static final long serialVersionUID = 1L;
    @Id
    @NotNull
    @Column(name = "id")
    private String id;
    /**
     * Each counter is a primitive int, so a new instance starts at 0 and cannot hold a missing
     * value; the field index matches the column suffix, for example actualPriority3 to
     * actual_priority_3.
     */
    @Column(name = "actual_priority_0")
    private int actualPriority0;
    @Column(name = "actual_priority_1")
    private int actualPriority1;
    @Column(name = "actual_priority_2")
    private int actualPriority2;
    @Column(name = "actual_priority_3")
    private int actualPriority3;
    @Column(name = "actual_priority_4")
    private int actualPriority4;
    @Column(name = "actual_priority_5")
    private int actualPriority5;
    private int closed;
    @Column(name = "estimated_priority_0")
    private int estimatedPriority0;
    @Column(name = "estimated_priority_1")
    private int estimatedPriority1;
    @Column(name = "estimated_priority_2")
    private int estimatedPriority2;
    @Column(name = "estimated_priority_3")
    private int estimatedPriority3;
    @Column(name = "estimated_priority_4")
    private int estimatedPriority4;
    @Column(name = "estimated_priority_5")
    private int estimatedPriority5;
    private int open;
    @Column(name = "open_priority_0")
    private int openPriority0;
    @Column(name = "open_priority_1")
    private int openPriority1;
    @Column(name = "open_priority_2")
    private int openPriority2;
    @Column(name = "open_priority_3")
    private int openPriority3;
    @Column(name = "open_priority_4")
    private int openPriority4;
    @Column(name = "open_priority_5")
    private int openPriority5;
    /**
     * A plain string rather than a relationship: loading a snapshot fetches no folder, and queries
     * compare this value directly against a folder id.
     */
    @Column(name = "planning_folder_id")
    private String planningFolderId;
    @Column(name = "remaining_priority_0")
    private int remainingPriority0;
    @Column(name = "remaining_priority_1")
    private int remainingPriority1;
    @Column(name = "remaining_priority_2")
    private int remainingPriority2;
    @Column(name = "remaining_priority_3")
    private int remainingPriority3;
    @Column(name = "remaining_priority_4")
    private int remainingPriority4;
    @Column(name = "remaining_priority_5")
    private int remainingPriority5;
    /**
     * The point in time the counts belong to; the field holds whatever Date reference the setter
     * was last given.
     */
    @Column(name = "snapshot_date")
    private Date snapshotDate;
    /**
     * The entity keeps no total across the six story point fields, so a caller needing one adds
     * all six getters, for example 3+0+5+0+0+2 = 10.
     */
    @Column(name = "story_points_priority_0")
    private int storyPointsPriority0;
    @Column(name = "story_points_priority_1")
    private int storyPointsPriority1;
    @Column(name = "story_points_priority_2")
    private int storyPointsPriority2;
    @Column(name = "story_points_priority_3")
    private int storyPointsPriority3;
    @Column(name = "story_points_priority_4")
    private int storyPointsPriority4;
    @Column(name = "story_points_priority_5")
    private int storyPointsPriority5;

    /**
     * Returns the key exactly as set, which is null on a new instance until setId is called.
     */
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getActualPriority0() {
        return actualPriority0;
    }

    /**
     * Stores the value as given with no range check, so negative counts are accepted; each counter
     * setter below behaves the same way.
     */
    public void setActualPriority0(int actualPriority0) {
        this.actualPriority0 = actualPriority0;
    }

    public int getActualPriority1() {
        return actualPriority1;
    }

    public void setActualPriority1(int actualPriority1) {
        this.actualPriority1 = actualPriority1;
    }

    public int getActualPriority2() {
        return actualPriority2;
    }

    public void setActualPriority2(int actualPriority2) {
        this.actualPriority2 = actualPriority2;
    }

    public int getActualPriority3() {
        return actualPriority3;
    }

    public void setActualPriority3(int actualPriority3) {
        this.actualPriority3 = actualPriority3;
    }

    public int getActualPriority4() {
        return actualPriority4;
    }

    public void setActualPriority4(int actualPriority4) {
        this.actualPriority4 = actualPriority4;
    }

    public int getActualPriority5() {
        return actualPriority5;
    }

    public void setActualPriority5(int actualPriority5) {
        this.actualPriority5 = actualPriority5;
    }

    public int getClosed() {
        return closed;
    }

    public void setClosed(int closed) {
        this.closed = closed;
    }

    public int getEstimatedPriority0() {
        return estimatedPriority0;
    }

    public void setEstimatedPriority0(int estimatedPriority0) {
        this.estimatedPriority0 = estimatedPriority0;
    }

    public int getEstimatedPriority1() {
        return estimatedPriority1;
    }

    public void setEstimatedPriority1(int estimatedPriority1) {
        this.estimatedPriority1 = estimatedPriority1;
    }

    public int getEstimatedPriority2() {
        return estimatedPriority2;
    }

    public void setEstimatedPriority2(int estimatedPriority2) {
        this.estimatedPriority2 = estimatedPriority2;
    }

    public int getEstimatedPriority3() {
        return estimatedPriority3;
    }

    public void setEstimatedPriority3(int estimatedPriority3) {
        this.estimatedPriority3 = estimatedPriority3;
    }

    public int getEstimatedPriority4() {
        return estimatedPriority4;
    }

    public void setEstimatedPriority4(int estimatedPriority4) {
        this.estimatedPriority4 = estimatedPriority4;
    }

    public int getEstimatedPriority5() {
        return estimatedPriority5;
    }

    public void setEstimatedPriority5(int estimatedPriority5) {
        this.estimatedPriority5 = estimatedPriority5;
    }

    public int getOpen() {
        return open;
    }

    public void setOpen(int open) {
        this.open = open;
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

    public String getPlanningFolderId() {
        return planningFolderId;
    }

    public void setPlanningFolderId(String planningFolderId) {
        this.planningFolderId = planningFolderId;
    }

    public int getRemainingPriority0() {
        return remainingPriority0;
    }

    public void setRemainingPriority0(int remainingPriority0) {
        this.remainingPriority0 = remainingPriority0;
    }

    public int getRemainingPriority1() {
        return remainingPriority1;
    }

    public void setRemainingPriority1(int remainingPriority1) {
        this.remainingPriority1 = remainingPriority1;
    }

    public int getRemainingPriority2() {
        return remainingPriority2;
    }

    public void setRemainingPriority2(int remainingPriority2) {
        this.remainingPriority2 = remainingPriority2;
    }

    public int getRemainingPriority3() {
        return remainingPriority3;
    }

    public void setRemainingPriority3(int remainingPriority3) {
        this.remainingPriority3 = remainingPriority3;
    }

    public int getRemainingPriority4() {
        return remainingPriority4;
    }

    public void setRemainingPriority4(int remainingPriority4) {
        this.remainingPriority4 = remainingPriority4;
    }

    public int getRemainingPriority5() {
        return remainingPriority5;
    }

    public void setRemainingPriority5(int remainingPriority5) {
        this.remainingPriority5 = remainingPriority5;
    }

    /**
     * Returns the stored Date object itself, not a copy, so a caller that mutates it also changes
     * this entity's snapshot date.
     */
    public Date getSnapshotDate() {
        return snapshotDate;
    }

    /**
     * Keeps the caller's Date reference, so later changes to that object show through
     * getSnapshotDate.
     */
    public void setSnapshotDate(Date snapshotDate) {
        this.snapshotDate = snapshotDate;
    }

    public int getStoryPointsPriority0() {
        return storyPointsPriority0;
    }

    public void setStoryPointsPriority0(int storyPointsPriority0) {
        this.storyPointsPriority0 = storyPointsPriority0;
    }

    public int getStoryPointsPriority1() {
        return storyPointsPriority1;
    }

    public void setStoryPointsPriority1(int storyPointsPriority1) {
        this.storyPointsPriority1 = storyPointsPriority1;
    }

    public int getStoryPointsPriority2() {
        return storyPointsPriority2;
    }

    public void setStoryPointsPriority2(int storyPointsPriority2) {
        this.storyPointsPriority2 = storyPointsPriority2;
    }

    public int getStoryPointsPriority3() {
        return storyPointsPriority3;
    }

    public void setStoryPointsPriority3(int storyPointsPriority3) {
        this.storyPointsPriority3 = storyPointsPriority3;
    }

    public int getStoryPointsPriority4() {
        return storyPointsPriority4;
    }

    public void setStoryPointsPriority4(int storyPointsPriority4) {
        this.storyPointsPriority4 = storyPointsPriority4;
    }

    public int getStoryPointsPriority5() {
        return storyPointsPriority5;
    }

    public void setStoryPointsPriority5(int storyPointsPriority5) {
        this.storyPointsPriority5 = storyPointsPriority5;
    }

}
