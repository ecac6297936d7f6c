package com.jalvinex.sf.server.services.frs;

import com.jalvinex.sf.server.services.core.FolderRow;

import java.util.List;

/**
 * Row of a {@link ReleaseList}: one release, with the title of its package and, when asked for,
 * the planning folders it is mapped to.
 */
public class ReleaseRow extends FolderRow {

    private static final long serialVersionUID = -3259838065954804228L;

    private String mPackageTitle;

    private String mStatus;

    private String mMaturity;

    private int mDownloaded;

    private String mMonitoringUserId;

    private List<String> mMappedPlanningFoldersPaths;

    private List<String> mMappedPlanningFoldersIds;

    public String getPackageTitle() {
        return mPackageTitle;
    }

    public void setPackageTitle(String packageTitle) {
        mPackageTitle = packageTitle;
    }

    public String getStatus() {
        return mStatus;
    }

    public void setStatus(String status) {
        mStatus = status;
    }

    public String getMaturity() {
        return mMaturity;
    }

    public void setMaturity(String maturity) {
        mMaturity = maturity;
    }

    public int getDownloaded() {
        return mDownloaded;
    }

    public void setDownloaded(int downloaded) {
        mDownloaded = downloaded;
    }

    /**
     * @return the id of the current user if the user monitors the release, else null
     */
    public String getMonitoringUserId() {
        return mMonitoringUserId;
    }

    /**
     * @param monitoringUserId the id of the current user if the user monitors the release, else null
     */
    public void setMonitoringUserId(String monitoringUserId) {
        mMonitoringUserId = monitoringUserId;
    }

    /**
     * @return the display paths of the planning folders mapped to the release
     */
    public List<String> getMappedPlanningFoldersPaths() {
        return mMappedPlanningFoldersPaths;
    }

    /**
     * @param mappedPlanningFoldersPaths the display paths of the planning folders mapped to the release
     */
    public void setMappedPlanningFoldersPaths(List<String> mappedPlanningFoldersPaths) {
        mMappedPlanningFoldersPaths = mappedPlanningFoldersPaths;
    }

    /**
     * @return the ids of the planning folders mapped to the release
     */
    public List<String> getMappedPlanningFoldersIds() {
        return mMappedPlanningFoldersIds;
    }

    /**
     * @param mappedPlanningFoldersIds the ids of the planning folders mapped to the release
     */
    public void setMappedPlanningFoldersIds(List<String> mappedPlanningFoldersIds) {
        mMappedPlanningFoldersIds = mappedPlanningFoldersIds;
    }
}
