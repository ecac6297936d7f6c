package com.galroto.rest;

import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.Response;

/**
 * A conflict with the current state of the resource (HTTP 409) has occurred.
 */
public class ConflictException extends RestException {
    /**
     * Bump this only when the serialized form changes incompatibly.
     */
    private static final long serialVersionUID = 1L;
    
    /** The client must not choose the resource identifier. */
    public static final ConflictException CANNOT_CHOOSE_ID =
        new ConflictException( "cannotChooseId",
           "The client must not choose the resource identifier" );
    
    /**
     * Creates a new ConflictException with the message embedded
     * in the ErrorEntity.
     * @param error the entity containing the message attached to exception
     */
    public ConflictException( ErrorEntity error ) {
        super( 409, error );
    }

    /**
     * Creates a new ConflictException with the error description.
     * The error description should describe the error condition occurred.
     * @param errorCode the machine readable error code
     * @param errorMessage the human readable error message
     */
    public ConflictException( String errorCode, String errorMessage ) {
        super( 409, errorCode, errorMessage );
    }

    /**
     * Creates a new ConflictException with just the error code.
     * @param errorCode the machine readable error code
     */
    public ConflictException( String errorCode ) {
        // ErrorEntity.create gets no throwable here, so the entity's message stays null.
        super( 409, errorCode );
    }

    /**
     * Creates a new ConflictException for an etag mismatch.
     * @param expectedEtag the expected etag, sent back in the response
     */
    public ConflictException( EntityTag expectedEtag ) {
        // The status is built from a builder so the expected etag goes back as the ETag header.
        // The error entity is not on this response and gets its own exception id.
        super( Response.status( 409 ).tag( expectedEtag ),
                "etagMismatch",
                "ETag mismatch" );
    }
}
