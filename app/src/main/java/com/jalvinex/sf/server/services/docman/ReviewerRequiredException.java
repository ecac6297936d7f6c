package com.jalvinex.sf.server.services.docman;

import com.galroto.ctf.base.SfApplicationException;

/**
 * Thrown when a document review is created without a required reviewer.
 */
public class ReviewerRequiredException extends SfApplicationException {

    private static final long serialVersionUID = -1400864562275378050L;

    private static final String CODE_REVIEWER_REQUIRED = "A review needs at least one required reviewer";

    /**
     * Creates the exception.
     */
    public ReviewerRequiredException() {
        super(CODE_REVIEWER_REQUIRED);
    }
}
