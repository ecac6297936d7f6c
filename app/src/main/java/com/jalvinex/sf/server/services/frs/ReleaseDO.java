package com.jalvinex.sf.server.services.frs;

import com.jalvinex.sf.server.services.core.FolderDO;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.ReleaseKey;

import java.util.List;

/**
 * Data object of a release of the file release system: a folder of a package holding files. When
 * read with its planning folders, it names the planning folders the release is mapped to.
 */
public class ReleaseDO extends FolderDO {

    private static final long serialVersionUID = 4094435942449940896L;

    private String mStatus;

    private String mMaturity;

    private int mDownloaded;

    private List<String> mMappedPlanningFoldersPaths;

    private List<String> mMappedPlanningFoldersIds;

    /**
     * @return the status of the release ("active" or "pending")
     */
    public String getStatus() {
        return mStatus;
    }

    /**
     * @param status the status of the release ("active" or "pending")
     */
    public void setStatus(String status) {
        mStatus = status;
    }

    /**
     * @return the maturity of the release
     */
    public String getMaturity() {
        return mMaturity;
    }

    /**
     * @param maturity the maturity of the release
     */
    public void setMaturity(String maturity) {
        mMaturity = maturity;
    }

    /**
     * @return how often the release was downloaded
     */
    public int getDownloaded() {
        return mDownloaded;
    }

    /**
     * @param downloaded how often the release was downloaded
     */
    public void setDownloaded(int downloaded) {
        mDownloaded = downloaded;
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
     * @return the ids of the planning folders mapped to the release, in the order of their paths
     */
    public List<String> getMappedPlanningFoldersIds() {
        return mMappedPlanningFoldersIds;
    }

    /**
     * @param mappedPlanningFoldersIds the ids of the planning folders mapped to the release, in the order of their paths
     */
    public void setMappedPlanningFoldersIds(List<String> mappedPlanningFoldersIds) {
        mMappedPlanningFoldersIds = mappedPlanningFoldersIds;
    }

    /**
     * @return the key of the release
     */
    @Override
    public ReleaseKey key() {
        ObjectKey id = getId();
        return id == null || id instanceof ReleaseKey ? (ReleaseKey) id : new ReleaseKey(id.getGuid());
    }
}
