package com.galroto.rest;

import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.Response;

/**
 * Thrown if a request does not contain the required etag.
 */
public class MissingEtagException extends RestException {
    private static final long serialVersionUID = 1L;

    /**
     * Creates a new MissingEtagException with the actual etag,
     * which is application dependent.
     * @param expectedEtag the actual etag 
     */
    public MissingEtagException( EntityTag expectedEtag ) {
        // 412 carries the current etag in the ETag header, so the client can repeat the request
        // with it.
        super( Response.status( 412 ).tag( expectedEtag ),
                "etagMissing",
                "ETag missing" );
    }
}
