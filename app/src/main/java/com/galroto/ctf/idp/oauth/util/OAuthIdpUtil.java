/*
 * Builds JWT access tokens by passing a client id, the user's authentication methods, a scope list
 * and an optional session claim to the injected TokenGenerator. The three convenience methods each
 * fix a client id and the matching scope array from OAuthConstants, then delegate to
 * getAccessToken. getAccessToken wraps any IdpException from the generator in
 * AccessTokenGenerationException.
 */
package com.galroto.ctf.idp.oauth.util;

import com.galroto.ctf.idp.IdpException;
import com.galroto.ctf.idp.oauth.AccessTokenGenerationException;
import com.galroto.ctf.idp.oauth.TokenGenerator;
import com.galroto.ctf.oauth.OAuthConstants;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

public class OAuthIdpUtil {
    
    @Inject
    TokenGenerator tokenGenerator;
    
    public String getSoapAccessToken(String username, Collection<String> authMethods, String jSessionId) 
                               throws AccessTokenGenerationException {
        return getAccessToken("soap60-client", username, authMethods, Arrays.asList(OAuthConstants.SOAP60_SCOPES), jSessionId);
    }
    
    public String getCtfWebAccessToken(String username, Collection<String> authMethods, String jSessionId)
                               throws AccessTokenGenerationException {
        return getAccessToken("ctfweb", username, authMethods, Arrays.asList(OAuthConstants.CTFWEB_SCOPES), jSessionId);
    }
    
    public String getCodeBrowserAccessToken(String username, Collection<String> authMethods, String jSessionId) 
                               throws AccessTokenGenerationException {
        return getAccessToken("codebrowser", username, authMethods, Arrays.asList(OAuthConstants.CODEBROWSER_SCOPES), jSessionId);
    }
    
    public String getAccessToken(String clientId, String username, Collection<String> authMethods, Collection<String> scopes, 
                                 String jSessionId) 
                               throws AccessTokenGenerationException {

        // Extra claims passed alongside the standard ones. The map stays empty when jSessionId is
        // null, so the token then carries no session claim.
        Map<String, Object> serviceClaims = new HashMap<> ();
        // Add sessionId if it is set
        if(jSessionId != null) {
          serviceClaims.put("claim_jsessionid", jSessionId);
        }

        // Get an accessToken for the user
        try {
            return tokenGenerator.createJwtAccessToken(clientId, username, authMethods, scopes, serviceClaims);
        }
        catch(IdpException ex) {
        	// Callers only ever see AccessTokenGenerationException here, with the IdpException
        	// kept as its cause.
        	throw new AccessTokenGenerationException(ex);
        }
    }
}
