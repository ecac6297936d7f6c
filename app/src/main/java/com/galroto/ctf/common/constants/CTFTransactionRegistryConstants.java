package com.galroto.ctf.common.constants;

/**
 * The keys, by name, under which the current user, session and transaction are kept in the
 * transaction synchronization registry for the length of a transaction.
 */
public enum CTFTransactionRegistryConstants {
    /** The session key (GUID) the transaction runs for. */
    CTF_USER_SESSION_KEY,
    /** The id of the current user. */
    CTF_CURRENT_USER_KEY,
    /** The current user object. */
    CTF_CURRENT_USER_POJO_SATURN,
    /** The key of the current transaction. */
    CTF_TRANSACTION_KEY,
    /** Boolean: whether monitoring notifications are left out in this transaction. */
    CTF_BYPASS_MONITORING
}
