/*
 * Carries one package of a summary list together with its release count and details of its newest
 * release, as a plain bean filled through setters. Each getter returns what its setter last
 * stored; nothing is derived or checked, and unset fields stay null. The latest-release fields are
 * set one by one, so they describe a single release only if the caller sets them all from that
 * release.
 */
package com.jalvinex.sf.server.services.frs;

import com.jalvinex.sf.server.services.core.CustomDataRow;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.PackageKey;
import com.jalvinex.sf.server.types.ReleaseKey;

import java.util.Date;

/**
 * Row of a {@link PackageSummaryList}: a package with its number of releases and its latest
 * release.
 */
public class PackageSummaryRow extends CustomDataRow {

    private static final long serialVersionUID = 1846833928885313228L;

    /**
     * Rows are keyed by package; the release appears only through mLatestRelease and the fields
     * after it.
     */
    private PackageKey mId;

    private String mTitle;

    private String mDescription;

    /**
     * Folder path of the package itself, kept apart from the path of the project that holds it.
     */
    private String mFolderPathString;

    private String mProjectPathString;

    /**
     * This value depends on who reads the list, so the same package can come back with different
     * values for different users.
     */
    private String mMonitoringUserId;

    /**
     * Integer rather than int, so the count can be null as well as 0; a caller that unboxes it to
     * int gets a NullPointerException when it was never set.
     */
    private Integer mNumReleases;

    /**
     * Key of the newest release; the path, title, maturity, creation date and creator in the
     * fields below describe that same release.
     */
    private ReleaseKey mLatestRelease;

    /**
     * Held as a FolderPath object, unlike the string paths of the package and project above.
     */
    private FolderPath mLatestReleasePath;

    private String mLatestReleaseTitle;

    private String mLatestReleaseMaturity;

    /**
     * The setter stores the given Date reference, not a copy, so a later change to that Date shows
     * in this row.
     */
    private Date mLatestReleaseDateCreated;

    private String mLatestReleaseCreatedByUsername;

    /**
     * The creator is given both by username and by full name, and each is set separately.
     */
    private String mLatestReleaseCreatedByFullName;

    public PackageKey getId() {
        return mId;
    }

    public void setId(PackageKey id) {
        mId = id;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    /**
     * @return the folder path of the package
     */
    public String getFolderPathString() {
        return mFolderPathString;
    }

    /**
     * @param folderPathString the folder path of the package
     */
    public void setFolderPathString(String folderPathString) {
        mFolderPathString = folderPathString;
    }

    public String getProjectPathString() {
        return mProjectPathString;
    }

    public void setProjectPathString(String projectPathString) {
        mProjectPathString = projectPathString;
    }

    /**
     * @return the id of the current user if the user monitors the package, else null
     */
    public String getMonitoringUserId() {
        return mMonitoringUserId;
    }

    /**
     * @param monitoringUserId the id of the current user if the user monitors the package, else null
     */
    public void setMonitoringUserId(String monitoringUserId) {
        mMonitoringUserId = monitoringUserId;
    }

    /**
     * @return the number of releases of the package
     */
    public Integer getNumReleases() {
        return mNumReleases;
    }

    /**
     * @param numReleases the number of releases of the package
     */
    public void setNumReleases(Integer numReleases) {
        mNumReleases = numReleases;
    }

    public ReleaseKey getLatestRelease() {
        return mLatestRelease;
    }

    public void setLatestRelease(ReleaseKey latestRelease) {
        mLatestRelease = latestRelease;
    }

    public FolderPath getLatestReleasePath() {
        return mLatestReleasePath;
    }

    public void setLatestReleasePath(FolderPath latestReleasePath) {
        mLatestReleasePath = latestReleasePath;
    }

    public String getLatestReleaseTitle() {
        return mLatestReleaseTitle;
    }

    public void setLatestReleaseTitle(String latestReleaseTitle) {
        mLatestReleaseTitle = latestReleaseTitle;
    }

    public String getLatestReleaseMaturity() {
        return mLatestReleaseMaturity;
    }

    public void setLatestReleaseMaturity(String latestReleaseMaturity) {
        mLatestReleaseMaturity = latestReleaseMaturity;
    }

    public Date getLatestReleaseDateCreated() {
        return mLatestReleaseDateCreated;
    }

    public void setLatestReleaseDateCreated(Date latestReleaseDateCreated) {
        mLatestReleaseDateCreated = latestReleaseDateCreated;
    }

    public String getLatestReleaseCreatedByUsername() {
        return mLatestReleaseCreatedByUsername;
    }

    public void setLatestReleaseCreatedByUsername(String latestReleaseCreatedByUsername) {
        mLatestReleaseCreatedByUsername = latestReleaseCreatedByUsername;
    }

    public String getLatestReleaseCreatedByFullName() {
        return mLatestReleaseCreatedByFullName;
    }

    public void setLatestReleaseCreatedByFullName(String latestReleaseCreatedByFullName) {
        mLatestReleaseCreatedByFullName = latestReleaseCreatedByFullName;
    }
}
