package com.jalvinex.sf.server.services.discussion;

import com.galroto.ctf.base.SfApplicationException;

/**
 * Thrown on an attempt to delete the first post of a topic; the topic is deleted instead.
 */
public class CannotDeleteFirstPostException extends SfApplicationException {

    private static final long serialVersionUID = -2920656780487108534L;

    private static final String CODE_FIRST_POST = "The first post of a topic cannot be deleted";

    /**
     * Creates the exception.
     */
    public CannotDeleteFirstPostException() {
        super(CODE_FIRST_POST);
    }
}
