/*
 * Tracks one transaction key per thread, storing its guid in the JTA
 * TransactionSynchronizationRegistry while a transaction is active and the key object itself in a
 * static ThreadLocal. Each lookup reads the registry first and falls back to the ThreadLocal when
 * the registry has no entry or throws IllegalStateException because no transaction is active.
 * checkAndSetTransactionContext creates a key only when neither store holds one, and returns true
 * exactly in that case. That caller should later call clearTransactionContext.
 * clearTransactionContext ends the key's locks in the folder, item and user lock managers, resets
 * the ThreadLocal and clears the session context, in that order.
 */
package com.galroto.ctf.core.service;

import com.galroto.ctf.common.constants.CTFTransactionRegistryConstants;
import com.galroto.ctf.common.interceptor.ThreadAuthenticationContext;
import com.galroto.ctf.common.interceptor.ThreadTransactionContext;
import com.jalvinex.sf.server.apps.sfmain.core.FolderLockManager;
import com.jalvinex.sf.server.apps.sfmain.core.ItemLockManager;
import com.jalvinex.sf.server.apps.sfmain.core.UserLockManager;
import com.jalvinex.sf.server.services.authentication.InvalidSessionKeyException;
import com.jalvinex.sf.server.services.core.NoActiveTransactionException;
import com.jalvinex.sf.server.types.SessionKey;
import com.jalvinex.sf.server.types.TransactionKey;

import javax.annotation.Resource;
import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.transaction.TransactionSynchronizationRegistry;

@Dependent
public class ThreadTransactionContextImpl implements ThreadTransactionContext {

    @Resource
    TransactionSynchronizationRegistry synchronizationRegistry;

    @Inject
    ThreadAuthenticationContext authContext;

    /**
     * Static, so every instance of this dependent bean on a thread shares the same slot; it holds
     * a TransactionKey or null.
     */
    private static ThreadLocal smTransactionKey = new ThreadLocal();

    @Override
    public TransactionKey getTransactionKey() {
        TransactionKey transactionKey = null;
        try {
            // The registry stores only the guid string, so a TransactionKey is rebuilt from it on
            // each call.
            String transactionId = (String) synchronizationRegistry.getResource(CTFTransactionRegistryConstants.CTF_TRANSACTION_KEY.name());
            if (transactionId != null) {
                transactionKey = new TransactionKey(transactionId);
                return transactionKey;
            }
            return getTransactionKeyFromThreadLocal();
        } catch (IllegalStateException e) {
            return getTransactionKeyFromThreadLocal();
        }
    }

    @Override
    public TransactionKey createTransactionKey() {
        TransactionKey transactionKey = new TransactionKey();
        try {
            synchronizationRegistry.putResource(CTFTransactionRegistryConstants.CTF_TRANSACTION_KEY.name(), transactionKey.getGuid());
        } catch (IllegalStateException e) {
            // put CTF transaction in the registry only when TX synchronizations are possible
        }
        // Set whether or not the registry accepted the guid, so the key stays visible outside a
        // JTA transaction.
        smTransactionKey.set(transactionKey);
        return transactionKey;
    }

    @Override
    public void clearTransactionKey() {
        // Finished-transaction locks are purged before the ThreadLocal is reset; the registry
        // entry is left in place.
        clearFinishedTransactionLocks();
        smTransactionKey.set(null);
    }

    private boolean hasTransactionKeyInThreadLocal() {
        return smTransactionKey.get() != null;
    }

    private TransactionKey getTransactionKeyFromThreadLocal() {
        TransactionKey transactionKey = (TransactionKey) smTransactionKey.get();
        // Reached only when the registry has no guid and the ThreadLocal is empty, so callers
        // needing a key get NoActiveTransactionException.
        if (transactionKey == null) {
            throw new NoActiveTransactionException();
        }
        return transactionKey;
    }

    @Override
    public boolean hasTransactionKey() {
        try {
            String transactionId = (String) synchronizationRegistry.getResource(CTFTransactionRegistryConstants.CTF_TRANSACTION_KEY.name());
            if (transactionId != null) {
                return true;
            }
            return hasTransactionKeyInThreadLocal();
        } catch (IllegalStateException e) {
            return hasTransactionKeyInThreadLocal();
        }
    }

    private boolean checkThreadLocalAndSetTransaction() {
        // Returns true only when this call created the key, which tells the caller it owns the
        // context.
        boolean needNewTransaction = smTransactionKey.get() == null;
        if (needNewTransaction) {
            this.createTransactionKey();
        }
        return needNewTransaction;
    }

    @Override
    public boolean checkAndSetTransactionContext(SessionKey sessionKey) throws InvalidSessionKeyException {
        // The session context is set before any key is created, so an InvalidSessionKeyException
        // leaves the thread without a new key.
        authContext.setSessionContext(sessionKey);
        return checkAndSetTransaction();
    }

    @Override
    public boolean checkAndSetTransactionContext() {
        return checkAndSetTransaction();
    }

    private boolean checkAndSetTransaction() {
        try {
            String transactionId = (String) synchronizationRegistry.getResource(CTFTransactionRegistryConstants.CTF_TRANSACTION_KEY.name());
            if (transactionId != null) {
                // A guid in the registry means the enclosing transaction already owns a key, so
                // false tells the caller not to clear it.
                return false;
            }
            return checkThreadLocalAndSetTransaction();
        } catch (IllegalStateException e) {
            return checkThreadLocalAndSetTransaction();
        }
    }

    /**
     * Clear the locks for the current transaction.
     */
    @Override
    public void clearLocks() {
        // When neither the registry nor the thread-local holds a key, no lock was taken, so there
        // is nothing to clear: a caller's finally block then leaves the caller's own failure to show.
        if (!hasTransactionKey()) {
            return;
        }
        // hasTransactionKey checked the same two stores, so this lookup does not throw
        // NoActiveTransactionException.
        TransactionKey transactionKey = getTransactionKey();
        clearLocks(transactionKey);
    }

    @Override
    public void clearFinishedTransactionLocks() {
        FolderLockManager folderLockMgr = FolderLockManager.getInstance();
        folderLockMgr.removeFinishedTransactionLocks();

        ItemLockManager itemLockMgr = ItemLockManager.getInstance();
        itemLockMgr.removeFinishedTransactionLocks();

        UserLockManager userLockMgr = UserLockManager.getInstance();
        userLockMgr.removeFinishedTransactionLocks();
    }

    @Override
    public void clearLocks(TransactionKey transactionKey) {
        FolderLockManager folderLockMgr = FolderLockManager.getInstance();
        // Each of the three managers is told with the same key, in the order folder, item, user.
        folderLockMgr.notifyTransactionEnd(transactionKey);

        ItemLockManager itemLockMgr = ItemLockManager.getInstance();
        itemLockMgr.notifyTransactionEnd(transactionKey);

        UserLockManager userLockMgr = UserLockManager.getInstance();
        userLockMgr.notifyTransactionEnd(transactionKey);

    }

    @Override
    public void clearTransactionContext() {
        // Locks are released first because clearLocks reads the key that clearTransactionKey then
        // removes from the ThreadLocal.
        clearLocks();
        clearTransactionKey();
        authContext.clearSessionContext();
    }
}
