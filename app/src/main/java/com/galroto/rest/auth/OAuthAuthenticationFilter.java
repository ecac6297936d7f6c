/*
 * Authenticates a request with a bearer token taken from the Authorization header or the
 * access_token query parameter. The token is validated by AccessTokenParser, and the result is
 * stored as an AuthenticationContext. Each parser failure becomes one of the static
 * OAuthUnauthorizedException instances, which the mapper turns into a response with a challenge. A
 * request with no token is passed on unchanged, so the later anonymous filter can supply a
 * context.
 */
package com.galroto.rest.auth;

import com.galroto.ctf.oauth.AccessTokenParser;
import com.galroto.ctf.oauth.BearerAccessToken;
import com.galroto.ctf.oauth.exceptions.AccessTokenParseException;
import com.galroto.ctf.oauth.exceptions.InvalidJwkKeyException;
import com.galroto.ctf.oauth.exceptions.InvalidTokenException;
import com.galroto.ctf.oauth.exceptions.InvalidTokenSignatureException;
import com.galroto.ctf.oauth.exceptions.TokenExpiredException;
import com.galroto.ctf.oauth.exceptions.TokenNotValidYetException;
import com.galroto.ctf.oauth.exceptions.UntrustedIssuerException;
import com.galroto.ctf.oauth.exceptions.WrongAudienceException;
import com.nimbusds.jwt.ReadOnlyJWTClaimsSet;

import java.io.IOException;
import java.util.Collection;

import javax.annotation.Priority;
import javax.ws.rs.Priorities;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.ext.Provider;

/**
 * An OAuth 2.0 bearer token based authentication filter. You have to provide a {@link
 * OAuthPrincipalProvider} to create {@link java.security.Principal}s for the users after successful
 * authentication.
 *
 */
@Priority(Priorities.AUTHENTICATION)
@Provider
public class OAuthAuthenticationFilter implements ContainerRequestFilter {

   public static final String AUTHENTICATION_SCHEME = "OAuth2";

   private final OAuthPrincipalProvider principalProvider;
   private final AccessTokenParser tokenParser;

   public OAuthAuthenticationFilter(
         OAuthPrincipalProvider principalProvider,
         AccessTokenParser tokenParser) {
      this.principalProvider = principalProvider;
      this.tokenParser = tokenParser;
   }

   /**
    * The header wins. If the header is present but yields no bearer token, the query parameter is
    * tried next. It returns null when neither source gives a token.
    */
   private static BearerAccessToken findToken(ContainerRequestContext request) {
       String authorizationHeader = request.getHeaderString(HttpHeaders.AUTHORIZATION);
       if (authorizationHeader != null) {
           BearerAccessToken token = BearerAccessToken.fromAuthorizationHeader(authorizationHeader);
           if (token != null) {
               return token;
           }
       }
       String parameter = request.getUriInfo().getQueryParameters().getFirst("access_token");
       // An empty value, as in "?access_token=", is treated like a missing one and gives null.
       return (parameter != null && !parameter.isEmpty()) ? BearerAccessToken.fromString(parameter) : null;
   }

   @Override
   public void filter(ContainerRequestContext requestContext) throws IOException {
      // The check skips authentication when a context from this module is already set.
      if (!(requestContext.getSecurityContext() instanceof AuthenticationContext)) {
         BearerAccessToken token = findToken(requestContext);
         if (token == null) {
            // Returning without a context leaves the request to the anonymous filter.
            return; // No authentication here.
         }
         ReadOnlyJWTClaimsSet claimsSet = null;
         // Each checked parser failure maps to a specific exception, so the client receives a
         // precise error code in the challenge.
         try {
            claimsSet = tokenParser.parse(token.getAccessToken());
         } catch (InvalidJwkKeyException e) {
            throw OAuthUnauthorizedException.TOKEN_INVALID_JWK_KEYID;
         } catch (InvalidTokenSignatureException e) {
            throw OAuthUnauthorizedException.TOKEN_SIGNATURE_INVALID;
         } catch (TokenNotValidYetException e) {
            throw OAuthUnauthorizedException.TOKEN_NOT_VALID_YET;
         } catch (TokenExpiredException e) {
            throw OAuthUnauthorizedException.TOKEN_EXPIRED;
         } catch (UntrustedIssuerException e) {
            throw OAuthUnauthorizedException.TOKEN_FROM_UNTRUSTED_ISSUER;
         } catch (WrongAudienceException e) {
            throw OAuthUnauthorizedException.TOKEN_FOR_WRONG_AUDIENCE;
         } catch (InvalidTokenException e) {
            // Generic token failures and parse failures both end in the same INVALID_TOKEN
            // response.
            throw OAuthUnauthorizedException.INVALID_TOKEN;
         } catch (AccessTokenParseException e) {
            throw OAuthUnauthorizedException.INVALID_TOKEN;
         }

         // The secure flag is derived the same way as in the anonymous filter.
         boolean ssl = requestContext.getUriInfo().getRequestUri().getScheme().equalsIgnoreCase("https");
         // If the token has an empty or missing "amr" attribute, we set the anonymous flag
         // to true.
         Object amr = claimsSet.getCustomClaim("amr");
         // The amr claim is treated as a collection. If it is missing or empty, the token is valid
         // but not tied to an authenticated user, so the anonymous principal and flag are used.
         // RequireAuthenticationFilter later rejects such a context as INVALID_TOKEN.
         if (amr == null || ((Collection<?>) amr).isEmpty()) {
            requestContext.setSecurityContext(new AuthenticationContext(
                  AUTHENTICATION_SCHEME, ssl, true, principalProvider.getAnonymousPrincipal()));
         } else {
            // A non-empty amr claim gives a principal built from the verified claims, with the
            // anonymous flag false.
            requestContext.setSecurityContext(new AuthenticationContext(
                  AUTHENTICATION_SCHEME, ssl, false, principalProvider.getPrincipal(claimsSet)));
         }
      }
   }
}
