package com.jalvinex.sf.server.apps.sfmain.core;

import com.jalvinex.sf.common.core.LockInfo;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ItemKey;
import com.jalvinex.sf.server.types.TransactionKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the locks that transactions hold on items (artifacts and other items), so that two
 * transactions do not change related items at the same time.
 * <p>
 * A lock belongs to the current transaction. Asking again for an item the transaction already
 * holds returns the same lock; asking for an item that another active transaction holds fails at
 * once with an {@link ItemLockException} telling who holds it. The locks of a transaction count
 * until the end of the transaction is notified, unless the transaction was set to be ignored (a
 * manual lock), in which case they stay until they are removed by force. Locks of ended
 * transactions are dropped from the books by {@link #removeFinishedTransactionLocks()}.
 */
public class ItemLockManager {

    private static final ItemLockManager smInstance = new ItemLockManager();

    /** Locks by item id, in the order they were taken. Guarded by this. */
    private final Map<String, ItemLock> mLocks = new LinkedHashMap<String, ItemLock>();

    /** Transactions whose end was notified and whose locks are not removed yet. Guarded by this. */
    private final Set<TransactionKey> mFinishedTransactions = new HashSet<TransactionKey>();

    /** Transactions whose end does not release their locks. Guarded by this. */
    private final Set<TransactionKey> mIgnoredTransactions = new HashSet<TransactionKey>();

    private ItemLockManager() {
    }

    /**
     * @return the one item lock manager
     */
    public static ItemLockManager getInstance() {
        return smInstance;
    }

    /**
     * Locks an item for the current transaction.
     *
     * @param itemKey the item
     * @param action what the transaction does with the item
     * @return the lock
     * @throws ItemLockException if another active transaction holds the item
     */
    public ItemLock createLock(ItemKey itemKey, String action) {
        TransactionKey transactionKey = ServiceUtil.getCoreService().getTransactionKey();
        String username = getCurrentUsername();
        synchronized (this) {
            return lock(itemKey, transactionKey, username, action);
        }
    }

    /**
     * Locks items for the current transaction, all or none.
     *
     * @param itemKeys the items (ItemKey objects)
     * @param action what the transaction does with the items
     * @throws ItemLockException if another active transaction holds one of the items; none of the
     *             items is then newly locked
     */
    public void createLocks(Collection<? extends ItemKey> itemKeys, String action) {
        TransactionKey transactionKey = ServiceUtil.getCoreService().getTransactionKey();
        String username = getCurrentUsername();
        synchronized (this) {
            List<ItemKey> created = new ArrayList<ItemKey>();
            try {
                for (ItemKey itemKey : itemKeys) {
                    boolean held = isHeldBy(itemKey, transactionKey);
                    lock(itemKey, transactionKey, username, action);
                    if (!held) {
                        created.add(itemKey);
                    }
                }
            } catch (ItemLockException e) {
                for (ItemKey itemKey : created) {
                    mLocks.remove(itemKey.getGuid());
                }
                throw e;
            }
        }
    }

    /**
     * Keeps the locks of a transaction past its end, until they are removed by force.
     *
     * @param transactionKey the transaction
     */
    public synchronized void addToIgnore(TransactionKey transactionKey) {
        mIgnoredTransactions.add(transactionKey);
        mFinishedTransactions.remove(transactionKey);
    }

    /**
     * Removes the lock on an item, whoever holds it.
     *
     * @param itemKey the item
     */
    public synchronized void forceRemoveLock(ItemKey itemKey) {
        mLocks.remove(itemKey.getGuid());
    }

    /**
     * Removes all item locks.
     */
    public synchronized void forceRemoveAllLocks() {
        mLocks.clear();
        mFinishedTransactions.clear();
        mIgnoredTransactions.clear();
    }

    /**
     * @param itemKey the item
     * @return who holds the lock on the item, or null if no active transaction holds it
     */
    public synchronized LockInfo getLockInfo(ItemKey itemKey) {
        ItemLock lock = mLocks.get(itemKey.getGuid());
        if (lock == null || mFinishedTransactions.contains(lock.getTransactionKey())) {
            return null;
        }
        return lock.getLockInfo();
    }

    /**
     * @return the item locks held by active transactions, as ItemLock objects in the order they
     *         were taken
     */
    public synchronized List retrieveAllLocks() {
        List<ItemLock> locks = new ArrayList<ItemLock>();
        for (ItemLock lock : mLocks.values()) {
            if (!mFinishedTransactions.contains(lock.getTransactionKey())) {
                locks.add(lock);
            }
        }
        return locks;
    }

    /**
     * Marks the end of a transaction: its locks no longer count, unless it is ignored.
     *
     * @param transactionKey the transaction
     */
    public synchronized void notifyTransactionEnd(TransactionKey transactionKey) {
        if (transactionKey != null && !mIgnoredTransactions.contains(transactionKey)) {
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
        for (Iterator<ItemLock> i = mLocks.values().iterator(); i.hasNext();) {
            if (mFinishedTransactions.contains(i.next().getTransactionKey())) {
                i.remove();
            }
        }
        mFinishedTransactions.clear();
    }

    private boolean isHeldBy(ItemKey itemKey, TransactionKey transactionKey) {
        ItemLock lock = mLocks.get(itemKey.getGuid());
        return lock != null && lock.getTransactionKey().equals(transactionKey);
    }

    private ItemLock lock(ItemKey itemKey, TransactionKey transactionKey, String username, String action) {
        ItemLock lock = mLocks.get(itemKey.getGuid());
        if (lock != null && !mFinishedTransactions.contains(lock.getTransactionKey())) {
            if (lock.getTransactionKey().equals(transactionKey)) {
                return lock;
            }
            throw new ItemLockException(itemKey.getGuid(), lock.getLockInfo());
        }
        lock = new ItemLock(transactionKey, new LockInfo(action, username, new Date()));
        mLocks.put(itemKey.getGuid(), lock);
        return lock;
    }

    private static String getCurrentUsername() {
        UserDO user = ServiceUtil.getAuthenticationService().getCurrentUser();
        return (user != null) ? user.getUsername() : null;
    }
}
