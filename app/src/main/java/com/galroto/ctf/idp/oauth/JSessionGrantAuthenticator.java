/*
 * Builds a user authentication from the user object stored in the injected HTTP session, without
 * looking at the client authentication or the request parameters. The session's creation time
 * serves as the authentication time, and the method list holds the single session-based method.
 */
package com.galroto.ctf.idp.oauth;

import com.galroto.ctf.common.constants.AuthenticationMethod;
import com.galroto.ctf.idp.ClientAuthentication;
import com.galroto.ctf.idp.GrantAuthenticator;
import com.galroto.ctf.idp.Subject;
import com.galroto.ctf.idp.UserAuthentication;
import com.jalvinex.sf.server.services.user.UserDO;

import java.util.Arrays;
import java.util.Date;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.servlet.http.HttpSession;

/**
 * Authenticates the user stored in the current HTTP session.
 */
@Dependent
public class JSessionGrantAuthenticator implements GrantAuthenticator {

    public static final String GRANT_TYPE = "urn:ctf:grant_type:jsession";
    public static final String USER = "theUser";

    @Inject
    private HttpSession session;
    
    @Override
    public UserAuthentication authenticate(ClientAuthentication clientAuth, AuthenticationParameters authenticationParameters) {
        
        // Any object of another type stored under this attribute makes the cast throw
        // ClassCastException.
        UserDO user = (UserDO)session.getAttribute(USER);
        String username = null;
        // No user in the session does not fail the call; the subject becomes the literal name
        // "nobody".
        if (user == null) {
            username = "nobody";
        } else {
            username = user.getUsername();
        }
        

        return new UserAuthentication(new Subject( username ),
                new Date(session.getCreationTime()),
                Arrays.asList(AuthenticationMethod.AUTHENTICATED_BY_JSESSION.getAuthMethod()));
        
    }
    
    
}
