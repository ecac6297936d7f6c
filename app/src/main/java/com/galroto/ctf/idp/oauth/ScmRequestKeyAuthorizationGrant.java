/*
 * Forms the base for request-key grants: it holds the grant type and request key and turns them
 * back into grant_type and requestkey form parameters. It also supplies the validation that the
 * scmadmin and scmviewer parse methods share.
 */
package com.galroto.ctf.idp.oauth;

import com.nimbusds.oauth2.sdk.AuthorizationGrant;
import com.nimbusds.oauth2.sdk.GrantType;
import com.nimbusds.oauth2.sdk.OAuth2Error;
import com.nimbusds.oauth2.sdk.ParseException;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class ScmRequestKeyAuthorizationGrant extends AuthorizationGrant {

    private final String requestkey;
    private final GrantType grantType;

    ScmRequestKeyAuthorizationGrant(GrantType grantType, String requestkey) {
        super(grantType);

        this.requestkey = requestkey;

        this.grantType = grantType;
    }

    @Override
    public Map<String, String> toParameters() {
        // LinkedHashMap keeps grant_type ahead of requestkey in the serialized output.
        Map<String, String> params = new LinkedHashMap<>();
        params.put("grant_type", grantType.getValue());
        params.put("requestkey", requestkey);
        return params;
    }

    /**
     * Checks run in order: a missing grant_type gives invalid_request, a value not exactly equal
     * to the expected URN gives unsupported_grant_type, and a null or blank requestkey gives
     * invalid_request.
     */
    public static String getRequestKey(Map<String, String> params, GrantType grantTypeCurrent) throws ParseException {
        String grantTypeString = params.get("grant_type");
        if (grantTypeString == null) {
            throw new ParseException("Missing \"grant_type\" parameter", OAuth2Error.INVALID_REQUEST);
        }

        if (!grantTypeString.equals(grantTypeCurrent.getValue())) {
            throw new ParseException("The \"grant_type\" must be " + grantTypeCurrent.getValue(), OAuth2Error.UNSUPPORTED_GRANT_TYPE);
        }

        String requestkey = params.get("requestkey");
        if (requestkey == null || requestkey.trim().isEmpty()) {
            throw new ParseException("Missing or empty \"requestkey\" parameter", OAuth2Error.INVALID_REQUEST);
        }
        // The key is returned untrimmed: "  abc " comes back with its spaces, while "   " was
        // rejected above.
        return requestkey;
    }
}
