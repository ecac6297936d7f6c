/*
 * Immutable SecurityContext that holds a scheme, a secure flag, an anonymous flag and a principal,
 * each fixed at construction. The anonymous flag is separate from the principal, so an anonymous
 * request can still carry a non-null principal.
 */
package com.galroto.rest.auth;

import java.security.Principal;

import javax.ws.rs.core.SecurityContext;

/**
 * Security context implementation with a given authentication scheme and an anonymous hint.
 *
 */
public class AuthenticationContext implements SecurityContext {

   private final String authenticationScheme;
   private final boolean secure;
   private final boolean anonymous;
   /**
    * Either an anonymous principal or one built from token claims, depending on which filter
    * created the context.
    */
   private final Principal principal;

   public AuthenticationContext(
         String authenticationScheme,
         boolean secure,
         boolean anonymous,
         Principal principal) {
      this.authenticationScheme = authenticationScheme;
      this.secure = secure;
      this.anonymous = anonymous;
      this.principal = principal;
   }

   /** Shorthand for the anonymous hint. */
   public boolean isAnonymous() {
      return anonymous;
   }

   @Override
   public Principal getUserPrincipal() {
      return principal;
   }

   @Override
   public boolean isUserInRole(String role) {
      // Every role check is denied, so role-based authorization never succeeds with this context.
      return false;
   }

   @Override
   public boolean isSecure() {
      return secure;
   }

   @Override
   public String getAuthenticationScheme() {
      return authenticationScheme;
   }
}
