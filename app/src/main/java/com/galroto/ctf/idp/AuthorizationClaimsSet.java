package com.galroto.ctf.idp;

import java.util.Map;

/**
 * This class represents a claims set according to OpenID Connect.
 * 
 */
public class AuthorizationClaimsSet
{
    private final Authorization authorization;
    private final Map<String, Object> serviceClaims;
    private final Map<String, Object> scopeClaims;


    /**
     * Both claim maps are kept by reference. ClaimsSetService fills serviceClaims from the
     * authorized services and scopeClaims from the non-openid scopes. A claim can appear in both
     * maps.
     */
    public AuthorizationClaimsSet(Authorization authorization, Map<String, Object> serviceClaims,
            Map<String, Object> scopeClaims)
    {
        this.authorization = authorization;
        this.serviceClaims = serviceClaims;
        this.scopeClaims = scopeClaims;
    }


    /**
     * Returns the authorization embedded in the claims set.
     * 
     * @return the authorization embedded in the claims set
     */
    public Authorization getAuthorization()
    {
        return authorization;
    }


    /**
     * Returns the service claims contained in the claims set.
     * 
     * @return the service claims contained in the claims set
     */
    public Map<String, Object> getServiceClaims()
    {
        return serviceClaims;
    }


    /**
     * Returns the scope claims contained in the claims set.
     * 
     * @return the scope claims contained in the claims set
     */
    public Map<String, Object> getScopeClaims()
    {
        return scopeClaims;
    }
}
