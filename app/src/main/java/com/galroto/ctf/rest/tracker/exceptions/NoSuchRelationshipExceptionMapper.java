/*
 * JAX-RS provider that turns a NoSuchRelationshipException escaping a resource method into an HTTP
 * 404 response. It uses the shared TfExceptionMapper response builder.
 */
package com.galroto.ctf.rest.tracker.exceptions;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.rest.exceptions.TfExceptionMapper;
import com.jalvinex.sf.server.services.relationship.NoSuchRelationshipException;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

/**
 * Maps NoSuchRelationshipException to a 404 response.
 */
@Provider
public class NoSuchRelationshipExceptionMapper extends TfExceptionMapper<NoSuchRelationshipException> implements
        ExceptionMapper<NoSuchRelationshipException> {

    private static final Logger smLogger = Logger.getLogger(NoSuchRelationshipExceptionMapper.class);

    @Override
    public Response toResponse(NoSuchRelationshipException exception) {
        // Logged at warn level with the stack trace, since a missing relationship is a
        // client-visible lookup failure and not a server error.
        smLogger.warn("NoSuchRelationshipException: ", exception);
        return createResponse(Response.Status.NOT_FOUND.getStatusCode(), "norelationship", exception);
    }

}
