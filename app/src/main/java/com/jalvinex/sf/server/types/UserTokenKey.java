package com.jalvinex.sf.server.types;

/**
 * Session key that stands for a user without a stored session (token logins, system calls made
 * on a user's behalf). Its guid is TOKEN_PREFIX followed by the username, so the string form alone
 * tells a token key from the guid of a stored session.
 */
public class UserTokenKey extends UserSessionKey {

    private static final long serialVersionUID = 1L;

    private static final String TOKEN_PREFIX = "usertoken:";

    private UserTokenKey(String guid) {
        super(guid);
    }

    /**
     * @param usernameOrToken a username, or the string form of a token key
     * @return the token key of that user
     */
    public static UserTokenKey getUserTokenKey(String usernameOrToken) {
        if (isUserTokenKey(usernameOrToken)) {
            return new UserTokenKey(usernameOrToken);
        }
        return new UserTokenKey(TOKEN_PREFIX + usernameOrToken);
    }

    /**
     * @param guid the string form of a session key
     * @return true if it is the string form of a token key
     */
    public static boolean isUserTokenKey(String guid) {
        return guid != null && guid.startsWith(TOKEN_PREFIX) && guid.length() > TOKEN_PREFIX.length();
    }

    /**
     * @return the name of the user this key stands for
     */
    public String getUsername() {
        return getGuid().substring(TOKEN_PREFIX.length());
    }
}
