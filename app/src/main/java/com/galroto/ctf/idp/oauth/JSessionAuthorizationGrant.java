package com.galroto.ctf.idp.oauth;

import com.nimbusds.oauth2.sdk.AuthorizationGrant;
import com.nimbusds.oauth2.sdk.GrantType;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Authorization grant of type {@code urn:ctf:grant_type:jsession}: the web session of a signed-in user, identified through the session cookie of the request. It carries no
 * parameters besides its type.
 */
public class JSessionAuthorizationGrant extends AuthorizationGrant {

    public static final GrantType GRANT_TYPE = new GrantType("urn:ctf:grant_type:jsession");

    public JSessionAuthorizationGrant() {
        super(GRANT_TYPE);
    }

    @Override
    public Map<String, String> toParameters() {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("grant_type", GRANT_TYPE.getValue());
        return params;
    }
}
