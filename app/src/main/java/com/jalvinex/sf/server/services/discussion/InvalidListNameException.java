package com.jalvinex.sf.server.services.discussion;

import com.galroto.ctf.base.SfApplicationException;

/**
 * Thrown when the mailing list name of a forum is not a valid name.
 */
public class InvalidListNameException extends SfApplicationException {

    private static final long serialVersionUID = 1954808062782992010L;

    private static final String CODE_INVALID_LIST_NAME = "Invalid mailing list name: ";

    /**
     * @param listName the name
     */
    public InvalidListNameException(String listName) {
        super(CODE_INVALID_LIST_NAME + listName);
    }
}
