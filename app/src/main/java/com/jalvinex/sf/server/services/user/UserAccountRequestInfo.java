package com.jalvinex.sf.server.services.user;

import java.io.Serializable;

/**
 * The outcome of creating a user: either the user was created (its data object), or a request for
 * the account was made that waits for approval (the request's data object).
 */
public class UserAccountRequestInfo implements Serializable {

    private static final long serialVersionUID = 6669528225376947821L;

    private UserDO mUserDO;

    private boolean mUserCreated;

    private UserRequestDO mRequestDO;

    /**
     * @return the created user, or null
     */
    public UserDO getUserDO() {
        return mUserDO;
    }

    /**
     * @param userDO the created user, or null
     */
    public void setUserDO(UserDO userDO) {
        mUserDO = userDO;
    }

    /**
     * @return true if the user was created
     */
    public boolean isUserCreated() {
        return mUserCreated;
    }

    /**
     * @param userCreated true if the user was created
     */
    public void setUserCreated(boolean userCreated) {
        mUserCreated = userCreated;
    }

    /**
     * @return the request for the account, or null
     */
    public UserRequestDO getRequestDO() {
        return mRequestDO;
    }

    /**
     * @param requestDO the request for the account, or null
     */
    public void setRequestDO(UserRequestDO requestDO) {
        mRequestDO = requestDO;
    }
}
