/*
 * Turns a signed JWT access token back into a user authentication. The access_token grant
 * parameter is verified against the internal key set from KeyGenerator, with a fixed issuer passed
 * to the verifier, and the token's subject, issue time and amr claim become the result. Any
 * AccessTokenParseException is reported as InvalidGrantException, so the caller treats it as a
 * rejected grant.
 */
package com.galroto.ctf.idp.oauth;

import com.galroto.ctf.idp.ClientAuthentication;
import com.galroto.ctf.idp.GrantAuthenticator;
import com.galroto.ctf.idp.InvalidGrantException;
import com.galroto.ctf.idp.Subject;
import com.galroto.ctf.idp.UserAuthentication;
import com.galroto.ctf.oauth.AccessTokenParser;
import com.galroto.ctf.oauth.KeyGenerator;
import com.galroto.ctf.oauth.SignedJwtAccessTokenVerifier;
import com.galroto.ctf.oauth.exceptions.AccessTokenParseException;
import com.nimbusds.jwt.ReadOnlyJWTClaimsSet;

import java.util.Collection;
import java.util.Map;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

@Dependent
public class OAuthTokenGrantAuthenticator implements GrantAuthenticator {
    /**
     * Same value as OAuthTokenAuthorizationGrant.GRANT_TYPE; the factory dispatches on that
     * GrantType, not on this string.
     */
    public static final String GRANT_TYPE = "urn:ctf:grant_type:token";

    @Inject
    private KeyGenerator keyGenerator;

    /**
     * Authenticates the OAuth token passed in the grant parameters.
     *
     * @param clientAuthentication Client authentication. May be {@code null}.
     * @param authenticationParameters The authentication parameters holding the {@code access_token} grant parameter.
     *
     * @return The user authentication.
     *
     * @throws InvalidGrantException If the token could not be verified.
     */
    @Override
    public UserAuthentication authenticate(final ClientAuthentication clientAuthentication,
                                           final AuthenticationParameters authenticationParameters)
            throws InvalidGrantException {

        Map<String, String> grantParameters = authenticationParameters.getGrantParameters();
        String oAuthToken = grantParameters.get("access_token");

        ReadOnlyJWTClaimsSet claimsSet = null;
        try {
            AccessTokenParser accessTokenParser =
                    new SignedJwtAccessTokenVerifier(keyGenerator.getInternalKeySet(), null, "urn:ctf:iss:tf-idp");
            // claimsSet is read below only after a successful parse, since the catch always
            // throws.
            claimsSet = accessTokenParser.parse(oAuthToken);
        } catch (AccessTokenParseException e) {
            throw new InvalidGrantException("Error verifying token." , e);
        }

        // If the token has no amr claim, the method list passed on is null.
        return new UserAuthentication(
                new Subject(claimsSet.getSubject()),
                claimsSet.getIssueTime(),
                (Collection<String>) claimsSet.getCustomClaim("amr"));
    }
}
