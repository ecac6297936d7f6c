/*
 * Turns each WebApplicationException that reaches the JAX-RS layer into a response and logs it at
 * warning level. Forbidden, not-found, not-allowed and not-supported exceptions get fixed status
 * codes and error codes. A RestException that has an id keeps its own prepared response.
 * Everything else falls back to the status of the exception's own response. The log prefix carries
 * the error id when one is available, so a client's error report can be matched to a server log
 * line.
 */
package com.galroto.rest;

import com.galroto.ctf.base.SfException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;

import java.text.MessageFormat;

import javax.ws.rs.ForbiddenException;
import javax.ws.rs.NotAllowedException;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.NotSupportedException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

/**
 * Maps RestExceptions to an HTTP Response
 */
@Provider
public class RestExceptionMapper implements ExceptionMapper<WebApplicationException> {
    private static final Logger logger = Logger.getLogger( RestExceptionMapper.class );

    /**
     * {@inheritDoc}
     */
    @Override
    public Response toResponse( WebApplicationException exception ) {
        Response response = null;
        if( exception instanceof ForbiddenException ) {
            response = handle( (ForbiddenException) exception );
        } else if( exception instanceof NotFoundException ) {
            response = handle( (NotFoundException) exception );
        } else if( exception instanceof NotAllowedException ) {
            response = handle( (NotAllowedException) exception );
        } else if( exception instanceof NotSupportedException ) {
            response = handle( (NotSupportedException) exception );
        } else {
            // errorCode stays null unless a RestException had no id. In that case its own code is
            // reused for the fallback entity.
            String errorCode = null;
            if( exception instanceof RestException ) {
                RestException restException = (RestException) exception;
                response = handle(restException);
                // A null result means the RestException carried no id. It then takes the generic
                // path below, with its code kept.
                if( response == null ) {
                    ErrorEntity eEntity = restException.toResource();
                    if( eEntity != null ) {
                        errorCode = eEntity.getCode();
                    }
                }
            }
            if( response == null ) {
                Response defaultResponse = exception.getResponse();
                // An exception without a response is answered with 500.
                int status = ( defaultResponse == null ) ? 500 : defaultResponse.getStatus();
                response = handle( status, errorCode, exception );
            }
        }
        return response;
    }
    
    /**
     * Returns the exception's prepared response and adds the entity as a JSON body only when that
     * response has none, for example the ETag responses built by RestException's builder
     * constructor. When there is no id it returns null without logging, and the fallback path logs
     * instead.
     */
    private Response handle( RestException exception ) {
        Response response = null;
        String exceptionId = exception.getExceptionId();
        if( !StringUtil.isEmpty( exceptionId ) ) {
            log(exception, exceptionId );
            response = exception.getResponse();
            if( exception.toResource() != null && !response.hasEntity() ) {
                response = Response.fromResponse( response )
                        .entity( exception.toResource() )
                        .type( MediaType.APPLICATION_JSON ).build();
            }
            return response;
        } else {
            return null;
        }
    }
    
    private Response handle( ForbiddenException exception ) {
        return handle( 403, "forbidden", exception );
    }
    
    private Response handle( NotAllowedException exception ) {
        return handle( 405, "notallowed", exception );
    }

    private Response handle( NotFoundException exception ) {
        return handle( 404, "notfound", exception );
    }
    
    private Response handle( NotSupportedException exception ) {
        return handle( 415, "notsupported", exception );
    }
    
    private Response handle( int status, String errorCode, WebApplicationException exception ) {
        // ErrorEntity.create keeps a non-empty errorCode. Otherwise it uses the exception's simple
        // class name, so a plain WebApplicationException yields the code
        // "WebApplicationException".
        ErrorEntity entity = ErrorEntity.create( errorCode, exception );
        return handle( status, entity, exception );
    }
    
    private Response handle( int status, ErrorEntity entity, WebApplicationException exception ) {
        log(exception, entity);
        return Response.status( status )
                .entity( entity )
                .type( MediaType.APPLICATION_JSON ).build();
    }
    
    private void log( WebApplicationException exception, ErrorEntity entity ) {
        log(exception, entity == null ? null : entity.getId());
    }
    
    /**
     * An empty id from the entity is replaced by the id the exception itself reports when it
     * implements SfException. A RestException takes that id from its own entity.
     */
    private void log( WebApplicationException exception, String exceptionId ) {
        String useExceptionId = exceptionId;
        if( StringUtil.isEmpty( useExceptionId ) && exception instanceof SfException ) {
            useExceptionId = ( (SfException) exception ).getExceptionId();
        }
        String message = StringUtil.isEmpty( useExceptionId )
                ? "TfRestException: "
                : MessageFormat.format( "TfRestException [{0}]: ", useExceptionId );
        logger.warn( message, exception );
    }
}
