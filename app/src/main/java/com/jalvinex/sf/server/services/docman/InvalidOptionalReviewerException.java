package com.jalvinex.sf.server.services.docman;

import com.galroto.ctf.base.SfApplicationException;

/**
 * Thrown when a user is named both a required and an optional reviewer of a document review.
 */
public class InvalidOptionalReviewerException extends SfApplicationException {

    private static final long serialVersionUID = -2070032696823270094L;

    private static final String CODE_INVALID_OPTIONAL_REVIEWER = "Optional reviewer is a required reviewer too: ";

    /**
     * @param username the reviewer
     */
    public InvalidOptionalReviewerException(String username) {
        super(CODE_INVALID_OPTIONAL_REVIEWER + username);
    }
}
