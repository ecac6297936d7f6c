package com.galroto.rest;

import com.galroto.ctf.base.ExceptionUtil;
import com.galroto.ctf.base.text.StringUtil;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

/**
 * An entity returned by the TeamForge REST API if {@link RestException}s occur.
 */
@JsonTypeInfo( property = "_type", use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXTERNAL_PROPERTY )
@JsonTypeName( "error" )
public class ErrorEntity {

    private final String errorCode;
    private final String errorMessage;
    /**
     * This is not final because initExceptionId can set it after construction, as RestException
     * does when no id was given.
     */
    private String exceptionId;

    /**
     * Creates a new instance of ErrorEntity.
     * @param errorCode a machine readable error code (must not be <code>null</code>)
     * @param errorMessage a description of the occured error (may be <code>null</code>)
     * @param id a unique id of this error (may be <code>null</code>)
     */
    @JsonCreator
    public ErrorEntity(
            @JsonProperty("code") String errorCode,
            @JsonProperty("message") String errorMessage,
            @JsonProperty("id") String id) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        // At this point no id is set yet, so the given id is always stored, even when null.
        initExceptionId(id);
    }

    /**
     * Creates a new instance of ErrorEntity without a unique id.
     * @param errorCode a machine readable error code (must not be <code>null</code>)
     * @param errorMessage a description of the occured error (may be <code>null</code>)
     */
    public ErrorEntity(String errorCode, String errorMessage) {
        this(errorCode, errorMessage, null);
    }

    /**
     * Creates a new instance of ErrorEntity without the error message and a
     * unique id.
     * @param errorCode a machine readable error code (must not be <code>null</code>)
     */
    public ErrorEntity(String errorCode) {
        this(errorCode, null);
    }

    /**
     * Retrieves a machine readable code of the error.
     * @return the machine readable error code (might not be <code>null</code>)
     */
    @JsonProperty( "code" )
    public String getCode() {
        return errorCode;
    }

    /**
     * Retrieves a human readable message describing the occurred error.
     * @return the human readable message or <code>null</code> if none is set
     */
    @JsonProperty( "message" )
    public String getMessage() {
        return errorMessage;
    }

    /**
     * Retrieves an identifier of the error.
     * This identifier can also be used to search the logs for details of the
     * error.
     * @return the unique id of this error or <code>null</code> if not available
     */
    @JsonSerialize( include = JsonSerialize.Inclusion.NON_EMPTY )
    @JsonProperty( "id" )
    public String getId() {
        // NON_EMPTY inclusion leaves a null or empty id out of the JSON entirely.
        return exceptionId;
    }

    /**
     * This only fills a null or empty id and never replaces one already set. Callers can call it
     * freely to supply a missing id.
     */
    protected void initExceptionId( String exceptionId ) {
        if( StringUtil.isEmpty( getId() ) ) {
            this.exceptionId = exceptionId;
        }
    }

    /**
     * When errorCode is empty and an exception is given, the code becomes the exception's simple
     * class name. For example, create(null, new IllegalStateException("bad")) gives code
     * "IllegalStateException" and message "bad". With a null exception, the code stays as passed
     * and the message is null.
     */
    public static ErrorEntity create( String errorCode, Throwable exception ) {
        String useErrorCode = errorCode;
        String message = null;
        if( exception != null ) {
            message = exception.getLocalizedMessage();
            if( StringUtil.isEmpty( useErrorCode ) ) {
                useErrorCode = exception.getClass().getSimpleName();
            }
        }
        // The exception is passed even when null, so an id is requested in every case.
        String exceptionId = ExceptionUtil.getExceptionId( exception, true );
        return new ErrorEntity( useErrorCode, message, exceptionId );
    }
}
