package com.galroto.ctf.idp;

import java.util.Collection;
import java.util.Map;

/**
 * ClaimsSetService asks this only for requested claims that the subject does not already carry.
 */
public interface ClaimsProvider
{
    /**
     * Returns the requested claims for a given subject.
     * 
     * @param subject the subject
     * @param claims the requested claims
     * @return a map of claims
     * @throws InvalidScopeException
     */
    public Map<String, Object> getClaims(Subject subject, Collection<String> claims)
        throws InvalidScopeException;
}
