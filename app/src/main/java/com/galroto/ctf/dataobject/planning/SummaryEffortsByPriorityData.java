/*
 * Holds per-priority totals for one planning folder summary in four groups: estimated, actual and
 * remaining effort, plus story points. Each group has six slots for priorities 0 through 5. Every
 * value is a plain int set and read through its own accessor, and nothing is summed, validated or
 * kept consistent between groups. PlanningFolderSummaryData refers to one instance through its
 * priorityBasedEffortsData field.
 */
package com.galroto.ctf.dataobject.planning;

public class SummaryEffortsByPriorityData {
    
    /**
     * Estimated effort per priority. A folder-wide estimate must be added up by the caller; for
     * example, slots of 4, 0, 2, 0, 0, 1 give 7.
     */
    private int estimatedPriority0;
    private int estimatedPriority1;
    private int estimatedPriority2;
    private int estimatedPriority3;
    private int estimatedPriority4;
    private int estimatedPriority5;
    
    /**
     * Actual effort per priority, in the same six-slot layout as the estimates, so the same
     * priority number selects matching values across groups.
     */
    private int actualPriority0;
    private int actualPriority1;
    private int actualPriority2;
    private int actualPriority3;
    private int actualPriority4;
    private int actualPriority5;
    
    /**
     * Remaining effort per priority. No check ties it to estimated or actual effort, so a
     * remaining effort of 5 with an estimate of 3 is stored as given.
     */
    private int remainingPriority0;
    private int remainingPriority1;
    private int remainingPriority2;
    private int remainingPriority3;
    private int remainingPriority4;
    private int remainingPriority5;
    
    /**
     * Story points per priority, kept alongside the effort groups but counted in points rather
     * than effort.
     */
    private int storyPointsPriority0;
    private int storyPointsPriority1;
    private int storyPointsPriority2;
    private int storyPointsPriority3;
    private int storyPointsPriority4;
    private int storyPointsPriority5;
    
    /**
     * Leaves all 24 fields at 0, so a slot that is never set reads back as 0 rather than as
     * missing; a real zero and an unset slot look the same.
     */
    public SummaryEffortsByPriorityData() {
    }

    /**
     * Each getter returns its field as stored. To read a priority level, call the getter with that
     * number in its name; no method takes a priority as an argument.
     */
    public int getEstimatedPriority0() {
        return estimatedPriority0;
    }

    /**
     * Each setter overwrites only its own slot and accepts any int, including negatives; other
     * slots and groups are left unchanged.
     */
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

    public int getActualPriority0() {
        return actualPriority0;
    }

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

    /**
     * Priority 5 is the last slot. A priority outside 0 to 5 has no field here, so supporting one
     * needs a new field and accessor pair in each group.
     */
    public void setStoryPointsPriority5(int storyPointsPriority5) {
        this.storyPointsPriority5 = storyPointsPriority5;
    }

}
