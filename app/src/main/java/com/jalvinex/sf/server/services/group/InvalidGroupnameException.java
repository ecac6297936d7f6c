package com.jalvinex.sf.server.services.group;

import com.galroto.ctf.base.SfApplicationException;

/**
 * Thrown when the name of a user group is not valid.
 */
public class InvalidGroupnameException extends SfApplicationException {

    private static final long serialVersionUID = 6493027132862350831L;

    private static final String CODE_INVALID_GROUPNAME = "Invalid group name: ";

    /**
     * @param groupName the name, or what is wrong with it
     */
    public InvalidGroupnameException(String groupName) {
        super(CODE_INVALID_GROUPNAME + groupName);
    }
}
