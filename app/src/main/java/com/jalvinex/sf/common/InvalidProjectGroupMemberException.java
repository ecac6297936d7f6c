package com.jalvinex.sf.common;

import com.galroto.ctf.base.SfApplicationException;

/**
 * Thrown when a project cannot be a member of a project group.
 */
public class InvalidProjectGroupMemberException extends SfApplicationException {

    private static final long serialVersionUID = 1L;

    public InvalidProjectGroupMemberException(String message) {
        super(message);
    }
}
