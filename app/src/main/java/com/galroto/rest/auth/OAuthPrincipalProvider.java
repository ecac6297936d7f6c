package com.galroto.rest.auth;

import com.nimbusds.jwt.ReadOnlyJWTClaimsSet;

import java.security.Principal;

/**
 * Provides the {@link Principal}s for requests authenticated with an OAuth 2.0 bearer token. Tokens
 * without authentication methods get the anonymous principal.
 */
public interface OAuthPrincipalProvider extends AnonymousPrincipalProvider {

   /**
    * @param claimsSet the claims of the verified access token
    * @return the principal of the user the token was issued for
    */
   Principal getPrincipal(ReadOnlyJWTClaimsSet claimsSet);
}
