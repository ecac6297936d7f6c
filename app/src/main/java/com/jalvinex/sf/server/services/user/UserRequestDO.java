package com.jalvinex.sf.server.services.user;

import com.jalvinex.sf.server.services.core.ObjectDO;

/**
 * Data object of a request for a user account, waiting for a site administrator.
 */
public class UserRequestDO extends ObjectDO {

    private static final long serialVersionUID = 8337811216840325500L;

    private String mUsername;

    private String mFullName;

    private String mEmail;

    private boolean mIsSuperUser;

    private boolean mIsRestrictedUser;

    private String mRequestStatus;

    /**
     * @return the requested username
     */
    public String getUsername() {
        return mUsername;
    }

    /**
     * @param username the requested username
     */
    public void setUsername(String username) {
        mUsername = username;
    }

    /**
     * @return the full name of the requester
     */
    public String getFullName() {
        return mFullName;
    }

    /**
     * @param fullName the full name of the requester
     */
    public void setFullName(String fullName) {
        mFullName = fullName;
    }

    /**
     * @return the e-mail address of the requester
     */
    public String getEmail() {
        return mEmail;
    }

    /**
     * @param email the e-mail address of the requester
     */
    public void setEmail(String email) {
        mEmail = email;
    }

    /**
     * @return true if a site administrator account is requested
     */
    public boolean getIsSuperUser() {
        return mIsSuperUser;
    }

    /**
     * @param isSuperUser true if a site administrator account is requested
     */
    public void setIsSuperUser(boolean isSuperUser) {
        mIsSuperUser = isSuperUser;
    }

    /**
     * @return true if a restricted account is requested
     */
    public boolean getIsRestrictedUser() {
        return mIsRestrictedUser;
    }

    /**
     * @param isRestrictedUser true if a restricted account is requested
     */
    public void setIsRestrictedUser(boolean isRestrictedUser) {
        mIsRestrictedUser = isRestrictedUser;
    }

    /**
     * @return the status of the request, e.g. "Pending"
     */
    public String getRequestStatus() {
        return mRequestStatus;
    }

    /**
     * @param requestStatus the status of the request, e.g. "Pending"
     */
    public void setRequestStatus(String requestStatus) {
        mRequestStatus = requestStatus;
    }
}
