package com.galroto.ctf.common.server.user.domain;

import java.util.Date;

/**
 * The login record of a user.
 */
public interface UserLogin {

    /**
     * @return the surrogate id of the user
     */
    int getUserSurrogateId();

    /**
     * @return when the user last logged in
     */
    Date getLastLogin();
}
