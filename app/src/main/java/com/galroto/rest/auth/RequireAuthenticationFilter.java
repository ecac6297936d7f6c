package com.galroto.rest.auth;

import java.io.IOException;

import javax.annotation.Priority;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.ext.Provider;

/**
 * Filter, which denies access to classes and methods annotated with {@link RequireAuthentication}
 * for requests without authentication, requests with anonymous authentication type or security
 * contexts of other types.
 *
 */
@Priority(1999)
@Provider
@RequireAuthentication
public class RequireAuthenticationFilter implements ContainerRequestFilter {

   public RequireAuthenticationFilter() {
   }

   @Override
   public void filter(ContainerRequestContext requestContext) throws IOException {
      // Reached only when the context is of another type, since the anonymous filter fills in
      // missing ones first.
      if (!(requestContext.getSecurityContext() instanceof AuthenticationContext)) {
         throw OAuthUnauthorizedException.AUTH_INFO_MISSING;
      }
      if (((AuthenticationContext) requestContext.getSecurityContext()).isAnonymous()) {
         // Anonymous contexts are rejected as carrying no valid token.
         throw OAuthUnauthorizedException.INVALID_TOKEN;
      }
   }

}
