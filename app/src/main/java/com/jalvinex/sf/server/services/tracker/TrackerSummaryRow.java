package com.jalvinex.sf.server.services.tracker;

import com.jalvinex.sf.server.services.core.CustomDataRow;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.TrackerKey;

/**
 * One row of a {@link TrackerSummaryList}: a tracker with its project and the numbers and points of
 * its open and closed artifacts, and of its open artifacts by priority (0 for none, 1 to 5).
 */
public class TrackerSummaryRow extends CustomDataRow {

    private static final long serialVersionUID = 3234033120300685236L;

    private TrackerKey mId;

    private String mProjectPath;

    private String mProjectTitle;

    private String mFolderPath;

    private String mTitle;

    private String mDescription;

    private String mIcon;

    private Integer mDisplayPosition;

    private int mTotalOpen;

    private int mTotalClosed;

    private int mOpenPoints;

    private int mClosedPoints;

    private int mOpenPriority0;

    private int mOpenPriority1;

    private int mOpenPriority2;

    private int mOpenPriority3;

    private int mOpenPriority4;

    private int mOpenPriority5;

    /**
     * @return the tracker
     */
    public TrackerKey getId() {
        return mId;
    }

    /**
     * @param id the tracker
     */
    public void setId(TrackerKey id) {
        mId = id;
    }

    /**
     * @return the path of the project
     */
    public String getProjectPath() {
        return mProjectPath;
    }

    /**
     * @param projectPath the path of the project
     */
    public void setProjectPath(String projectPath) {
        mProjectPath = projectPath;
    }

    /**
     * @return the title of the project
     */
    public String getProjectTitle() {
        return mProjectTitle;
    }

    /**
     * @param projectTitle the title of the project
     */
    public void setProjectTitle(String projectTitle) {
        mProjectTitle = projectTitle;
    }

    /**
     * @return the path of the tracker within its project
     */
    public String getFolderPath() {
        return mFolderPath;
    }

    /**
     * @param folderPath the path of the tracker within its project
     */
    public void setFolderPath(String folderPath) {
        mFolderPath = folderPath;
    }

    /**
     * @return the title of the tracker
     */
    public String getTitle() {
        return mTitle;
    }

    /**
     * @param title the title of the tracker
     */
    public void setTitle(String title) {
        mTitle = title;
    }

    /**
     * @return the description of the tracker
     */
    public String getDescription() {
        return mDescription;
    }

    /**
     * @param description the description of the tracker
     */
    public void setDescription(String description) {
        mDescription = description;
    }

    /**
     * @return the icon of the tracker
     */
    public String getIcon() {
        return mIcon;
    }

    /**
     * @param icon the icon of the tracker
     */
    public void setIcon(String icon) {
        mIcon = icon;
    }

    /**
     * @return the position of the tracker among the trackers of the project
     */
    public Integer getDisplayPosition() {
        return mDisplayPosition;
    }

    /**
     * @param displayPosition the position of the tracker among the trackers of the project
     */
    public void setDisplayPosition(Integer displayPosition) {
        mDisplayPosition = displayPosition;
    }

    /**
     * @return the number of open artifacts
     */
    public int getTotalOpen() {
        return mTotalOpen;
    }

    /**
     * @param totalOpen the number of open artifacts
     */
    public void setTotalOpen(int totalOpen) {
        mTotalOpen = totalOpen;
    }

    /**
     * @return the number of closed artifacts
     */
    public int getTotalClosed() {
        return mTotalClosed;
    }

    /**
     * @param totalClosed the number of closed artifacts
     */
    public void setTotalClosed(int totalClosed) {
        mTotalClosed = totalClosed;
    }

    /**
     * @return the points of the open artifacts
     */
    public int getOpenPoints() {
        return mOpenPoints;
    }

    /**
     * @param openPoints the points of the open artifacts
     */
    public void setOpenPoints(int openPoints) {
        mOpenPoints = openPoints;
    }

    /**
     * @return the points of the closed artifacts
     */
    public int getClosedPoints() {
        return mClosedPoints;
    }

    /**
     * @param closedPoints the points of the closed artifacts
     */
    public void setClosedPoints(int closedPoints) {
        mClosedPoints = closedPoints;
    }

    /**
     * @return the number of open artifacts of priority 0
     */
    public int getOpenPriority0() {
        return mOpenPriority0;
    }

    /**
     * @param openPriority0 the number of open artifacts of priority 0
     */
    public void setOpenPriority0(int openPriority0) {
        mOpenPriority0 = openPriority0;
    }

    /**
     * @return the number of open artifacts of priority 1
     */
    public int getOpenPriority1() {
        return mOpenPriority1;
    }

    /**
     * @param openPriority1 the number of open artifacts of priority 1
     */
    public void setOpenPriority1(int openPriority1) {
        mOpenPriority1 = openPriority1;
    }

    /**
     * @return the number of open artifacts of priority 2
     */
    public int getOpenPriority2() {
        return mOpenPriority2;
    }

    /**
     * @param openPriority2 the number of open artifacts of priority 2
     */
    public void setOpenPriority2(int openPriority2) {
        mOpenPriority2 = openPriority2;
    }

    /**
     * @return the number of open artifacts of priority 3
     */
    public int getOpenPriority3() {
        return mOpenPriority3;
    }

    /**
     * @param openPriority3 the number of open artifacts of priority 3
     */
    public void setOpenPriority3(int openPriority3) {
        mOpenPriority3 = openPriority3;
    }

    /**
     * @return the number of open artifacts of priority 4
     */
    public int getOpenPriority4() {
        return mOpenPriority4;
    }

    /**
     * @param openPriority4 the number of open artifacts of priority 4
     */
    public void setOpenPriority4(int openPriority4) {
        mOpenPriority4 = openPriority4;
    }

    /**
     * @return the number of open artifacts of priority 5
     */
    public int getOpenPriority5() {
        return mOpenPriority5;
    }

    /**
     * @param openPriority5 the number of open artifacts of priority 5
     */
    public void setOpenPriority5(int openPriority5) {
        mOpenPriority5 = openPriority5;
    }

    /**
     * @return the path of the tracker, null if its paths were not selected
     */
    public FolderPath getPath() {
        if (getProjectPath() == null || getFolderPath() == null) {
            return null;
        }
        return new FolderPath(getProjectPath(), getFolderPath());
    }
}
