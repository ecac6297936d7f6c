package com.jalvinex.sf.common.user;

import com.jalvinex.sf.server.types.UserSessionKey;

/**
 * Constants for the built-in users.
 * <p>
 * The built-in sessions are stored rows of the user_session table like any other session: the
 * system session belongs to the "system" user, the anonymous one to the "nobody" user.
 */
public final class UserConstants {

    /** Session key of the built-in "system" user, used by server-side work run as the system. */
    public static final UserSessionKey SYSTEM_USERSESSION_KEY = new UserSessionKey("uses100");

    /** Session key of the built-in "nobody" user, used when no user is logged in. */
    public static final UserSessionKey ANONYMOUS_USERSESSION_KEY = new UserSessionKey("uses101");

    private UserConstants() {
    }
}
