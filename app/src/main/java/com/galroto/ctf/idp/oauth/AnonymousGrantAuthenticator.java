/*
 * Issues an authentication for the fixed subject "nobody" without looking at the client or the
 * grant parameters. The authentication is stamped with the current time and lists only the
 * anonymous method.
 */
package com.galroto.ctf.idp.oauth;

import com.galroto.ctf.idp.ClientAuthentication;
import com.galroto.ctf.idp.GrantAuthenticator;
import com.galroto.ctf.idp.InvalidGrantException;
import com.galroto.ctf.idp.Subject;
import com.galroto.ctf.idp.UserAuthentication;

import java.util.Arrays;
import java.util.Date;

public class AnonymousGrantAuthenticator implements GrantAuthenticator {
    private static final String AUTH_METHOD = "urn:ctf:amr:anonymous";

    /**
     * A public constant naming the grant type string for this authenticator; it is not used inside
     * this class.
     */
    public static final String GRANT_TYPE = "urn:ctf:grant_type:anonymous";

    @Override
    public UserAuthentication authenticate(ClientAuthentication clientAuthentication,
                                           AuthenticationParameters authenticationParameters)
            throws InvalidGrantException {
        // Both arguments are ignored, so the body never throws the declared InvalidGrantException.
        return new UserAuthentication(
                new Subject("nobody"),
                new Date(System.currentTimeMillis()),
                Arrays.asList(new String[] {
                        AUTH_METHOD
                }));
    }
}
