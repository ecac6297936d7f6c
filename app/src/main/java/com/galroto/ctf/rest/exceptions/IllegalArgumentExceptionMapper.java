/*
 * Turns any IllegalArgumentException that escapes a JAX-RS resource into a 400 JSON error with
 * code "illegalargument", logging a warning first.
 */
package com.galroto.ctf.rest.exceptions;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.rest.ErrorEntity;

import java.text.MessageFormat;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class IllegalArgumentExceptionMapper extends TfExceptionMapper<IllegalArgumentException> implements
        ExceptionMapper<IllegalArgumentException> {

    private static final Logger smLogger = Logger.getLogger(IllegalArgumentExceptionMapper.class);

    @Override
    public Response toResponse(final IllegalArgumentException exception) {
        final ErrorEntity errorEntity = toErrorEntity("illegalargument", exception);

        // The log line carries the same id as the returned ErrorEntity, so an id reported by a
        // client can be found in the log.
        String message = MessageFormat.format("IllegalArgumentException [{0}]: ", errorEntity.getId());
        smLogger.warn(message, exception);

        return createResponse(400, errorEntity);
    }

}
