/*
 * Defines the grant for the scmadmin request-key grant type. parse uses the shared helper to check
 * grant_type and read requestkey, then wraps the key. The package-private constructor limits
 * direct creation to this package.
 */
package com.galroto.ctf.idp.oauth;

import com.nimbusds.oauth2.sdk.GrantType;
import com.nimbusds.oauth2.sdk.ParseException;

import java.util.Map;

public class ScmAdminRequestKeyAuthorizationGrant extends ScmRequestKeyAuthorizationGrant {

    public final static GrantType GRANT_TYPE = new GrantType("urn:ctf:grant_type:scmrequestkey:scmadmin");

    ScmAdminRequestKeyAuthorizationGrant(String requestkey) {
        super(GRANT_TYPE, requestkey);
    }

    public static ScmAdminRequestKeyAuthorizationGrant parse(Map<String, String> params) throws ParseException {
        String requestKey = ScmRequestKeyAuthorizationGrant.getRequestKey(params, GRANT_TYPE);

        return new ScmAdminRequestKeyAuthorizationGrant(requestKey);
    }
}
