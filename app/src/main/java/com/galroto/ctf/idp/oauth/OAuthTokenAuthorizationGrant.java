package com.galroto.ctf.idp.oauth;

import com.nimbusds.oauth2.sdk.AuthorizationGrant;
import com.nimbusds.oauth2.sdk.GrantType;
import com.nimbusds.oauth2.sdk.OAuth2Error;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Authorization grant for OAuth tokens used by other projects in TeamForge
 */
public class OAuthTokenAuthorizationGrant extends AuthorizationGrant {

    public static final GrantType GRANT_TYPE = new GrantType("urn:ctf:grant_type:token");

    private final String oAuthToken;

    /**
     * Creates a new OAuth 2.0 authorization grant of type
     * {@code urn:ctf:grant_type:token} used by other projects in TeamForge
     *
     * @param oAuthToken The OAuth token.
     */
    public OAuthTokenAuthorizationGrant(final String oAuthToken) {

        super(GRANT_TYPE);
        this.oAuthToken = oAuthToken;
    }

    @Override
    public Map<String, String> toParameters() {

        final Map<String, String> params = new LinkedHashMap<>();

        params.put("grant_type", GRANT_TYPE.getValue());
        params.put("access_token", oAuthToken);

        return params;
    }


    /**
     * Parses an OAuth 2.0 authorization grant of type {@code urn:ctf:grant_type:token} from the specified parameters.
     *
     * @param params The parameters. Must not be {@code null}.
     *
     * @return The OAuth token grant.
     *
     * @throws com.nimbusds.oauth2.sdk.ParseException If the parameters could not be parsed successfully into an
     *         OAuth token grant.
     */
    public static OAuthTokenAuthorizationGrant parse(final Map<String, String> params)
            throws com.nimbusds.oauth2.sdk.ParseException {

        final String grantTypeString = params.get("grant_type");

        if (grantTypeString == null) {
            throw new com.nimbusds.oauth2.sdk.ParseException(
                    "Missing \"grant_type\" parameter", OAuth2Error.INVALID_REQUEST);
        }

        if (!grantTypeString.equals(GRANT_TYPE.getValue())) {
            throw new com.nimbusds.oauth2.sdk.ParseException(
                    "The \"grant_type\" must be " + GRANT_TYPE.getValue(), OAuth2Error.UNSUPPORTED_GRANT_TYPE);
        }

        final String accessToken = params.get("access_token");

        if (accessToken == null || accessToken.trim().isEmpty()) {
            throw new com.nimbusds.oauth2.sdk.ParseException(
                    "Missing or empty \"access_token\" parameter", OAuth2Error.INVALID_REQUEST);
        }

        return new OAuthTokenAuthorizationGrant(accessToken);
    }
}
