/*
 * Handles the client-credentials grant by authenticating the client as its own subject. It records
 * a login time for the client id, then returns an authentication for that id with the
 * client-credentials method. The grant parameters are not consulted.
 */
package com.galroto.ctf.idp.oauth;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.constants.AuthenticationMethod;
import com.galroto.ctf.idp.ClientAuthentication;
import com.galroto.ctf.idp.GrantAuthenticator;
import com.galroto.ctf.idp.InvalidGrantException;
import com.galroto.ctf.idp.Subject;
import com.galroto.ctf.idp.UserAuthentication;
import com.galroto.ctf.user.service.UserService;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.UserTokenKey;

import java.util.Arrays;
import java.util.Date;

public class ClientCredentialsGrantAuthenticator implements GrantAuthenticator {
    private static final Logger logger = Logger.getLogger(ClientCredentialsGrantAuthenticator.class);

    @Override
    public UserAuthentication authenticate(ClientAuthentication clientAuth,
                                           AuthenticationParameters authenticationParameters)
            throws InvalidGrantException {
        ServiceUtil.getAuthenticationService();
        UserService userService = ServiceUtil.getUserService();
        clientAuth.getSubject().getId();

        // Updating the login time is best effort. Any Throwable is logged with the client id and
        // swallowed, so the grant still succeeds.
        try {
            userService.updateLoginTime(clientAuth.getSubject().getId(), new UserSessionKey[]{UserTokenKey.getUserTokenKey(clientAuth.getSubject().getId())});
        } catch ( Throwable t ) {
            logger.error("Failed at updateLoginTime - username: " + clientAuth.getSubject().getId(), t);
        }

        // A new Subject is built from the client's id rather than reusing the client's Subject
        // object.
        return new UserAuthentication(
                new Subject(clientAuth.getSubject().getId()),
                new java.util.Date(System.currentTimeMillis()),
                Arrays.asList(new String[]{AuthenticationMethod.AUTHENTICATED_BY_CLIENT_CREDENTIALS.getAuthMethod()}));
    }
}
