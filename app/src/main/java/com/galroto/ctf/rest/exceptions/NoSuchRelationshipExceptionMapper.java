/*
 * Maps NoSuchRelationshipException to a 404 JSON error with code "norelationship" after logging a
 * warning. Unlike the illegal-argument and timeout mappers, the log line here does not include the
 * error id sent to the client.
 */
package com.galroto.ctf.rest.exceptions;

import com.galroto.ctf.base.logging.Logger;
import com.jalvinex.sf.server.services.relationship.NoSuchRelationshipException;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class NoSuchRelationshipExceptionMapper extends TfExceptionMapper<NoSuchRelationshipException> implements ExceptionMapper<NoSuchRelationshipException> {

    private static final Logger smLogger = Logger.getLogger(NoSuchRelationshipExceptionMapper.class);

    @Override
    public Response toResponse(NoSuchRelationshipException exception) {
        smLogger.warn("NoSuchRelationshipException: ", exception);
        return createResponse(Response.Status.NOT_FOUND.getStatusCode(), "norelationship", exception);
    }

}
