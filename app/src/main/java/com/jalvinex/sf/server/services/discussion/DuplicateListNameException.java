package com.jalvinex.sf.server.services.discussion;

import com.galroto.ctf.base.SfApplicationException;

/**
 * Thrown when the mailing list name of a forum is used by another forum already.
 */
public class DuplicateListNameException extends SfApplicationException {

    private static final long serialVersionUID = 4044497578094609771L;

    private static final String CODE_DUPLICATE_LIST_NAME = "Mailing list name in use: ";

    /**
     * @param listName the name
     */
    public DuplicateListNameException(String listName) {
        super(CODE_DUPLICATE_LIST_NAME + listName);
    }
}
