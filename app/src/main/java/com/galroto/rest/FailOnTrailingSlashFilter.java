package com.galroto.rest;

import java.io.IOException;

import javax.ws.rs.NotFoundException;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.PreMatching;

/**
 * A ContainerRequestFilter that rejects request paths ending with a slash with HTTP 404, so
 * that "/projects/" is not served as "/projects".
 */
@PreMatching
public class FailOnTrailingSlashFilter implements ContainerRequestFilter {

    /**
     * Throws a NotFoundException if the request path below the application ends with '/'. The
     * application root "/" itself passes.
     */
    @Override
    public void filter( ContainerRequestContext requestContext ) throws IOException {
        String path = requestContext.getUriInfo().getPath();
        if( path != null && path.length() > 1 && path.endsWith( "/" ) ) {
            throw new NotFoundException( path );
        }
    }
}
