package com.galroto.ctf.idp;

import javax.servlet.http.HttpServletRequest;

/**
 * The request is passed along with the grant type, so an implementation can consult it when
 * choosing the authenticator.
 */
public interface AuthenticationProvider
{
    /**
     * Returns the GrantAuthenticator for a specific grant type.
     * 
     * @param grantType the grant type
     * @param request the servlet request
     * @return the matching GrantAuthenticator
     * @throws InvalidGrantException when there's no GrantAuthenticator that matches the grant type provided, or exception
     *             was thrown.
     */
    public GrantAuthenticator getGrantAuthenticator(String grantType, HttpServletRequest request)
        throws InvalidGrantException;
}
