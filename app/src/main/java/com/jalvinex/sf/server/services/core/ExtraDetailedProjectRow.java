package com.jalvinex.sf.server.services.core;

import com.jalvinex.sf.server.services.frs.PackageRow;
import com.jalvinex.sf.server.types.FolderPath;

import java.util.Date;

/**
 * A row of an {@link ExtraDetailedProjectList}: a project of a category listing, with its
 * categories, activity and downloads.
 */
public class ExtraDetailedProjectRow extends DetailedProjectRow {

    private static final long serialVersionUID = 9125650420195927800L;

    private FolderPath[] mCategories;

    private boolean mIsInCurrentCategory;

    private Date mLastActivity;

    private Float mActivityRanking;

    private Date mLastFrsFileModDate;

    private boolean mHasPublicPackage;

    private int mAggregateDownloadCount;

    private PackageRow[] mPackageDownloads;

    /**
     * @return the categories of the project
     */
    public FolderPath[] getCategories() {
        return mCategories;
    }

    /**
     * @param categories the categories of the project
     */
    public void setCategories(FolderPath[] categories) {
        mCategories = categories;
    }

    /**
     * @return true if the project is in the category shown
     */
    public boolean getIsInCurrentCategory() {
        return mIsInCurrentCategory;
    }

    /**
     * @param isInCurrentCategory true if the project is in the category shown
     */
    public void setIsInCurrentCategory(boolean isInCurrentCategory) {
        mIsInCurrentCategory = isInCurrentCategory;
    }

    /**
     * @return when the project was last active
     */
    public Date getLastActivity() {
        return mLastActivity;
    }

    /**
     * @param lastActivity when the project was last active
     */
    public void setLastActivity(Date lastActivity) {
        mLastActivity = lastActivity;
    }

    /**
     * @return the activity ranking of the project, from 0 to 1
     */
    public Float getActivityRanking() {
        return mActivityRanking;
    }

    /**
     * @param activityRanking the activity ranking of the project, from 0 to 1
     */
    public void setActivityRanking(Float activityRanking) {
        mActivityRanking = activityRanking;
    }

    /**
     * @return when a released file of the project changed last
     */
    public Date getLastFrsFileModDate() {
        return mLastFrsFileModDate;
    }

    /**
     * @param lastFrsFileModDate when a released file of the project changed last
     */
    public void setLastFrsFileModDate(Date lastFrsFileModDate) {
        mLastFrsFileModDate = lastFrsFileModDate;
    }

    /**
     * @return true if the project has a public package
     */
    public boolean getHasPublicPackage() {
        return mHasPublicPackage;
    }

    /**
     * @param hasPublicPackage true if the project has a public package
     */
    public void setHasPublicPackage(boolean hasPublicPackage) {
        mHasPublicPackage = hasPublicPackage;
    }

    /**
     * @return the number of downloads of the project's files
     */
    public int getAggregateDownloadCount() {
        return mAggregateDownloadCount;
    }

    /**
     * @param aggregateDownloadCount the number of downloads of the project's files
     */
    public void setAggregateDownloadCount(int aggregateDownloadCount) {
        mAggregateDownloadCount = aggregateDownloadCount;
    }

    /**
     * @return the public packages of the project with their downloads
     */
    public PackageRow[] getPackageDownloads() {
        return mPackageDownloads;
    }

    /**
     * @param packageDownloads the public packages of the project with their downloads
     */
    public void setPackageDownloads(PackageRow[] packageDownloads) {
        mPackageDownloads = packageDownloads;
    }
}
