package com.jalvinex.sf.common.user;

import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.UserTokenKey;

/**
 * Constants for the built-in users.
 * <p>
 * The system and anonymous sessions are user token keys of the "system" and "nobody" users, which
 * need no stored session (the authentication service removes all stored sessions when it starts).
 */
public final class UserConstants {

    /** Session key of the built-in "system" user, used by server-side work run as the system. */
    public static final UserTokenKey SYSTEM_USERSESSION_KEY = UserTokenKey.getUserTokenKey("system");

    /** Session key of the built-in "nobody" user, used when no user is logged in. */
    public static final UserSessionKey ANONYMOUS_USERSESSION_KEY = UserTokenKey.getUserTokenKey("nobody");

    private UserConstants() {
    }
}
