package com.galroto.ctf.rest.auth;

import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.security.Principal;

/**
 * User Principal contains UserSessionKey and UserDO for an authenticated user
 * or an anonymous user
 */
public class UserPrincipal implements Principal {

    private final UserDO user;
    private final UserSessionKey sessionKey;


    /**
     * Holds either a real user with its token key or the nobody user with the anonymous session
     * key.
     */
    public UserPrincipal(UserDO user, UserSessionKey sessionKey) {

        this.user = user;
        this.sessionKey = sessionKey;

    }


    public UserDO getUser() {

        return this.user;
    }


    public UserSessionKey getSessionKey() {

        return this.sessionKey;
    }


    /* (non-Javadoc)
     * @see java.security.Principal#getName()
     */
    @Override
    public String getName() {

        // Dereferences user, so a principal built with a null user throws NullPointerException
        // here.
        return this.user.getUsername();
    }


}
