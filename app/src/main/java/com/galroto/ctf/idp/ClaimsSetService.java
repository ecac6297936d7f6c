package com.galroto.ctf.idp;

import com.galroto.ctf.idp.configuration.Configuration;
import com.galroto.ctf.idp.configuration.ServiceConfiguration;
import com.nimbusds.openid.connect.sdk.OIDCScopeValue;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

public class ClaimsSetService
{
    @Inject
    private ClaimsProvider claimsProvider;

    @Inject
    private Configuration configuration;


    /**
     * Subject claims take precedence. Only the remaining claims are requested from the provider,
     * in one call. A claim the provider omits is stored as null, so the result has exactly one key
     * per requested claim.
     */
    private static Map<String, Object> resolveAllClaims(Collection<String> allClaims, Subject subject,
            ClaimsProvider claimsProvider)
        throws InvalidScopeException
    {
        Map<String, Object> allClaimValues = new HashMap<String, Object>();

        Map<String, Object> subjectClaims = subject.getClaims();

        // resolve all claims that are part of the subject's claims
        Set<String> requestedClaimsThatArePartOfSubjectClaims = new HashSet<String>(allClaims);
        // This keeps the requested names the subject has a key for, even when the stored value is
        // null.
        requestedClaimsThatArePartOfSubjectClaims.retainAll(subjectClaims.keySet());
        if (!requestedClaimsThatArePartOfSubjectClaims.isEmpty())
        {
            for (String claim : requestedClaimsThatArePartOfSubjectClaims)
            {
                allClaimValues.put(claim, subjectClaims.get(claim));
            }
        }

        // resolve all claims that are missing using the claims provider
        Set<String> requestedClaimsThatNeedToComeFromProvider = new HashSet<String>(allClaims);
        requestedClaimsThatNeedToComeFromProvider.removeAll(requestedClaimsThatArePartOfSubjectClaims);
        if (!requestedClaimsThatNeedToComeFromProvider.isEmpty())
        {
            Map<String, Object> claims =
                    claimsProvider.getClaims(subject, requestedClaimsThatNeedToComeFromProvider);
            for (String claim : requestedClaimsThatNeedToComeFromProvider)
            {
                allClaimValues.put(claim, claims.get(claim));
            }
        }

        return allClaimValues;
    }


    /**
     * Creates the claims set from the given authorization and scopes.
     * 
     * @param authorization the authorization
     * @param authenticationScopes the set of scopes
     * @return a claims set object
     * @throws UnknownClaimException when an unknown claim is resolved
     * @throws InvalidScopeException when an unknown scope is encountered
     */
    public AuthorizationClaimsSet createClaimsSet(Authorization authorization, List<String> authenticationScopes)
        throws UnknownClaimException, InvalidScopeException
    {
        // Every authorized service needs a configuration, and its claims form the service part.
        // Scopes other than openid are treated as claim names and form the scope part.
        Set<String> serviceClaims = new HashSet<String>();
        Set<String> scopeClaims = new HashSet<String>();

        // determine which claims belong to which part
        for (String service : authorization.getAuthorizedServices())
        {
            ServiceConfiguration config = configuration.getServiceConfiguration(service);

            if (config == null)
            {
                throw new UnknownClaimException("Unknown service " + service);
            }

            serviceClaims.addAll(config.getClaims());
        }

        // combine service claims and scope claims for one large request to the claims provider
        Set<String> allClaims = new HashSet<String>();
        allClaims.addAll(serviceClaims);
        // A null scope list is allowed and yields an empty scope part.
        if (authenticationScopes != null)
        {
            for (String authenticationScope : authenticationScopes)
            {
                //filter out openid scopes
                if (!authenticationScope.equals(OIDCScopeValue.OPENID.getValue()))
                {
                    scopeClaims.add(authenticationScope);
                }
            }
            allClaims.addAll(scopeClaims);
        }

        // query the claims
        Map<String, Object> allClaimValues = resolveAllClaims(allClaims,
                authorization.getAuthentication().getUserAuthentication().getSubject(), claimsProvider);

        // check claims
        if (allClaimValues.size() != allClaims.size())
        {
            throw new IllegalStateException("Error while resolving claims with claims provider");
        }

        // Both parts are projected from the same resolved values, so a claim found in both parts
        // has the same value in each.
        return new AuthorizationClaimsSet(authorization, createProjection(allClaimValues, serviceClaims),
                createProjection(allClaimValues, scopeClaims));
    }


    /**
     * Returns a new map holding exactly the given keys. A key absent from the source map gets
     * null.
     */
    private static <K, V> Map<K, V> createProjection(Map<K, V> map, Collection<K> keys)
    {
        Map<K, V> projectedMap = new HashMap<K, V>();
        for (K key : keys)
        {
            projectedMap.put(key, map.get(key));
        }
        return projectedMap;
    }
}
