package com.jalvinex.sf.server.services.discussion;

import com.galroto.ctf.base.SfApplicationException;

/**
 * Thrown when the title or the text of a post matches one of the configured content rules that
 * reject posts.
 */
public class PostRejectContentException extends SfApplicationException {

    private static final long serialVersionUID = -2173169489786944665L;

    private static final String CODE_REJECT_CONTENT = "The post was rejected for its content";

    /**
     * Creates the exception.
     */
    public PostRejectContentException() {
        super(CODE_REJECT_CONTENT);
    }
}
