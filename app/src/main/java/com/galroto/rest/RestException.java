/*
 * Base exception for REST errors, pairing an HTTP status with an ErrorEntity that holds the code,
 * message and id. Constructors either take a ready entity or build one. Those that go through
 * createErrorEntity also fill in a generated id when none is given. RestExceptionMapper later
 * reads the entity through toResource and the id through getExceptionId to log the error and
 * answer with it.
 */
package com.galroto.rest;

import com.galroto.ctf.base.ExceptionUtil;
import com.galroto.ctf.base.SfException;
import com.galroto.ctf.base.text.StringUtil;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

/**
 * The base class for exceptions thrown by the REST API, carrying an
 * {@link ErrorEntity} with the error information.
 */
public class RestException extends WebApplicationException implements SfException {
    private static final long serialVersionUID = 1L;
    
    private final ErrorEntity error;
    
    /**
     * This constructor serves responses that need extra headers, such as an ETag. The built
     * response has no entity, so the mapper attaches the one created here.
     */
    protected RestException( Response.ResponseBuilder builder, String errorCode, String errorMessage ) {
        super( builder.build() );
        this.error = createErrorEntity(errorCode, errorMessage, null);
    }

    public RestException( int httpStatus, ErrorEntity error ) {
        // The entity's message becomes the exception message. A null entity gives a null message
        // instead of failing.
        super( error == null ? null : error.getMessage(), httpStatus);
        this.error = error;
    }

    public RestException( int httpStatus, String errorCode ) {
        // ErrorEntity.create with a null cause keeps the code as given, leaves the message null
        // and asks ExceptionUtil for an id.
        this(httpStatus, ErrorEntity.create(errorCode, null));
    }
    
    public RestException( int httpStatus, String errorCode, String errorMessage ) {
        this( httpStatus, createErrorEntity(errorCode, errorMessage, null) );
    }
    
    protected RestException( int httpStatus, ErrorEntity error, Throwable cause ) {
        super( error == null ? null : error.getMessage(), cause, httpStatus);
        this.error = error;
    }

    /**
     * The cause supplies the message, and it supplies the code too when errorCode is empty: the
     * cause's simple class name is used.
     */
    public RestException( int httpStatus, String errorCode, Throwable cause ) {
        this(httpStatus, ErrorEntity.create(errorCode, cause), cause);
    }

    /**
     * @return the entity containing the error information
     */
    public ErrorEntity toResource() {
        return error;
    }

    @Override
    public String toString() {
        return super.toString() + " [" + getExceptionId() + "]";
    }

    @Override
    public String getExceptionId() {
        return error == null ? null : error.getId();
    }

    public String getErrorMessage() {
        return error == null ? null : error.getMessage();
    }

    public Throwable fetchRootCause() {
        return ExceptionUtil.fetchRootCause( this );
    }

    public String fetchRootCauseMessage() {
        Throwable t = fetchRootCause();
        return t == null ? null : t.getMessage();
    }
    
    /**
     * The id is filled only when it is empty, so an id passed in by the caller is kept.
     */
    private static ErrorEntity initializeExceptionId( ErrorEntity entity ) {
        if( StringUtil.isEmpty( entity.getId() ) ) {
            entity.initExceptionId( ExceptionUtil.getExceptionId( null, true ) );
        }
        return entity;
    }

    private static ErrorEntity createErrorEntity( String errorCode, String message, String exceptionId ) {
        ErrorEntity errorEntity = new ErrorEntity( errorCode, message, exceptionId );
        errorEntity = initializeExceptionId( errorEntity );
        return  errorEntity;
    }
}
