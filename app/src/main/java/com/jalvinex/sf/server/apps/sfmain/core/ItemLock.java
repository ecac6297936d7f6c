package com.jalvinex.sf.server.apps.sfmain.core;

import com.jalvinex.sf.common.core.LockInfo;
import com.jalvinex.sf.server.types.TransactionKey;

/**
 * A lock that a transaction holds on an item, kept by the {@link ItemLockManager}.
 */
public class ItemLock {

    /** The transaction holding the lock. */
    private final TransactionKey mTransactionKey;

    /** Who holds the lock, since when and for what. */
    private final LockInfo mLockInfo;

    ItemLock(TransactionKey transactionKey, LockInfo lockInfo) {
        mTransactionKey = transactionKey;
        mLockInfo = lockInfo;
    }

    /**
     * @return the transaction holding the lock
     */
    public TransactionKey getTransactionKey() {
        return mTransactionKey;
    }

    LockInfo getLockInfo() {
        return mLockInfo;
    }
}
