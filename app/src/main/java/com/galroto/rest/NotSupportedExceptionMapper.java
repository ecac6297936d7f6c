/*
 * Turns a JAX-RS NotSupportedException, which signals a request media type the resource cannot
 * consume, into a 415 response with a JSON ErrorEntity.
 */
package com.galroto.rest;

import javax.ws.rs.NotSupportedException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

/**
 * Maps NotSupportedExceptions to an HTTP Response.
 */
@Provider
public class NotSupportedExceptionMapper implements ExceptionMapper<NotSupportedException> {

    /**
     * {@inheritDoc}
     */
    @Override
    public Response toResponse( NotSupportedException exception ) {
        // The entity carries the fixed code "notsupported" and the exception's localized message
        // but no id, because the two-argument ErrorEntity constructor passes null for it.
        return Response.status( 415 )
                .entity( new ErrorEntity( "notsupported", exception.getLocalizedMessage() ) )
                .type( MediaType.APPLICATION_JSON ).build();
    }
}
