package com.jalvinex.sf.server.services.discussion;

import com.galroto.ctf.base.SfApplicationException;

/**
 * Thrown on an attempt to reply to a post that still waits for the approval of a moderator.
 */
public class PendingPostStatusException extends SfApplicationException {

    private static final long serialVersionUID = -3593234592590288130L;

    private static final String CODE_PENDING_POST = "The post waits for approval: ";

    /**
     * @param postId the id of the waiting post
     */
    public PendingPostStatusException(String postId) {
        super(CODE_PENDING_POST + postId);
    }
}
