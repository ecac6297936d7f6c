package com.jalvinex.sf.server.services.tracker;

import com.galroto.ctf.base.SfApplicationException;

/**
 * Thrown when a mail sent to create or change an artifact has content that cannot be used.
 */
public class ArtifactMailContentViolationException extends SfApplicationException {

    private static final long serialVersionUID = -2173169489786944665L;

    private static final String CODE_MAIL_CONTENT = "The mail content cannot be used for an artifact";

    /**
     * Creates the exception.
     */
    public ArtifactMailContentViolationException() {
        super(CODE_MAIL_CONTENT);
    }
}
