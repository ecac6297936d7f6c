package com.galroto.ctf.idp;

import java.util.Collection;

/**
 * This class represents authorization for one or more services. Its main purpose is to be embedded in a ClaimsSet.
 * 
 */
public class Authorization
{
    private final Authentication authentication;
    private final Collection<String> authorizedServices;


    /**
     * The service collection is kept by reference, not copied. AuthorizationService.authorize
     * passes a non-empty set of service names taken from the scopes.
     */
    public Authorization(Authentication authentication, Collection<String> authorizedServices)
    {
        this.authentication = authentication;
        this.authorizedServices = authorizedServices;
    }


    /**
     * Returns the authentication that this authorization represents.
     * 
     * @return the authentication that this authorization represents
     */
    public Authentication getAuthentication()
    {
        return authentication;
    }


    /**
     * Returns the set of services to which this authorization provides access.
     * 
     * @return the set of services to which this authorization provides access
     */
    public Collection<String> getAuthorizedServices()
    {
        return authorizedServices;
    }
}
