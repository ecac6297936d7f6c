package com.galroto.rest;

import javax.ws.rs.core.EntityTag;

/**
 * Checks the If-Match header of a modifying request against the current etag of a resource.
 */
public final class EntityTagHelper {

    private EntityTagHelper() {
    }

    /**
     * Validates the If-Match etag sent by the client against the current etag of the resource.
     * Only the tag values are compared, so a weak and a strong tag of the same version match, e.g.
     * W/"3" matches "3".
     *
     * @param ifMatch the etag of the If-Match header (may be <code>null</code>)
     * @param expectedEtag the current etag of the resource
     * @throws MissingEtagException if no If-Match etag was sent (HTTP 412)
     * @throws ConflictException if the etag does not match the current one (HTTP 409)
     */
    public static void validateIfMatch( EntityTag ifMatch, EntityTag expectedEtag ) {
        if( ifMatch == null ) {
            throw new MissingEtagException( expectedEtag );
        }
        String value = ifMatch.getValue();
        if( value == null || !value.equals( expectedEtag.getValue() ) ) {
            throw new ConflictException( expectedEtag );
        }
    }
}
