/*
 * Carries summary figures for one tracker: text that identifies the tracker and its project, plus
 * integer counters named closed, closedPoints, open, openPoints and openPriority0 through
 * openPriority5. There is only the implicit no-argument constructor, so every reference starts as
 * null and every counter as 0 until a setter fills it. toString renders most fields as one line of
 * text.
 */
package com.galroto.ctf.dataobject.tracker;

import java.io.Serializable;

public class TrackerSummaryData implements Serializable {

    /**
     * Keeping this constant lets older serialized instances still deserialize after compatible
     * changes. Changing it makes Java serialization reject them.
     */
    private static final long serialVersionUID = -8661068193466134731L;
    private String id;
    private String path;
    private String title;
    private String icon;
    private String trackerUnitName;
    private String projectId;
    private String projectPath;
    private String projectTitle;
    /**
     * Plain int counters with no checks, so negative values are accepted as given. An unset
     * counter reads as 0, which looks the same as a real zero.
     */
    private int closed;
    private int closedPoints;
    private int open;
    private int openPoints;
    /**
     * The six priority buckets are separate fields rather than an array. Code that handles a
     * bucket by number has to pick the matching getter or setter, for example 3 maps to
     * getOpenPriority3.
     */
    private int openPriority0;
    private int openPriority1;
    private int openPriority2;
    private int openPriority3;
    private int openPriority4;
    private int openPriority5;

    /**
     * trackerUnitName is filled only through this setter, like every other field.
     */
    public String getTrackerUnitName() {
        return trackerUnitName;
    }

    public void setTrackerUnitName(String trackerUnitName) {
        this.trackerUnitName = trackerUnitName;
    }

    /**
     * A static accessor for the serialization constant, callable without an instance.
     */
    public static long getSerialVersionUID() {
        return serialVersionUID;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public String getProjectPath() {
        return projectPath;
    }

    public void setProjectPath(String projectPath) {
        this.projectPath = projectPath;
    }

    public String getProjectTitle() {
        return projectTitle;
    }

    public void setProjectTitle(String projectTitle) {
        this.projectTitle = projectTitle;
    }

    public int getClosed() {
        return closed;
    }

    public void setClosed(int closed) {
        this.closed = closed;
    }

    public int getClosedPoints() {
        return closedPoints;
    }

    public void setClosedPoints(int closedPoints) {
        this.closedPoints = closedPoints;
    }

    public int getOpen() {
        return open;
    }

    public void setOpen(int open) {
        this.open = open;
    }

    public int getOpenPoints() {
        return openPoints;
    }

    public void setOpenPoints(int openPoints) {
        this.openPoints = openPoints;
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

    /**
     * String fields appear in single quotes and ints appear bare, so a fresh object prints
     * id='null' and closed=0. Only fields written into this concatenation are shown, so a newly
     * added field needs its own entry here.
     */
    @Override
    public String toString() {
        return "TrackerSummaryData{" +
                "id='" + id + '\'' +
                ", path='" + path + '\'' +
                ", title='" + title + '\'' +
                ", icon='" + icon + '\'' +
                ", projectId='" + projectId + '\'' +
                ", projectPath='" + projectPath + '\'' +
                ", projectTitle='" + projectTitle + '\'' +
                ", closed=" + closed +
                ", closedPoints=" + closedPoints +
                ", open=" + open +
                ", openPoints=" + openPoints +
                ", openPriority0=" + openPriority0 +
                ", openPriority1=" + openPriority1 +
                ", openPriority2=" + openPriority2 +
                ", openPriority3=" + openPriority3 +
                ", openPriority4=" + openPriority4 +
                ", openPriority5=" + openPriority5 +
                '}';
    }
}
