/*
 * Gives any request that reaches it without an AuthenticationContext an anonymous one, with the
 * anonymous principal supplied by the provider. Its priority of 1998 is above
 * Priorities.AUTHENTICATION, so the bearer-token filter runs first and this filter only fills the
 * gap it leaves.
 */
package com.galroto.rest.auth;

import java.io.IOException;

import javax.annotation.Priority;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.ext.Provider;

/**
 * This filter adds an anonymous authentication context to the request, if there is no other
 * authentication provided.
 *
 */
@Priority(1998)
@Provider
public class AnonymousAuthenticationFilter implements ContainerRequestFilter {

   public static final String AUTHENTICATION_SCHEME = "Anonymous";

   private final AnonymousPrincipalProvider principalProvider;

   public AnonymousAuthenticationFilter(AnonymousPrincipalProvider principalProvider) {
      this.principalProvider = principalProvider;
   }

   @Override
   public void filter(ContainerRequestContext requestContext) throws IOException {
      // A context set earlier by the OAuth filter is left untouched. The container's default
      // context, or any other kind, is replaced.
      if (!(requestContext.getSecurityContext() instanceof AuthenticationContext)) {
         // The anonymous flag is always true here. The secure flag comes from a case-insensitive
         // scheme check, so both "https" and "HTTPS" count as secure.
         requestContext.setSecurityContext(new AuthenticationContext(
               AUTHENTICATION_SCHEME,
               requestContext.getUriInfo().getRequestUri().getScheme().equalsIgnoreCase("https"),
               true,
               principalProvider.getAnonymousPrincipal()));
      }
   }

}
