package com.galroto.ctf.saturn.client.apps.users;

/**
 * A user as the pickers and assignee lists show it. The id is the username or the user id,
 * depending on what the list is keyed by; userId is the user id when the id is the username.
 */
public class User {

    /** the key of the user in the list */
    private String mId;

    /** the user id */
    private String mUserId;

    /** the full name */
    private String mName;

    /** the username */
    private String mUserName;

    /** the email address */
    private String mEmail;

    /** whether the user has the permission the list is about */
    private boolean mHasPermission;

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getUserId() {
        return mUserId;
    }

    public void setUserId(String userId) {
        mUserId = userId;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getUserName() {
        return mUserName;
    }

    public void setUserName(String userName) {
        mUserName = userName;
    }

    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String email) {
        mEmail = email;
    }

    public boolean getHasPermission() {
        return mHasPermission;
    }

    public void setHasPermission(boolean hasPermission) {
        mHasPermission = hasPermission;
    }
}
