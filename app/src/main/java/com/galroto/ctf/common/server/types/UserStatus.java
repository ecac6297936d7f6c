package com.galroto.ctf.common.server.types;

/**
 * The status of a user account. toString() gives the status as stored for the user, which is
 * also the status value of the older layer.
 */
public enum UserStatus {

    /** The account can be used. */
    ACTIVE("Active"),
    /** The account was requested and waits for an administrator. */
    PENDING("Pending"),
    /** The account is disabled and cannot log in. */
    DISABLED("Disabled"),
    /** The account is deleted. */
    REMOVED("Removed");

    private final String mValue;

    UserStatus(String value) {
        mValue = value;
    }

    /**
     * @param status a status value of the older layer, e.g. "Active"
     * @return the status with that value
     * @throws IllegalArgumentException if no status has that value
     */
    public static UserStatus fromSaturn(String status) {
        for (UserStatus userStatus : values()) {
            if (userStatus.mValue.equals(status)) {
                return userStatus;
            }
        }
        throw new IllegalArgumentException("Unknown user status: " + status);
    }

    /**
     * @return the status as stored, e.g. "Active"
     */
    public String toString() {
        return mValue;
    }
}
