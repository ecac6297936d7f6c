package com.jalvinex.sf.server.services.discussion;

import com.galroto.ctf.base.SfApplicationException;

/**
 * Thrown on an attempt to approve or reject a post that does not wait for approval.
 */
public class InvalidPostApprovalException extends SfApplicationException {

    private static final long serialVersionUID = -3133911274813180251L;

    private static final String CODE_INVALID_APPROVAL = "The post does not wait for approval: ";

    /**
     * @param postId the id of the post
     */
    public InvalidPostApprovalException(String postId) {
        super(CODE_INVALID_APPROVAL + postId);
    }
}
