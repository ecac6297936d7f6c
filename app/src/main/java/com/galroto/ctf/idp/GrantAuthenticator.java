package com.galroto.ctf.idp;

import com.galroto.ctf.idp.oauth.AuthenticationParameters;

/**
 * AuthorizationService calls this only after the client is authenticated and allowed the grant
 * type, and passes that client authentication.
 */
public interface GrantAuthenticator
{
    /**
     * Tries to authenticate a grant.
     * 
     * @return the identity that has been authenticated by the GrantAuthenticator
     * @throws InvalidGrantException
     */
    public UserAuthentication authenticate(ClientAuthentication clientAuthentication,
            AuthenticationParameters authenticationParameters)
        throws InvalidGrantException;
}
