package com.jalvinex.sf.server.services.group;

import com.galroto.ctf.base.SfApplicationException;

/**
 * Thrown when a user cannot be added to a user group.
 */
public class IlLegalGroupMemberAddException extends SfApplicationException {

    private static final long serialVersionUID = -4855439491781301096L;

    private static final String CODE_ILLEGAL_MEMBER = "User cannot be added to the group: ";

    /**
     * @param username the user
     */
    public IlLegalGroupMemberAddException(String username) {
        super(CODE_ILLEGAL_MEMBER + username);
    }
}
