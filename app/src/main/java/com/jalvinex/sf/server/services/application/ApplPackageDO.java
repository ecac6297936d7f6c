package com.jalvinex.sf.server.services.application;

import com.jalvinex.sf.server.services.core.ItemDO;

import java.util.List;

/**
 * Data object of a release management package: an item of an application, for an environment and
 * a release folder, with a status, a lock and its attributes and components.
 */
public class ApplPackageDO extends ItemDO {

    private static final long serialVersionUID = -6905154287260893186L;

    private String mApplicationId;
    private String mEnvironmentId;
    private String mReleaseFolderId;
    private String mStatus;
    private String mDescription;
    private boolean mLocked;
    private List mApplPackageAttributes;
    private List mApplPackageComponents;

    public String getApplicationId() {
        return mApplicationId;
    }

    public void setApplicationId(String applicationId) {
        mApplicationId = applicationId;
    }

    public String getEnvironmentId() {
        return mEnvironmentId;
    }

    public void setEnvironmentId(String environmentId) {
        mEnvironmentId = environmentId;
    }

    public String getReleaseFolderId() {
        return mReleaseFolderId;
    }

    public void setReleaseFolderId(String releaseFolderId) {
        mReleaseFolderId = releaseFolderId;
    }

    public String getStatus() {
        return mStatus;
    }

    public void setStatus(String status) {
        mStatus = status;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    /**
     * @return true if the package is locked against changes
     */
    public boolean getLocked() {
        return mLocked;
    }

    public void setLocked(boolean locked) {
        mLocked = locked;
    }

    /**
     * @return the attributes (ApplPackageAttribute elements)
     */
    public List getApplPackageAttributes() {
        return mApplPackageAttributes;
    }

    public void setApplPackageAttributes(List applPackageAttributes) {
        mApplPackageAttributes = applPackageAttributes;
    }

    /**
     * @return the components (ApplPackageComponent elements)
     */
    public List getApplPackageComponents() {
        return mApplPackageComponents;
    }

    public void setApplPackageComponents(List applPackageComponents) {
        mApplPackageComponents = applPackageComponents;
    }
}
