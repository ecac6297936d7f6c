package com.galroto.ctf.idp;

/**
 * A ClientAuthenticator is responsible for authenticating and verifying clients.
 * 
 */
public interface ClientAuthenticator
{
    /**
     * Tries to authenticate a client.
     * 
     * @param credentials the credentials that have been sent along with the client's authentication request
     * @return the authentication of the client
     * @throws UnknownIdentityException
     */
    public ClientAuthentication authenticateClient(UsernamePasswordCredentials credentials)
        throws UnknownIdentityException;

    /**
     * AuthorizationService.verifyClient rethrows any UnknownIdentityException thrown here as an
     * IdpException.
     */
    public void verifyClient(String clientId) throws UnknownIdentityException;
}
