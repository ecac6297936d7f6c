package com.jalvinex.sf.server.apps.sfmain.core;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.jalvinex.sf.common.core.LockInfo;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.TransactionKey;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Keeps the locks that transactions hold on folders, so that changes to the make-up of a folder
 * (its fields, units, children) do not interleave with work inside it.
 * <p>
 * A transaction asks for a shared or an exclusive lock on a folder. Locks of the same transaction
 * never conflict. A shared lock waits while another transaction holds an exclusive lock on the
 * folder; an exclusive lock waits while another transaction holds any lock on it. The locks of a
 * transaction count until the end of the transaction is notified; they are then dropped from the
 * books by {@link #removeFinishedTransactionLocks()}.
 * <p>
 * Monitor locks are short in-process locks on a folder path, taken and released by the caller
 * around a block of code.
 */
public class FolderLockManager {

    private static final Logger smLogger = Logger.getLogger(FolderLockManager.class);

    /** How long a lock request waits for the other transactions before it fails. */
    private static final long LOCK_WAIT_MILLIS = 5 * 60 * 1000L;

    private static final FolderLockManager smInstance = new FolderLockManager();

    /** Transaction locks by folder path string. Guarded by this. */
    private final Map<String, List<FolderLock>> mLocks = new HashMap<String, List<FolderLock>>();

    /** Transactions whose end was notified and whose locks are not removed yet. Guarded by this. */
    private final Set<TransactionKey> mFinishedTransactions = new HashSet<TransactionKey>();

    /** Monitor locks by folder path string. Guarded by itself. */
    private final Map<String, MonitorLock> mMonitorLocks = new HashMap<String, MonitorLock>();

    private FolderLockManager() {
    }

    /**
     * @return the one folder lock manager
     */
    public static FolderLockManager getInstance() {
        return smInstance;
    }

    /**
     * Locks a folder shared for a transaction, waiting while another transaction holds it
     * exclusively.
     *
     * @param transactionKey the transaction
     * @param folderPath the folder
     */
    public synchronized void createSharedLock(TransactionKey transactionKey, FolderPath folderPath) {
        String path = folderPath.toStringFolderPath();
        waitForOtherTransactions(transactionKey, path, true);
        if (findLock(transactionKey, path, false) == null) {
            getLocks(path).add(new FolderLock(transactionKey, false, null));
        }
    }

    /**
     * Locks a folder exclusively for a transaction, waiting while another transaction holds any
     * lock on it.
     *
     * @param transactionKey the transaction
     * @param folderPath the folder
     * @param username the user on whose behalf the transaction runs, or null
     * @param action what the transaction does with the folder
     */
    public synchronized void createExclusiveLock(TransactionKey transactionKey, FolderPath folderPath,
            String username, String action) {
        String path = folderPath.toStringFolderPath();
        waitForOtherTransactions(transactionKey, path, false);
        if (findLock(transactionKey, path, true) == null) {
            getLocks(path).add(new FolderLock(transactionKey, true,
                new LockInfo(action, username, new Date())));
        }
    }

    /**
     * Finds the lock that another transaction holds on a folder.
     *
     * @param transactionKey the asking transaction, whose own locks are not reported
     * @param folderPath the folder
     * @param exclusiveOnly whether only an exclusive lock is looked for
     * @return the lock, or null if no other transaction holds one
     */
    public synchronized FolderLock folderLock(TransactionKey transactionKey, FolderPath folderPath,
            boolean exclusiveOnly) {
        List<FolderLock> locks = mLocks.get(folderPath.toStringFolderPath());
        if (locks != null) {
            for (FolderLock lock : locks) {
                if (isOtherActive(lock, transactionKey) && (lock.isExclusive() || !exclusiveOnly)) {
                    return lock;
                }
            }
        }
        return null;
    }

    /**
     * Marks the end of a transaction: its locks no longer count, and the requests waiting for them
     * go on.
     *
     * @param transactionKey the transaction
     */
    public synchronized void notifyTransactionEnd(TransactionKey transactionKey) {
        if (transactionKey != null) {
            mFinishedTransactions.add(transactionKey);
            notifyAll();
        }
    }

    /**
     * Drops the locks of the transactions whose end was notified.
     */
    public synchronized void removeFinishedTransactionLocks() {
        if (mFinishedTransactions.isEmpty()) {
            return;
        }
        for (Iterator<List<FolderLock>> i = mLocks.values().iterator(); i.hasNext();) {
            List<FolderLock> locks = i.next();
            for (Iterator<FolderLock> j = locks.iterator(); j.hasNext();) {
                if (mFinishedTransactions.contains(j.next().getTransactionKey())) {
                    j.remove();
                }
            }
            if (locks.isEmpty()) {
                i.remove();
            }
        }
        mFinishedTransactions.clear();
        notifyAll();
    }

    /**
     * @return the locks held, by folder path: the holding transactions, comma-separated
     */
    public synchronized Map<String, String> getLocks() {
        removeFinishedTransactionLocks();
        Map<String, String> result = new HashMap<String, String>();
        for (Map.Entry<String, List<FolderLock>> entry : mLocks.entrySet()) {
            StringBuilder holders = new StringBuilder();
            for (FolderLock lock : entry.getValue()) {
                holders.append(holders.length() == 0 ? "" : ",").append(lock.getTransactionKey());
            }
            result.put(entry.getKey(), holders.toString());
        }
        return result;
    }

    /**
     * Drops every lock; transactions waiting for one go on.
     */
    public synchronized void deleteAllLocks() {
        mLocks.clear();
        mFinishedTransactions.clear();
        notifyAll();
    }

    /**
     * Gets the monitor lock of a folder path. The caller locks it and must unlock it when done
     * (in a finally block). All callers get the same monitor lock for the same path until it is
     * deleted.
     *
     * @param folderPath the folder
     * @return the monitor lock of the folder
     */
    public MonitorLock acquireMonitorLock(FolderPath folderPath) {
        String path = folderPath.toStringFolderPath();
        synchronized (mMonitorLocks) {
            MonitorLock monitorLock = mMonitorLocks.get(path);
            if (monitorLock == null) {
                monitorLock = new MonitorLock();
                mMonitorLocks.put(path, monitorLock);
            }
            return monitorLock;
        }
    }

    /**
     * Forgets the monitor lock of a folder path, when the folder is gone.
     *
     * @param folderPath the folder
     */
    public void deleteMonitorLock(FolderPath folderPath) {
        synchronized (mMonitorLocks) {
            mMonitorLocks.remove(folderPath.toStringFolderPath());
        }
    }

    private List<FolderLock> getLocks(String path) {
        List<FolderLock> locks = mLocks.get(path);
        if (locks == null) {
            locks = new ArrayList<FolderLock>();
            mLocks.put(path, locks);
        }
        return locks;
    }

    private FolderLock findLock(TransactionKey transactionKey, String path, boolean exclusive) {
        List<FolderLock> locks = mLocks.get(path);
        if (locks != null) {
            for (FolderLock lock : locks) {
                if (lock.getTransactionKey().equals(transactionKey) && lock.isExclusive() == exclusive) {
                    return lock;
                }
            }
        }
        return null;
    }

    private boolean isOtherActive(FolderLock lock, TransactionKey transactionKey) {
        return !lock.getTransactionKey().equals(transactionKey)
            && !mFinishedTransactions.contains(lock.getTransactionKey());
    }

    /**
     * Waits until no other active transaction holds a conflicting lock on the folder.
     *
     * @param shared whether a shared lock is asked for (only exclusive locks conflict with it)
     */
    private void waitForOtherTransactions(TransactionKey transactionKey, String path, boolean shared) {
        long deadline = System.currentTimeMillis() + LOCK_WAIT_MILLIS;
        while (true) {
            FolderLock conflict = null;
            List<FolderLock> locks = mLocks.get(path);
            if (locks != null) {
                for (FolderLock lock : locks) {
                    if (isOtherActive(lock, transactionKey) && (lock.isExclusive() || !shared)) {
                        conflict = lock;
                        break;
                    }
                }
            }
            if (conflict == null) {
                return;
            }
            long wait = deadline - System.currentTimeMillis();
            if (wait <= 0) {
                throw new SfSystemException("Timed out waiting for the lock on folder " + path);
            }
            if (smLogger.isDebugEnabled()) {
                smLogger.debug("Waiting for the lock on folder " + path + " held by transaction "
                    + conflict.getTransactionKey().getGuid());
            }
            try {
                wait(wait);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new SfSystemException("Interrupted while waiting for the lock on folder " + path, e);
            }
        }
    }

    /**
     * A short in-process lock on a folder path.
     */
    public static class MonitorLock {

        /** The lock itself. */
        private final ReentrantLock mLock = new ReentrantLock();

        MonitorLock() {
        }

        /**
         * Waits for the lock and takes it.
         */
        public void lock() {
            mLock.lock();
        }

        /**
         * Releases the lock if the current thread holds it.
         */
        public void unlock() {
            if (mLock.isHeldByCurrentThread()) {
                mLock.unlock();
            }
        }
    }
}
