package com.jalvinex.sf.server.services.discussion;

import com.galroto.ctf.base.SfApplicationException;

/**
 * Thrown when a header of a mail posted to a forum matches one of the configured header rules that
 * reject posts.
 */
public class PostRejectHeaderException extends SfApplicationException {

    private static final long serialVersionUID = -1418120735909422734L;

    private static final String CODE_REJECT_HEADER = "The post was rejected for a mail header";

    /**
     * Creates the exception.
     */
    public PostRejectHeaderException() {
        super(CODE_REJECT_HEADER);
    }
}
