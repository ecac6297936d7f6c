package com.galroto.ctf.base.util;

import com.galroto.ctf.base.SfSystemException;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.transaction.TransactionSynchronizationRegistry;

/**
 * Looks up resources of the application server in JNDI.
 */
public final class JndiUtil {

    /** The standard JNDI name of the transaction synchronization registry. */
    private static final String TRANSACTION_SYNCHRONIZATION_REGISTRY = "java:comp/TransactionSynchronizationRegistry";

    private static final JndiUtil smInstance = new JndiUtil();

    private JndiUtil() {
    }

    /**
     * @return the instance
     */
    public static JndiUtil getJndiUtil() {
        return smInstance;
    }

    /**
     * @return the transaction synchronization registry of the server
     * @throws SfSystemException if it cannot be looked up
     */
    public TransactionSynchronizationRegistry lookupTransactionSynchronizationRegistry() {
        InitialContext context = null;
        try {
            context = new InitialContext();
            return (TransactionSynchronizationRegistry) context.lookup(TRANSACTION_SYNCHRONIZATION_REGISTRY);
        } catch (NamingException e) {
            throw new SfSystemException("Unable to look up " + TRANSACTION_SYNCHRONIZATION_REGISTRY, e);
        } finally {
            if (context != null) {
                try {
                    context.close();
                } catch (NamingException e) {
                    // the context could not be closed; nothing more to release
                }
            }
        }
    }
}
