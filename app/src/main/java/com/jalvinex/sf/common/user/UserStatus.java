package com.jalvinex.sf.common.user;

import java.io.Serializable;

/**
 * The status of a user account. The value is the status stored for the user.
 */
public class UserStatus implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The account can be used. */
    public static final UserStatus ACTIVE = new UserStatus("Active");

    /** The account was requested and waits for an administrator. */
    public static final UserStatus PENDING = new UserStatus("Pending");

    /** The account is disabled and cannot log in. */
    public static final UserStatus DISABLED = new UserStatus("Disabled");

    /** The account is deleted. */
    public static final UserStatus REMOVED = new UserStatus("Removed");

    private static final UserStatus[] STATUSES = { ACTIVE, PENDING, DISABLED, REMOVED };

    /** The status name. */
    private String mValue;

    /**
     * Creates a status whose value is set afterwards with {@link #setValue(String)}.
     */
    public UserStatus() {
    }

    private UserStatus(String value) {
        mValue = value;
    }

    /**
     * @param value a status name
     * @return the status of that name
     * @throws IllegalArgumentException if no status has that name
     */
    public static UserStatus getInstance(String value) {
        for (UserStatus status : STATUSES) {
            if (status.mValue.equals(value)) {
                return status;
            }
        }
        throw new IllegalArgumentException("Unknown user status: " + value);
    }

    /**
     * @return the status name
     */
    public String getValue() {
        return mValue;
    }

    /**
     * @param value the status name
     */
    public void setValue(String value) {
        mValue = value;
    }

    /**
     * @return the same status as the newer user status type
     */
    public com.galroto.ctf.common.server.types.UserStatus getMercuryStatus() {
        return com.galroto.ctf.common.server.types.UserStatus.fromSaturn(mValue);
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof UserStatus)) {
            return false;
        }
        String otherValue = ((UserStatus) other).mValue;
        return (mValue == null) ? (otherValue == null) : mValue.equals(otherValue);
    }

    @Override
    public int hashCode() {
        return (mValue == null) ? 0 : mValue.hashCode();
    }

    /**
     * @return the status name
     */
    @Override
    public String toString() {
        return mValue;
    }
}
