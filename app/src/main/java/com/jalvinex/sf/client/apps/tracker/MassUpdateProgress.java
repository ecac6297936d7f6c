package com.jalvinex.sf.client.apps.tracker;

import com.jalvinex.sf.server.types.FolderPath;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Tracks completed, failed and total counts plus per-artifact failure reasons for one long-running
 * bulk operation.
 */
public class MassUpdateProgress {

    public static final String MASS_UPDATE_PROCESS = "massUpdate";
    public static final String PLAN_FOR_PROCESS = "planFor";
    private int mCompleted = 0;
    private int mFailed = 0;
    private int mTotal = 0;
    /**
     * Keyed by artifact location; insertion order is kept so failures list in the order they
     * occurred.
     */
    private Map<String, String> mFailureMap;
    private String mName;
    private FolderPath mFolderPath;
    private boolean mInvalidProgress;
    private boolean mComplete;

    /**
     * Create and instance of MassUpdateProgress
     *
     * @param total Total number of artifacts
     */
    public MassUpdateProgress(int total, String name) {
        mTotal = total;
        mFailureMap = new LinkedHashMap<String, String>();
        mName = name;
    }

    /**
     * Set total number of artifacts to be updated
     *
     * @param total Total number of artifacts
     */
    public void setTotalArtifactCount(int total) {
        mTotal = total;
    }

    /**
     * Get the percent complete for this process
     *
     * @return whole percent of processed (completed or failed) artifacts
     */
    public int getPercentComplete() {
        // A zero or negative total reports 0 rather than dividing by zero.
        if (mTotal <= 0) {
            return 0;
        } else {
            // Completed and failed both count as processed; e.g. 2 completed and 1 failed of 8
            // gives 10000 * 3 / 8 = 3750, then 3750 / 100 = 37.
            return Math.round((10000 * (mCompleted + mFailed) / mTotal)) / 100;
        }

    }

    /**
     * Increment number of artifacts finished.
     */
    public synchronized void incrementCompleted() {
        mCompleted++;
    }

    /**
     * Get number of artifacts that have completed mass update successfully
     *
     * @return int number of artifacts finished.
     */
    public int getCompleted() {
        return mCompleted;
    }

    /**
     * Increment number of artifacts failed mass update.
     */
    public synchronized void incrementFailed() {
        mFailed++;
    }

    /**
     * Get number of artifacts that have failed mass update.
     *
     * @return int number of artifacts failed.
     */
    public int getFailed() {
        return mFailed;
    }

    /**
     * Get number of artifacts remaining to process.
     *
     * @return int Remaining number of artifacts
     */
    public int getRemaining() {
        return mTotal - mCompleted - mFailed;
    }

    /**
     * Get total number of artifacts to be processed
     *
     * @return Total number of artifacts
     */
    public int getTotalArtifactCount() {
        return mTotal;
    }

    /**
     * Getter for failure map.
     *
     * @return Map of artifact failure reasons
     */
    public Map<String, String> getFailureMap() {
        return mFailureMap;
    }

    /**
     * Add an artifact and the reason it failed to the failure map.
     *
     * @param id   String representing location of the artifact who failed
     * @param reason Reason why the artifact failed
     */
    public synchronized void addFailure(String id, String reason) {
        // A second failure for the same id replaces its reason but keeps its original position.
        mFailureMap.put(id, reason);

    }

    public String getName() {
        return mName;
    }

    public FolderPath getFolderPath() {
        return mFolderPath;
    }

    public void setFolderPath(FolderPath folderPath) {
        this.mFolderPath = folderPath;
    }

    public boolean isInvalidProgress() {
        return mInvalidProgress;
    }

    public void setInvalidProgress(boolean invalidProgress) {
        this.mInvalidProgress = invalidProgress;
    }

    public boolean isComplete() {
        return mComplete;
    }

    public void setIsComplete(boolean complete) {
        mComplete = complete;
    }


}
