package com.jalvinex.sf.common.user;

import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.UserTokenKey;

/**
 * Constants for the built-in users.
 * <p>
 * The system session is a user token key of the "system" user, which needs no stored session.
 * The anonymous session is a stored row of the user_session table like any other session; it
 * belongs to the "nobody" user.
 */
public final class UserConstants {

    /** Session key of the built-in "system" user, used by server-side work run as the system. */
    public static final UserTokenKey SYSTEM_USERSESSION_KEY = UserTokenKey.getUserTokenKey("system");

    /** Session key of the built-in "nobody" user, used when no user is logged in. */
    public static final UserSessionKey ANONYMOUS_USERSESSION_KEY = new UserSessionKey("uses101");

    private UserConstants() {
    }
}
