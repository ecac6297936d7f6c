package com.galroto.ctf.common.server.user.domain;

import com.galroto.ctf.common.server.requestapproval.domain.UserRequest;

import java.io.Serializable;

/**
 * The outcome of asking for a user account: either the user was created at once, or a request
 * for the account was filed for approval.
 */
public class MyUserAccountRequestInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final boolean mUserCreated;
    private final User mUser;
    private final UserRequest mUserRequest;

    /**
     * @param user the user created, null if a request was filed
     * @param userRequest the request filed, null if the user was created
     */
    public MyUserAccountRequestInfo(User user, UserRequest userRequest) {
        mUserCreated = (user != null);
        mUser = user;
        mUserRequest = userRequest;
    }

    /**
     * @return true if the user was created, false if a request was filed
     */
    public boolean isUserCreated() {
        return mUserCreated;
    }

    /**
     * @return the user created, null if a request was filed
     */
    public User getUser() {
        return mUser;
    }

    /**
     * @return the request filed, null if the user was created
     */
    public UserRequest getUserRequest() {
        return mUserRequest;
    }
}
