package com.galroto.ctf.common.server.application.domain;

import java.io.Serializable;
import java.util.List;

/**
 * An application package as listed for its application: the package's item data and settings,
 * with its attributes and components.
 */
public class SimpleApplPackageDO implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String mPackageId;
    private final String mPackTitle;
    private final String mPackDescription;
    private final String mApplicationId;
    private final String mApplicationName;
    private final String mEnvironmentId;
    private final String mReleaseFolderId;
    private final String mStatus;
    private final boolean mLocked;
    private final int mVersion;
    private List<ApplPackageAttribute> mAttributes;
    private List<ApplPackageComponent> mComponents;

    /**
     * Filled by the query that lists the packages of an application.
     *
     * @param packageId the id of the package
     * @param packTitle the title of the package
     * @param packDescription the description of the package
     * @param applicationId the id of the application
     * @param applicationName the name of the application
     * @param environmentId the id of the environment the package is deployed to
     * @param releaseFolderId the id of the release folder of the package
     * @param status the id of the package's status
     * @param locked whether the package may no longer be changed
     * @param version the version of the package
     */
    public SimpleApplPackageDO(String packageId, String packTitle, String packDescription, String applicationId,
            String applicationName, String environmentId, String releaseFolderId, String status, boolean locked,
            int version) {
        mPackageId = packageId;
        mPackTitle = packTitle;
        mPackDescription = packDescription;
        mApplicationId = applicationId;
        mApplicationName = applicationName;
        mEnvironmentId = environmentId;
        mReleaseFolderId = releaseFolderId;
        mStatus = status;
        mLocked = locked;
        mVersion = version;
    }

    public String getPackageId() {
        return mPackageId;
    }

    public String getPackTitle() {
        return mPackTitle;
    }

    public String getPackDescription() {
        return mPackDescription;
    }

    public String getApplicationId() {
        return mApplicationId;
    }

    public String getApplicationName() {
        return mApplicationName;
    }

    public String getEnvironmentId() {
        return mEnvironmentId;
    }

    public String getReleaseFolderId() {
        return mReleaseFolderId;
    }

    public String getStatus() {
        return mStatus;
    }

    public boolean isLocked() {
        return mLocked;
    }

    public int getVersion() {
        return mVersion;
    }

    public List<ApplPackageAttribute> getAttributes() {
        return mAttributes;
    }

    public void setAttributes(List<ApplPackageAttribute> attributes) {
        mAttributes = attributes;
    }

    public List<ApplPackageComponent> getComponents() {
        return mComponents;
    }

    public void setComponents(List<ApplPackageComponent> components) {
        mComponents = components;
    }
}
