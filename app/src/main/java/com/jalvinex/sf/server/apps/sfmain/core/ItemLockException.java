package com.jalvinex.sf.server.apps.sfmain.core;

import com.galroto.ctf.base.SfSystemException;
import com.jalvinex.sf.common.core.LockInfo;

/**
 * Thrown when an item cannot be locked because another transaction holds its lock. It carries
 * who holds that lock, since when and for what.
 */
public class ItemLockException extends SfSystemException {

    private static final long serialVersionUID = -3630716338052186741L;

    /** The lock held by the other transaction. */
    private final LockInfo mLockInfo;

    /**
     * @param itemId the id of the item
     * @param lockInfo the lock held by the other transaction
     */
    public ItemLockException(String itemId, LockInfo lockInfo) {
        super("Item " + itemId + " is locked by " + lockInfo.getCreatedByUsername() + " ("
            + lockInfo.getAction() + ")");
        mLockInfo = lockInfo;
    }

    /**
     * @return the lock held by the other transaction
     */
    public LockInfo getLockInfo() {
        return mLockInfo;
    }
}
