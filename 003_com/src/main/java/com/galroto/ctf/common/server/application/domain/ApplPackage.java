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

    String getDescription();

    /**
     * @return the id of the application the package belongs to
     */
    String getApplicationId();

    /**
     * @return the id of the environment the package is deployed to
     */
    String getEnvironmentId();

    /**
     * @return the id of the release folder of the package
     */
    String getReleaseFolderId();

    /**
     * @return whether the package may no longer be changed
     */
    boolean getIsLocked();
}
