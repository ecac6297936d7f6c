/*
 * A bean that describes a tracker for display: its id, icon, name, the folder path it sits in, and
 * the name of its project.
 */
package com.galroto.ctf.saturn.client.apps.tracker;

public class TrackerDetail
{
    private String mTrackerId;
    private String mTrackerIcon;
    private String mTrackerName; 
    /**
     * Held as a plain string; no path checks or parsing happen here.
     */
    private String mFolderPath;
    private String mProjectName;
    
    public String getTrackerId() {
        return mTrackerId;
    }
    public void setTrackerId(String trackerId) {
        this.mTrackerId = trackerId;
    }
    public String getTrackerIcon() {
        return mTrackerIcon;
    }
    public void setTrackerIcon(String trackerIcon) {
        this.mTrackerIcon = trackerIcon;
    }
    public String getTrackerName() {
        return mTrackerName;
    }
    public void setTrackerName(String trackerName) {
        this.mTrackerName = trackerName;
    }
    public String getFolderPath() {
        return mFolderPath;
    }
    public void setFolderPath(String folderPath) {
        this.mFolderPath = folderPath;
    }
    public String getProjectName() {
        return mProjectName;
    }
    public void setProjectName(String projectName) {
        this.mProjectName = projectName;
    }
}
