/*
 * Reads and writes per-transaction values kept in the container's
 * TransactionSynchronizationRegistry, keyed by the names of CTFTransactionRegistryConstants
 * entries: the user session key, the current user key, the monitoring bypass flag and the
 * transaction key. The registry throws IllegalStateException when no transaction is active. Some
 * getters swallow that and return null or the anonymous key, while others turn it into
 * NoActiveSessionException. Only the bypass flag is written here; the other keys are read as
 * whatever the registry holds for the current transaction.
 */
package com.galroto.ctf.ejb;

import com.galroto.ctf.common.constants.CTFTransactionRegistryConstants;
import com.jalvinex.sf.common.user.UserConstants;
import com.jalvinex.sf.server.services.authentication.NoActiveSessionException;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.UserTokenKey;

import javax.annotation.Resource;
import javax.enterprise.context.Dependent;
import javax.transaction.TransactionSynchronizationRegistry;

@Dependent
public class TransactionServiceImpl implements TransactionService {

    @Resource
    private TransactionSynchronizationRegistry transactionSynchronizationRegistry;

    @Override
    public UserSessionKey getUserSessionKeyAnonymousIfNull() {
        UserSessionKey userSessionKey = null;

        try {
            // The session key is stored as a plain String; null means nothing was put under this
            // key in the current transaction, which falls back to the anonymous key.
            String userSessionKeyString = (String) transactionSynchronizationRegistry.getResource(CTFTransactionRegistryConstants.CTF_USER_SESSION_KEY.name());
            if (userSessionKeyString == null) {
                userSessionKey = UserConstants.ANONYMOUS_USERSESSION_KEY;
            }
            else {
                // A string recognised as a token key is parsed into a UserTokenKey, which is
                // assignable to UserSessionKey, rather than being wrapped as an ordinary session
                // key.
                if (UserTokenKey.isUserTokenKey(userSessionKeyString)) {
                    userSessionKey = UserTokenKey.getUserTokenKey(userSessionKeyString);
                }
                else {
                    userSessionKey = new UserSessionKey(userSessionKeyString);
                }
            }

        } catch (IllegalStateException e) {
            // With no active transaction the method also falls back to the anonymous key, so both
            // the missing-key case and the no-transaction case give the same result.
            userSessionKey = UserConstants.ANONYMOUS_USERSESSION_KEY;
        }

        return userSessionKey;
    }

    public String getUserSessionKey() {
        String userSessionKey = null;
        try {
            // Unlike getUserSessionKeyAnonymousIfNull, this returns the raw string, and null both
            // when nothing was stored and when no transaction is active.
            userSessionKey = (String) transactionSynchronizationRegistry.getResource(CTFTransactionRegistryConstants.CTF_USER_SESSION_KEY.name());
        } catch (IllegalStateException e) {
        }

        return userSessionKey;

    }

    @Override
    public String getCurrentUserKey() {
        String currentUserKey = null;
        try {
            // The IllegalStateException is swallowed, so a missing transaction and a missing key
            // both yield null.
            currentUserKey = (String) transactionSynchronizationRegistry.getResource(CTFTransactionRegistryConstants.CTF_CURRENT_USER_KEY.name());
        } catch (IllegalStateException e) {
        }
        return currentUserKey;
    }

    /**
     * Get the Current User
     *
     * @throws NoActiveSessionException if no transaction is active
     */
    @Override
    public String getCurrentUserKeyExceptionIfNull() {
        String currentUserKey = null;
        try {
            // A transaction with no stored user key still returns null here; only the absence of
            // an active transaction raises NoActiveSessionException.
            currentUserKey = (String) transactionSynchronizationRegistry.getResource(CTFTransactionRegistryConstants.CTF_CURRENT_USER_KEY.name());
            return currentUserKey;
        } catch (IllegalStateException e) {
            throw new NoActiveSessionException();
        }
    }

    /**
     * Check whether the monitoring update will be by-passed.
     *
     * @return true if monitoring update will be by-passed, false other wise
     */
    public boolean isBypassingMonitoring() {
        boolean byPassingMonitoring = false;

        try {
            // Checking for null first means an unset flag reads as false instead of failing when
            // the null is unboxed at the cast below.
            if (transactionSynchronizationRegistry.getResource(CTFTransactionRegistryConstants.CTF_BYPASS_MONITORING.name()) == null) {
                return byPassingMonitoring;
            }
            byPassingMonitoring = (Boolean) transactionSynchronizationRegistry.getResource(CTFTransactionRegistryConstants.CTF_BYPASS_MONITORING.name());


        } catch (IllegalStateException e) {
            throw new NoActiveSessionException();
        }

        return byPassingMonitoring;
    }

    /**
     * Set the monitoring update to be by-passed
     *
     * @param byPassingMonitoring whether the monitoring update is by-passed
     * @throws NoActiveSessionException if no transaction is active
     */
    @Override
    public void setBypassingMonitoring(boolean byPassingMonitoring) {
        try {
            // The boolean is autoboxed into the registry and lasts only as long as the current
            // transaction's resources.
            transactionSynchronizationRegistry.putResource(CTFTransactionRegistryConstants.CTF_BYPASS_MONITORING.name(), byPassingMonitoring);

        } catch (IllegalStateException e) {
            throw new NoActiveSessionException();
        }
    }

    public String getCtfTransactionKey(){
        String currentTransactionKey =  null;

        try {
            // Returns null when no transaction key was stored or when no transaction is active.
            currentTransactionKey = (String) transactionSynchronizationRegistry.getResource(CTFTransactionRegistryConstants.CTF_TRANSACTION_KEY.name());
        } catch (IllegalStateException e) {
        }

        return currentTransactionKey;

    }


}
