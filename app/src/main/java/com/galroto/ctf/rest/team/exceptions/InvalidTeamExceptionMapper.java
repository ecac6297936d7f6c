/*
 * Registered as a JAX-RS provider, it turns any InvalidTeamException that escapes a resource into
 * an HTTP 400 response with the error code "invalidParameter". The response body itself is built
 * by the inherited createResponse.
 */
package com.galroto.ctf.rest.team.exceptions;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.InvalidTeamException;
import com.galroto.ctf.rest.exceptions.TfExceptionMapper;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

/**
 * For handling all errors of type InvalidTeamException
 */
@Provider
public class InvalidTeamExceptionMapper extends TfExceptionMapper<InvalidTeamException> implements ExceptionMapper<InvalidTeamException> {

    private static final Logger smLogger = Logger
            .getLogger(InvalidTeamExceptionMapper.class);

    @Override
    public Response toResponse(InvalidTeamException exception) {
        // The full exception goes to the log at warn level, since the client only receives the
        // mapped response.
        smLogger.warn("InvalidTeamException: ", exception);
        return createResponse(Response.Status.BAD_REQUEST.getStatusCode(), "invalidParameter",
                exception);
    }
}
