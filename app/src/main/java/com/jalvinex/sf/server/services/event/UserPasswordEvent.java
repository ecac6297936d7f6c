package com.jalvinex.sf.server.services.event;

import com.jalvinex.sf.server.types.SfKey;

/**
 * Event announcing that the password of a user was changed. The SCM integrations pass the new
 * password on to the SCM servers, and the user cache drops the user.
 */
public class UserPasswordEvent
        extends Event {

    private static final long serialVersionUID = 7450185394026283019L;

    /**
     * Event category for password events.
     */
    public static final String USER_PASSWORD_CATEGORY = "userPassword";

    /**
     * Password change event operation.
     */
    public static final String CHANGE = "changeUserPassword";

    private String mUserName;

    private String mPassword;

    private String mCryptedPassword;

    private UserPasswordEvent(String username, String password, String cryptedPassword) {
        super(USER_PASSWORD_CATEGORY, CHANGE);
        mUserName = username;
        mPassword = password;
        mCryptedPassword = cryptedPassword;
    }

    /**
     * Notify that the password of a user was changed.
     *
     * @param username the user whose password was changed
     * @param password the new password
     * @param cryptedPassword the new password, encrypted as it is stored
     */
    public static void notifyChange(String username, String password, String cryptedPassword) {
        new UserPasswordEvent(username, password, cryptedPassword).notifyEvent();
    }

    /**
     * Unlike other events, the username of this event is the one of the user whose password was
     * changed, not the one of the user who changed it.
     *
     * @return the username whose password was changed
     */
    @Override
    public String getUsername() {
        return mUserName;
    }

    /**
     * @return the new password
     */
    public String getPassword() {
        return mPassword;
    }

    /**
     * @return the new password, encrypted
     */
    public String getCryptedPassword() {
        return mCryptedPassword;
    }

    /**
     * The event concerns no object; the event service notifies it under a transaction key.
     *
     * @return null
     */
    @Override
    public SfKey getKey() {
        return null;
    }

    /**
     * The passwords are left out.
     */
    @Override
    public String toString() {
        return getEventCategory() + "#" + getEventOperation() + ", time: " + getEventTime() + ", user: " + mUserName;
    }
}
