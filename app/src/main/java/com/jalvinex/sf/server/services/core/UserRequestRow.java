package com.jalvinex.sf.server.services.core;

import com.jalvinex.sf.server.types.RequestKey;

import java.util.Date;

/**
 * A row of a {@link UserRequestList}: a request for a user account.
 */
public class UserRequestRow extends CustomDataRow {

    private static final long serialVersionUID = 5677000901474336302L;

    private RequestKey mId;

    private String mUsername;

    private String mFullName;

    private String mEmail;

    private Date mCreatedDate;

    /**
     * @return the request
     */
    public RequestKey getId() {
        return mId;
    }

    /**
     * @param id the request
     */
    public void setId(RequestKey id) {
        mId = id;
    }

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
     * @return when the request was made
     */
    public Date getCreatedDate() {
        return mCreatedDate;
    }

    /**
     * @param createdDate when the request was made
     */
    public void setCreatedDate(Date createdDate) {
        mCreatedDate = createdDate;
    }
}
