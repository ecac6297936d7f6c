/*
 * Turns an OAuth token into an AuthInfo. The injected parser validates the token and yields JWT
 * claims, from which the subject, the session-id claim, the amr claim and the issue time are read.
 * Validation failures and claim parse failures are rethrown wrapped in
 * SoapAccessTokenParseException.
 */
package com.galroto.ctf.oauth.util;

import com.galroto.ctf.oauth.OAuthSoapTokenParser;
import com.galroto.ctf.oauth.SoapAccessTokenParseException;
import com.galroto.ctf.oauth.exceptions.AccessTokenParseException;
import com.nimbusds.jwt.ReadOnlyJWTClaimsSet;

import java.text.ParseException;
import java.util.Collection;
import java.util.Date;

import javax.inject.Inject;

public class OAuthCommonUtil {

    @Inject OAuthSoapTokenParser oAuthSoapTokenParser;

    /**
     * Read claims from the OAuth token for authentication flow
     * @param oauthToken authentication token
     * @return authentication info
     */
    public AuthInfo getAuthInfoFromSoapToken(String oauthToken) {
        ReadOnlyJWTClaimsSet readOnlyJWTClaimsSet = null;
        String jSessionId = null;
        String username = null;
        try {
            readOnlyJWTClaimsSet = oAuthSoapTokenParser.validateOAuthToken(oauthToken);
            username = readOnlyJWTClaimsSet.getSubject();
            // Gives null if the claim is absent, and throws ParseException if the claim is present
            // but not a string.
            jSessionId = readOnlyJWTClaimsSet.getStringClaim("claim_jsessionid");
        } catch (AccessTokenParseException | ParseException e) {
            throw new SoapAccessTokenParseException(e);
        }
        // A non-collection amr value fails here with ClassCastException, outside the try block, so
        // it is not wrapped.
        @SuppressWarnings("unchecked")
        Collection<String> amrClaim = (Collection<String>) readOnlyJWTClaimsSet.getCustomClaim(
            "amr");
        // The token's issue time is used as the authentication time.
        Date authenticationTime = readOnlyJWTClaimsSet.getIssueTime();
        return new AuthInfo(jSessionId, username, amrClaim, authenticationTime);
    }
}
