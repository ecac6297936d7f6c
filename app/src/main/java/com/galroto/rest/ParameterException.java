package com.galroto.rest;

import com.galroto.ctf.base.ExceptionUtil;
import com.galroto.ctf.base.text.StringUtil;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Invalid parameters were passed to the REST API.
 */
public class ParameterException extends RestException {
    private static final long serialVersionUID = 1L;

    /**
     * Creates a new ParameterException with a causing {@link Throwable}.
     * @param errorCode the machine readable error code (might be <code>null</code>)
     * @param parameter the machine readable name of the paramter
     * @param cause the {@link Throwable} which causes this exception (might be <code>null</code>)
     */
    protected ParameterException( String errorCode, String parameter, Throwable cause ) {
        // The cause feeds the entity's code, message and id, and it is also kept as this
        // exception's cause.
        super( 400, createErrorEntity( errorCode, parameter, cause ), cause );
    }

    /**
     * Creates a new ParameterException with a causing {@link Throwable}.
     * @param parameter the machine readable name of the paramter
     * @param cause the {@link Throwable} which causes this exception (might be <code>null</code>)
     */
    public ParameterException( String parameter, Throwable cause ) {
        // A null code lets the entity fall back. With a cause, the code is the cause's simple
        // class name. Without one, it is "invalidParameter".
        this( null, parameter, cause );
    }
    
    /**
     * Creates a new ParameterException with a causing {@link Throwable}.
     * @param cause the {@link Throwable} which causes this exception (might be <code>null</code>)
     */
    public ParameterException( Throwable cause ) {
        this( null, cause );
    }

    /**
     * Creates a new ParameterException with error message.
     * The error message should describe the error condition occurred.
     * @param errorCode the machine readable error code (might be <code>null</code>)
     * @param parameter the machine readable name of the paramter
     * @param message optional error message (might be <code>null</code>)
     */
    protected ParameterException( String errorCode, String parameter, String message ) {
        super( 400, createErrorEntity( errorCode, parameter, message ) );
    }

    /**
     * Creates a new ParameterException without the actual error message.
     * @param errorCode the machine readable error code
     * @param parameter the machine readable name of the paramter
     */
    protected ParameterException( String errorCode, String parameter ) {
        // The String cast selects the message overload. A bare null would be ambiguous with the
        // Throwable overload.
        this( errorCode, parameter, (String) null );
    }
    
    /**
     * Creates a new ParameterException without the actual error message.
     * @param parameter the machine readable name of the paramter
     */
    public ParameterException( String parameter ) {
        this( null, parameter );
    }
    
    /**
     * Creates a new ParameterException without the actual error message.
     */
    public ParameterException() {
        // The cast selects the parameter-name constructor rather than the Throwable one.
        this( (String) null );
    }

    /**
     * The fields produced by ErrorEntity.create are copied into an InvalidParameterError, so the
     * response also names the parameter.
     */
    private static InvalidParameterError createErrorEntity( String errorCode, String parameter, Throwable cause ) {
        ErrorEntity entity = ErrorEntity.create( errorCode, cause );
        return new InvalidParameterError( entity.getCode(), entity.getMessage(), entity.getId(),
                        parameter );
    }
    
    private static InvalidParameterError createErrorEntity( String errorCode, String parameter, String message ) {
	    // No exception is available here, so the id is requested with null. Every message-based
	    // ParameterException still asks for its own id.
	    String exceptionId = ExceptionUtil.getExceptionId( null, true );
        return new InvalidParameterError( errorCode, message, exceptionId, parameter );
    }
    
    /**
     * This error entity is returned by {@link ParameterException}s.
     */
    public static class InvalidParameterError extends ErrorEntity {
        private final String parameter;
        
        /**
         * Creates a new instance of InvalidParameterError.
         * @param errorCode a machine readable error code (must not be <code>null</code>)
         * @param errorMessage a description of the occured error (might be <code>null</code>)
         * @param id a unique id of this error (might be <code>null</code>)
         * @param parameter a machine readable name of the invalid parameter (might be <code>null</code>)
         */
        @JsonCreator
        public InvalidParameterError(
                @JsonProperty( "code" )
                String errorCode,
                @JsonProperty( "message" )
                String errorMessage,
                @JsonProperty( "id" )
                String id,
                @JsonProperty( "parameter" )
                String parameter ) {
            // A null or empty code becomes "invalidParameter", so getCode is never empty for this
            // type. For example, new InvalidParameterError("limit") has code "invalidParameter", a
            // null message and a null id.
            super(
                    StringUtil.isEmpty( errorCode ) ? "invalidParameter" : errorCode,
                    errorMessage,
                    id );
            this.parameter = parameter;
        }

        /**
         * Creates a new instance of InvalidParameterError without a unique id.
         * @param errorCode a machine readable error code (must not be <code>null</code>)
         * @param errorMessage a description of the occured error (might be <code>null</code>)
         * @param parameter a machine readable name of the invalid parameter (might be <code>null</code>)
         */
        public InvalidParameterError(
                String errorCode,
                String errorMessage,
                String parameter) {
            this(errorCode, errorMessage, null, parameter );
        }

        /**
         * Only the parameter name is set; the code falls back to "invalidParameter".
         */
        public InvalidParameterError(String parameter) {
            this(null, null, parameter);
        }

        /**
         * Returns the machine readable name of the invalid parameter.
         * @return the name of the parameter
         */
        public String getParameter() {
            return parameter;
        }
    }
}
