package com.jalvinex.sf.server.services.frs;

import com.jalvinex.sf.server.services.core.FolderRow;

/**
 * Row of a {@link PackageList}: one package.
 */
public class PackageRow extends FolderRow {

    private static final long serialVersionUID = 2769571435248101520L;

    private String mStatus;

    private boolean mIsPublished;

    private int mDownloaded;

    private String mMonitoringUserId;

    public String getStatus() {
        return mStatus;
    }

    public void setStatus(String status) {
        mStatus = status;
    }

    /**
     * @return true if the package is on the site's list of published packages
     */
    public boolean getIsPublished() {
        return mIsPublished;
    }

    /**
     * @param isPublished true if the package is on the site's list of published packages
     */
    public void setIsPublished(boolean isPublished) {
        mIsPublished = isPublished;
    }

    /**
     * @return how often the releases of the package were downloaded
     */
    public int getDownloaded() {
        return mDownloaded;
    }

    /**
     * @param downloaded how often the releases of the package were downloaded
     */
    public void setDownloaded(int downloaded) {
        mDownloaded = downloaded;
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
}
