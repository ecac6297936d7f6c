/*
 * Converts a RESTEasy ReaderException, raised when the request entity has invalid content, into a
 * 400 JSON response. One ErrorEntity is built with the code "invalidpayload" and the exception's
 * message, logged at warning level together with its id, and then returned as the body. The client
 * sees the same id that appears in the log line.
 */
package com.galroto.rest;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;

import java.text.MessageFormat;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.jboss.resteasy.spi.ReaderException;

/**
 * Maps ReaderExceptions to an HTTP Response. This is thrown if the request entity
 * has invalid content.
 */
@Provider
public class ReaderExceptionMapper implements ExceptionMapper<ReaderException> {
    private static final Logger logger = Logger.getLogger( ReaderExceptionMapper.class );

    /** {@inheritDoc} */
    @Override
    public Response toResponse( ReaderException exception ) {
        //Log underlying exception with Warning level
        ErrorEntity errorEntity = ErrorEntity.create( "invalidpayload", exception );
        // Logging uses the entity built just above, so the id written to the log is the one the
        // client receives.
        log( exception, errorEntity );
        return Response.status( Response.Status.BAD_REQUEST )
        			.entity( errorEntity )
                   .type( MediaType.APPLICATION_JSON ).build();
    
    }

    private void log( ReaderException exception, ErrorEntity entity ) {
        String exceptionId = entity.getId();
        // With no id the prefix is just "TfRestException: ". With the id abc it becomes
        // "TfRestException [abc]: ".
        String message = StringUtil.isEmpty( exceptionId )
                ? "TfRestException: "
                : MessageFormat.format( "TfRestException [{0}]: ", exceptionId );
        logger.warn( message, exception );
    }
}
