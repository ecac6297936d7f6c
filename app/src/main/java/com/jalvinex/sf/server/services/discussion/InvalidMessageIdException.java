package com.jalvinex.sf.server.services.discussion;

import com.galroto.ctf.base.SfApplicationException;

/**
 * Thrown when a mail to a forum refers to a message (or a project) that cannot be found.
 */
public class InvalidMessageIdException extends SfApplicationException {

    private static final long serialVersionUID = 3168018368023407023L;

    private static final String CODE_INVALID_MESSAGE_ID = "Invalid message id: ";

    /**
     * @param messageId the message id, or what could not be found
     */
    public InvalidMessageIdException(String messageId) {
        super(CODE_INVALID_MESSAGE_ID + messageId);
    }
}
