package com.galroto.rest.auth;

import java.security.Principal;

/**
 * Provides the {@link Principal} used for requests without authentication.
 */
public interface AnonymousPrincipalProvider {

   /**
    * @return the principal of the anonymous user
    */
   Principal getAnonymousPrincipal();
}
