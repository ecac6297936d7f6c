package com.jalvinex.sf.server.apps.sfmain.core;

import com.jalvinex.sf.common.core.LockInfo;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.TransactionKey;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the locks that transactions hold on users, so that two transactions do not create or
 * change the same user at the same time. A lock belongs to the current transaction; asking for a
 * user that another active transaction holds fails at once with a {@link UserLockException}. The
 * locks of a transaction count until the end of the transaction is notified, and are dropped from
 * the books by {@link #removeFinishedTransactionLocks()}.
 */
public class UserLockManager {

    private static final UserLockManager smInstance = new UserLockManager();

    /** Locks by user id. Guarded by this. */
    private final Map<String, Lock> mLocks = new HashMap<String, Lock>();

    /** Transactions whose end was notified and whose locks are not removed yet. Guarded by this. */
    private final Set<TransactionKey> mFinishedTransactions = new HashSet<TransactionKey>();

    private UserLockManager() {
    }

    /**
     * @return the one user lock manager
     */
    public static UserLockManager getInstance() {
        return smInstance;
    }

    /**
     * Locks a user for the current transaction. Locking a user the transaction already holds does
     * nothing.
     *
     * @param userId the id (or name) of the user
     * @param action what the transaction does with the user
     * @throws UserLockException if another active transaction holds the user
     */
    public void createLock(String userId, String action) {
        TransactionKey transactionKey = ServiceUtil.getCoreService().getTransactionKey();
        UserDO user = ServiceUtil.getAuthenticationService().getCurrentUser();
        String username = (user != null) ? user.getUsername() : null;
        synchronized (this) {
            Lock lock = mLocks.get(userId);
            if (lock != null && !mFinishedTransactions.contains(lock.mTransactionKey)) {
                if (lock.mTransactionKey.equals(transactionKey)) {
                    return;
                }
                throw new UserLockException(userId, lock.mLockInfo);
            }
            mLocks.put(userId, new Lock(transactionKey, new LockInfo(action, username, new Date())));
        }
    }

    /**
     * Marks the end of a transaction: its locks no longer count.
     *
     * @param transactionKey the transaction
     */
    public synchronized void notifyTransactionEnd(TransactionKey transactionKey) {
        if (transactionKey != null) {
            mFinishedTransactions.add(transactionKey);
        }
    }

    /**
     * Drops the locks of the transactions whose end was notified.
     */
    public synchronized void removeFinishedTransactionLocks() {
        if (mFinishedTransactions.isEmpty()) {
            return;
        }
        for (Iterator<Lock> i = mLocks.values().iterator(); i.hasNext();) {
            if (mFinishedTransactions.contains(i.next().mTransactionKey)) {
                i.remove();
            }
        }
        mFinishedTransactions.clear();
    }

    /**
     * A lock of a transaction on a user.
     */
    private static class Lock {

        private final TransactionKey mTransactionKey;

        private final LockInfo mLockInfo;

        Lock(TransactionKey transactionKey, LockInfo lockInfo) {
            mTransactionKey = transactionKey;
            mLockInfo = lockInfo;
        }
    }
}
