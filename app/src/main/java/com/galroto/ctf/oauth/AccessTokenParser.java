/*
 * Contract for turning a raw access token string into its checked JWT claims, failing with an
 * AccessTokenParseException subtype.
 */
package com.galroto.ctf.oauth;

import com.galroto.ctf.oauth.exceptions.AccessTokenParseException;
import com.nimbusds.jwt.ReadOnlyJWTClaimsSet;

public interface AccessTokenParser {
    ReadOnlyJWTClaimsSet parse(String accessToken) throws AccessTokenParseException;
}
