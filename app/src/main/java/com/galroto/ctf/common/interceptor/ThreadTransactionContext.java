package com.galroto.ctf.common.interceptor;

import com.jalvinex.sf.server.services.authentication.InvalidSessionKeyException;
import com.jalvinex.sf.server.types.SessionKey;
import com.jalvinex.sf.server.types.TransactionKey;

/**
 * The transaction context of the current call: the transaction key and the locks held under it.
 */
public interface ThreadTransactionContext {

    /**
     * @return the key of the current transaction
     */
    TransactionKey getTransactionKey();

    /**
     * @return a new transaction key, made the current one
     */
    TransactionKey createTransactionKey();

    /**
     * Drops the current transaction key.
     */
    void clearTransactionKey();

    /**
     * @return true if a transaction key is set
     */
    boolean hasTransactionKey();

    /**
     * Sets the session context of the given key, and a transaction key when none is set.
     *
     * @param sessionKey the session key
     * @return true if a new transaction key was created, so the caller owns the context
     * @throws InvalidSessionKeyException if the key does not name a valid session
     */
    boolean checkAndSetTransactionContext(SessionKey sessionKey) throws InvalidSessionKeyException;

    /**
     * Sets a transaction key when none is set.
     *
     * @return true if a new transaction key was created, so the caller owns the context
     */
    boolean checkAndSetTransactionContext();

    /**
     * Releases the locks of the current transaction.
     */
    void clearLocks();

    /**
     * Removes the locks of finished transactions.
     */
    void clearFinishedTransactionLocks();

    /**
     * Releases the locks of the given transaction.
     *
     * @param transactionKey the transaction
     */
    void clearLocks(TransactionKey transactionKey);

    /**
     * Releases the locks, drops the transaction key and clears the session context.
     */
    void clearTransactionContext();
}
