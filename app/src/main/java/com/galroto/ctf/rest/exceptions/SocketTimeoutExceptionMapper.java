/*
 * Reports a SocketTimeoutException from request handling as a 503 JSON error with code
 * "connectiontimeout". It first logs a warning that includes the response's error id, so client
 * reports and log entries can be matched.
 */
package com.galroto.ctf.rest.exceptions;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.rest.ErrorEntity;

import java.net.SocketTimeoutException;
import java.text.MessageFormat;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class SocketTimeoutExceptionMapper extends TfExceptionMapper<SocketTimeoutException> implements ExceptionMapper<SocketTimeoutException> {

    private static final Logger smLogger = Logger.getLogger(SocketTimeoutExceptionMapper.class);

    @Override
    public Response toResponse(SocketTimeoutException exception) {
        final ErrorEntity errorEntity = toErrorEntity("connectiontimeout", exception);

        String message = MessageFormat.format("SocketTimeoutException [{0}]: ", errorEntity.getId());
        smLogger.warn(message, exception);

        return createResponse(503, errorEntity);
    }

}
