package com.galroto.ctf.common.server.application.domain;

/**
 * A package of an application, deployed to an environment and tied to a release folder.
 */
public interface ApplPackage {

    String getId();

    /**
     * @return the id of the package's status
     */
    String getStatus();

    void setStatus(String status);

    String getDescription();

    void setDescription(String description);

    /**
     * @return the id of the application the package belongs to
     */
    String getApplicationId();

    void setApplicationId(String applicationId);

    /**
     * @return the id of the environment the package is deployed to
     */
    String getEnvironmentId();

    void setEnvironmentId(String environmentId);

    /**
     * @return the id of the release folder of the package
     */
    String getReleaseFolderId();

    void setReleaseFolderId(String releaseFolderId);

    /**
     * @return whether the package may no longer be changed
     */
    boolean getIsLocked();

    void setIsLocked(boolean isLocked);
}
