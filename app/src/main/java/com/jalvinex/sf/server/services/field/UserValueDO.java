package com.jalvinex.sf.server.services.field;

import com.jalvinex.sf.server.services.core.EntityDO;
import com.jalvinex.sf.server.types.UserKey;

/**
 * A user as the value of a user field: the user's key, username and full name.
 */
public class UserValueDO extends EntityDO {

    private static final long serialVersionUID = -6787202954519588139L;

    private UserKey mUserKey;

    private String mUsername;

    private String mFullName;

    /**
     * @return the key of the user
     */
    public UserKey getUserKey() {
        return mUserKey;
    }

    /**
     * @param userKey the key of the user
     */
    public void setUserKey(UserKey userKey) {
        mUserKey = userKey;
    }

    /**
     * @return the username of the user
     */
    public String getUsername() {
        return mUsername;
    }

    /**
     * @param username the username of the user
     */
    public void setUsername(String username) {
        mUsername = username;
    }

    /**
     * @return the full name of the user
     */
    public String getFullName() {
        return mFullName;
    }

    /**
     * @param fullName the full name of the user
     */
    public void setFullName(String fullName) {
        mFullName = fullName;
    }
}
