package com.jalvinex.sf.server.services.dashboard;

import com.jalvinex.sf.server.services.core.CustomDataRow;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;

import java.util.Date;

/**
 * Row of a {@link DashboardSummaryList}: the summary of one project of the user's dashboard.
 */
public class DashboardSummaryRow extends CustomDataRow {

    private static final long serialVersionUID = -2751250392475367447L;

    private ProjectKey mProjectId;

    private ProjectPath mProjectPath;

    private String mProjectTitle;

    private double mActivityPercentage;

    private int mActivityRanking;

    private Date mTaskStartDate;

    private Date mTaskEndDate;

    private String mCurrentStatus;

    private long mAlertTime;

    private long mWarningTime;

    private long mOkTime;

    private int mTotalEstimatedHours;

    private int mTotalRequiredHours;

    private long mArtifactCountPriorityHighest;

    private long mArtifactCountPriorityHigh;

    private long mArtifactCountPriorityMedium;

    private long mArtifactCountPriorityLow;

    private long mArtifactCountPriorityLowest;

    private long mArtifactCountPriorityNone;

    private int mTotalEstimatedEffort;

    private int mTotalActualEffort;

    private int mTotalRemainingEffort;

    /**
     * @return the project
     */
    public ProjectKey getProjectId() {
        return mProjectId;
    }

    public void setProjectId(ProjectKey projectId) {
        mProjectId = projectId;
    }

    /**
     * @return the path of the project
     */
    public ProjectPath getProjectPath() {
        return mProjectPath;
    }

    public void setProjectPath(ProjectPath projectPath) {
        mProjectPath = projectPath;
    }

    /**
     * @return the title of the project
     */
    public String getProjectTitle() {
        return mProjectTitle;
    }

    public void setProjectTitle(String projectTitle) {
        mProjectTitle = projectTitle;
    }

    /**
     * @return the activity of the project, in percent of the activity of the busiest project
     */
    public double getActivityPercentage() {
        return mActivityPercentage;
    }

    public void setActivityPercentage(double activityPercentage) {
        mActivityPercentage = activityPercentage;
    }

    /**
     * @return the place of the project in the activity order, from 1
     */
    public int getActivityRanking() {
        return mActivityRanking;
    }

    public void setActivityRanking(int activityRanking) {
        mActivityRanking = activityRanking;
    }

    /**
     * @return when the first task of the project starts
     */
    public Date getTaskStartDate() {
        return mTaskStartDate;
    }

    public void setTaskStartDate(Date taskStartDate) {
        mTaskStartDate = taskStartDate;
    }

    /**
     * @return when the last task of the project ends
     */
    public Date getTaskEndDate() {
        return mTaskEndDate;
    }

    public void setTaskEndDate(Date taskEndDate) {
        mTaskEndDate = taskEndDate;
    }

    /**
     * @return the status of the project's tasks
     */
    public String getCurrentStatus() {
        return mCurrentStatus;
    }

    public void setCurrentStatus(String currentStatus) {
        mCurrentStatus = currentStatus;
    }

    /**
     * @return how long the project's tasks have been in alert status
     */
    public long getAlertTime() {
        return mAlertTime;
    }

    public void setAlertTime(long alertTime) {
        mAlertTime = alertTime;
    }

    /**
     * @return how long the project's tasks have been in warning status
     */
    public long getWarningTime() {
        return mWarningTime;
    }

    public void setWarningTime(long warningTime) {
        mWarningTime = warningTime;
    }

    /**
     * @return how long the project's tasks have been in OK status
     */
    public long getOkTime() {
        return mOkTime;
    }

    public void setOkTime(long okTime) {
        mOkTime = okTime;
    }

    /**
     * @return the hours estimated for the project's tasks
     */
    public int getTotalEstimatedHours() {
        return mTotalEstimatedHours;
    }

    public void setTotalEstimatedHours(int totalEstimatedHours) {
        mTotalEstimatedHours = totalEstimatedHours;
    }

    /**
     * @return the hours required by the project's tasks
     */
    public int getTotalRequiredHours() {
        return mTotalRequiredHours;
    }

    public void setTotalRequiredHours(int totalRequiredHours) {
        mTotalRequiredHours = totalRequiredHours;
    }

    /**
     * @return the number of open artifacts of the highest priority
     */
    public long getArtifactCountPriorityHighest() {
        return mArtifactCountPriorityHighest;
    }

    public void setArtifactCountPriorityHighest(long artifactCountPriorityHighest) {
        mArtifactCountPriorityHighest = artifactCountPriorityHighest;
    }

    /**
     * @return the number of open artifacts of high priority
     */
    public long getArtifactCountPriorityHigh() {
        return mArtifactCountPriorityHigh;
    }

    public void setArtifactCountPriorityHigh(long artifactCountPriorityHigh) {
        mArtifactCountPriorityHigh = artifactCountPriorityHigh;
    }

    /**
     * @return the number of open artifacts of medium priority
     */
    public long getArtifactCountPriorityMedium() {
        return mArtifactCountPriorityMedium;
    }

    public void setArtifactCountPriorityMedium(long artifactCountPriorityMedium) {
        mArtifactCountPriorityMedium = artifactCountPriorityMedium;
    }

    /**
     * @return the number of open artifacts of low priority
     */
    public long getArtifactCountPriorityLow() {
        return mArtifactCountPriorityLow;
    }

    public void setArtifactCountPriorityLow(long artifactCountPriorityLow) {
        mArtifactCountPriorityLow = artifactCountPriorityLow;
    }

    /**
     * @return the number of open artifacts of the lowest priority
     */
    public long getArtifactCountPriorityLowest() {
        return mArtifactCountPriorityLowest;
    }

    public void setArtifactCountPriorityLowest(long artifactCountPriorityLowest) {
        mArtifactCountPriorityLowest = artifactCountPriorityLowest;
    }

    /**
     * @return the number of open artifacts without a priority
     */
    public long getArtifactCountPriorityNone() {
        return mArtifactCountPriorityNone;
    }

    public void setArtifactCountPriorityNone(long artifactCountPriorityNone) {
        mArtifactCountPriorityNone = artifactCountPriorityNone;
    }

    /**
     * @return the effort estimated for the project's artifacts
     */
    public int getTotalEstimatedEffort() {
        return mTotalEstimatedEffort;
    }

    public void setTotalEstimatedEffort(int totalEstimatedEffort) {
        mTotalEstimatedEffort = totalEstimatedEffort;
    }

    /**
     * @return the effort spent on the project's artifacts
     */
    public int getTotalActualEffort() {
        return mTotalActualEffort;
    }

    public void setTotalActualEffort(int totalActualEffort) {
        mTotalActualEffort = totalActualEffort;
    }

    /**
     * @return the effort remaining for the project's artifacts
     */
    public int getTotalRemainingEffort() {
        return mTotalRemainingEffort;
    }

    public void setTotalRemainingEffort(int totalRemainingEffort) {
        mTotalRemainingEffort = totalRemainingEffort;
    }
}
