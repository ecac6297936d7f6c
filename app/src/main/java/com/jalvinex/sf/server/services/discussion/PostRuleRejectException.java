package com.jalvinex.sf.server.services.discussion;

import com.galroto.ctf.base.SfApplicationException;

/**
 * Thrown when a post breaks a rule of its forum (e.g. the poster may not post, or the message is
 * too large).
 */
public class PostRuleRejectException extends SfApplicationException {

    private static final long serialVersionUID = -2623707862411272558L;

    private static final String CODE_RULE_REJECT = "The post was rejected: ";

    /**
     * @param reason why the post was rejected
     */
    public PostRuleRejectException(String reason) {
        super(CODE_RULE_REJECT + reason);
    }
}
