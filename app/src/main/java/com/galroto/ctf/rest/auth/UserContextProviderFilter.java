/*
 * Copies the session key and user object from the request's principal into the RESTEasy context,
 * keyed by type, when the security context is an AuthenticationContext. Requests with any other
 * security context pass through untouched.
 */
package com.galroto.ctf.rest.auth;

import com.galroto.rest.auth.AuthenticationContext;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.IOException;

import javax.annotation.Priority;
import javax.ws.rs.Priorities;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;

import org.jboss.resteasy.core.ResteasyContext;

/**
 * Injects UserSessionKey and UserDO into non-servlet resources or application
 */
@Priority(Priorities.AUTHORIZATION)
public class UserContextProviderFilter implements ContainerRequestFilter {

    /* (non-Javadoc)
     * @see javax.ws.rs.container.ContainerRequestFilter#filter(javax.ws.rs.container.ContainerRequestContext)
     */
    public void filter(ContainerRequestContext requestContext) throws IOException {
        if (requestContext.getSecurityContext() instanceof AuthenticationContext) {
            // Inside this branch the principal is cast to UserPrincipal, so the principal must be
            // of that type.
            UserPrincipal princial = (UserPrincipal) requestContext.getSecurityContext().getUserPrincipal();
            // Both values are registered under their class keys, so a later lookup by
            // UserSessionKey.class or UserDO.class returns this request's entries.
            ResteasyContext.pushContext(UserSessionKey.class, princial.getSessionKey());
            ResteasyContext.pushContext(UserDO.class, princial.getUser());
        }
    }

}
