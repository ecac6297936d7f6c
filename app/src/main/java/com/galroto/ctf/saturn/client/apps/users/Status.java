/*
 * Client-facing user status; each constant wraps the matching platform UserStatus, which
 * SetSiteProfile reads through getCtfStatus before saving.
 */
package com.galroto.ctf.saturn.client.apps.users;

import com.jalvinex.sf.common.user.UserStatus;

public enum Status {
    Active(UserStatus.ACTIVE),
    Pending(UserStatus.PENDING),
    Disabled(UserStatus.DISABLED),
    Removed(UserStatus.REMOVED),
    ;

    private UserStatus mCtfStatus;

    Status(UserStatus ctfStatus) {
        mCtfStatus = ctfStatus;
    }

    /**
     * Marked deprecated, yet SetSiteProfile still calls it.
     */
    @Deprecated
    public UserStatus getCtfStatus() {
        return mCtfStatus;
    }
}
