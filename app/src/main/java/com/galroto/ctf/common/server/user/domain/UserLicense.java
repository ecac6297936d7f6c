package com.galroto.ctf.common.server.user.domain;

/**
 * A licence type held by a user.
 */
public interface UserLicense {

    /**
     * @return the name of the licence type, e.g. "ALM"
     */
    String getLicenseType();
}
