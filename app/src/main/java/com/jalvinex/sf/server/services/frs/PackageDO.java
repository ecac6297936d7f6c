package com.jalvinex.sf.server.services.frs;

import com.jalvinex.sf.server.services.core.FolderDO;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.PackageKey;

/**
 * Data object of a package of the file release system: a folder of a project holding releases.
 */
public class PackageDO extends FolderDO {

    private static final long serialVersionUID = 3595785936667685884L;

    private String mStatus;

    private boolean mIsPublished;

    private int mDownloaded;

    /**
     * @return the status of the package
     */
    public String getStatus() {
        return mStatus;
    }

    /**
     * @param status the status of the package
     */
    public void setStatus(String status) {
        mStatus = status;
    }

    /**
     * @return true if the package is shown on the site's list of published packages
     */
    public boolean getIsPublished() {
        return mIsPublished;
    }

    /**
     * @param isPublished true if the package is shown on the site's list of published packages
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
     * @return the key of the package
     */
    @Override
    public PackageKey key() {
        ObjectKey id = getId();
        return id == null || id instanceof PackageKey ? (PackageKey) id : new PackageKey(id.getGuid());
    }
}
