package com.jalvinex.sf.server.types;

import com.jalvinex.sf.server.services.relationship.Relatable;

import java.io.Serializable;

/**
 * A user named by username, as a member of a relationship.
 */
public class UserName implements Relatable, Serializable {

    private static final long serialVersionUID = 1L;

    private final String mUserName;

    /**
     * @param userName the username
     */
    public UserName(String userName) {
        mUserName = userName;
    }

    public String getUserName() {
        return mUserName;
    }

    /**
     * @return the username
     */
    public String toString() {
        return mUserName;
    }
}
