package com.jalvinex.sf.server.apps.sfmain.core;

import com.jalvinex.sf.common.core.LockInfo;
import com.jalvinex.sf.server.types.TransactionKey;

/**
 * A lock that a transaction holds on a folder, kept by the {@link FolderLockManager}. A shared
 * lock keeps other transactions from locking the folder exclusively; an exclusive lock keeps them
 * from locking it at all.
 */
public class FolderLock {

    /** The transaction holding the lock. */
    private final TransactionKey mTransactionKey;

    /** Whether the lock is exclusive. */
    private final boolean mExclusive;

    /** Who holds the lock, since when and for what. */
    private final LockInfo mLockInfo;

    FolderLock(TransactionKey transactionKey, boolean exclusive, LockInfo lockInfo) {
        mTransactionKey = transactionKey;
        mExclusive = exclusive;
        mLockInfo = lockInfo;
    }

    TransactionKey getTransactionKey() {
        return mTransactionKey;
    }

    boolean isExclusive() {
        return mExclusive;
    }

    /**
     * @return who holds the lock, since when and for what
     */
    public LockInfo getLockInfo() {
        return mLockInfo;
    }
}
