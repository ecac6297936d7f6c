package com.jalvinex.sf.server.apps.sfmain.core;

import com.galroto.ctf.base.SfSystemException;
import com.jalvinex.sf.common.core.LockInfo;

/**
 * Thrown when a user cannot be locked because another transaction is working on the same user.
 */
public class UserLockException extends SfSystemException {

    private static final long serialVersionUID = 5228187263870440470L;

    /**
     * @param userId the id (or name) of the user
     * @param lockInfo the lock held by the other transaction
     */
    public UserLockException(String userId, LockInfo lockInfo) {
        super("User " + userId + " is locked by " + lockInfo.getCreatedByUsername() + " ("
            + lockInfo.getAction() + ")");
    }
}
