package com.galroto.ctf.ejb;

import com.jalvinex.sf.server.types.UserSessionKey;

/**
 * Business interface of the TransactionServiceImpl bean.
 */
public interface TransactionService {

    /**
     * Never returns null: both a missing key and no active transaction give the anonymous session
     * key.
     */
    UserSessionKey getUserSessionKeyAnonymousIfNull();

    /**
     * Returns null both when no key is stored and when no transaction is active.
     */
    String getUserSessionKey();

    String getCurrentUserKey();

    /**
     * Get the Current User
     *
     * @throws NoActiveSessionException if no transaction is active
     */
    String getCurrentUserKeyExceptionIfNull();

    /**
     * Check whether the monitoring update will be by-passed.
     *
     * @return true if monitoring update will be by-passed, false other wise
     */
    boolean isBypassingMonitoring();

    /**
     * Set the monitoring update to be by-passed
     *
     * @param byPassingMonitoring whether the monitoring update is by-passed
     * @throws NoActiveSessionException if no transaction is active
     */
    void setBypassingMonitoring(boolean byPassingMonitoring);

    /**
     * Null when the key is unset or no transaction is active.
     */
    String getCtfTransactionKey();
}
