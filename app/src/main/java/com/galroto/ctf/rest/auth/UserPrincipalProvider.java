/*
 * Builds UserPrincipal instances for the authentication layer in two ways, both through the
 * injected UserService. For anonymous access it pairs the fixed anonymous session key with the
 * user data the service returns for that key. For token access it derives a session key from the
 * JWT subject and loads that subject's user data.
 */
package com.galroto.ctf.rest.auth;

import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.user.service.UserService;
import com.galroto.rest.auth.AnonymousPrincipalProvider;
import com.galroto.rest.auth.OAuthPrincipalProvider;
import com.nimbusds.jwt.ReadOnlyJWTClaimsSet;
import com.jalvinex.sf.common.user.UserConstants;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.UserTokenKey;

import java.security.Principal;

import javax.ws.rs.ForbiddenException;

/**
 * Principal Provider. Provides username or anonymous
 * user from auth tokens
 */
public class UserPrincipalProvider implements AnonymousPrincipalProvider, OAuthPrincipalProvider {

    /**
     * Source of user data for both principal kinds; set once in the constructor.
     */
    private final UserService userService;

    public UserPrincipalProvider(UserService userService){
        this.userService = userService;
    }

    /* (non-Javadoc)
     * @see com.galroto.rest.auth.AnonymousPrincipalProvider#getAnonymousPrincipal()
     */
    public Principal getAnonymousPrincipal() {
        UserSessionKey sessionKey = UserConstants.ANONYMOUS_USERSESSION_KEY;
        // The anonymous key is passed so the service looks up the nobody user under that session.
        UserDO user = userService.getNobodyUserData(sessionKey);
        return new UserPrincipal(user, sessionKey);
    }

    /* (non-Javadoc)
     * @see com.galroto.rest.auth.OAuthPrincipalProvider#getPrincipal(com.nimbusds.jwt.ReadOnlyJWTClaimsSet)
     */
    public Principal getPrincipal(ReadOnlyJWTClaimsSet claimSet) {
        UserSessionKey sessionKey = null;
        UserDO user = null;
        try {
            // The subject is used twice: as the basis for the token session key and as the
            // username for the lookup below.
            sessionKey = UserTokenKey.getUserTokenKey(claimSet.getSubject());
            // The two false flags are passed as they stand; their effect lies inside UserService.
            user = userService.getUserData(claimSet.getSubject(), false, false, sessionKey);
        } catch (InvalidUsernameException e) {
            throw new ForbiddenException();
        }
        return new UserPrincipal(user, sessionKey);
    }

}
