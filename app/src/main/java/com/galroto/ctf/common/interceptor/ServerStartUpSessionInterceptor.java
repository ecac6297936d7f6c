package com.galroto.ctf.common.interceptor;

import com.galroto.ctf.common.util.TransactionUtil;

import javax.interceptor.AroundInvoke;
import javax.interceptor.InvocationContext;

/**
 * Runs a service start-up method as the system user: no user session exists while the server
 * starts, so the start-up work gets a transaction context of the system user, cleared again
 * afterwards if this call created it.
 */
public class ServerStartUpSessionInterceptor {

    /**
     * @param invocation the start-up method call
     * @return the result of the method
     * @throws Exception the exception of the method
     */
    @AroundInvoke
    public Object runAsSystemUser(InvocationContext invocation) throws Exception {
        boolean isNewTransactionContext = TransactionUtil.createSystemUserTransaction();
        try {
            return invocation.proceed();
        } finally {
            if (isNewTransactionContext) {
                TransactionUtil.clearTransactionContext();
            }
        }
    }
}
