package com.jalvinex.sf.server.services.discussion;

import com.galroto.ctf.base.SfApplicationException;

/**
 * Thrown when a post carries an attachment of a MIME type that the configuration rejects.
 */
public class PostRejectMimeTypeException extends SfApplicationException {

    private static final long serialVersionUID = 2564584172689044370L;

    private static final String CODE_REJECT_MIME_TYPE = "The post was rejected for an attachment of type ";

    /**
     * @param mimeType the rejected type, or a summary of the rejected parts
     */
    public PostRejectMimeTypeException(String mimeType) {
        super(CODE_REJECT_MIME_TYPE + mimeType);
    }
}
