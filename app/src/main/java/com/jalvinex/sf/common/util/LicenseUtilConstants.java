package com.jalvinex.sf.common.util;

/**
 * Constants of the license handling.
 */
public final class LicenseUtilConstants {

    /** Number of ALM users allowed when no valid license key is installed. */
    public static final String DEFAULT_ALM_USER_LIMIT = "10";

    /** Number of DevOps users allowed when no valid license key is installed. */
    public static final String DEFAULT_DEVOPS_USER_LIMIT = "10";

    private LicenseUtilConstants() {
    }
}
