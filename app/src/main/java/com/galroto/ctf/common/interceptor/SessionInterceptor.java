package com.galroto.ctf.common.interceptor;

import com.jalvinex.sf.server.types.UserSessionKey;

import javax.inject.Inject;
import javax.interceptor.AroundInvoke;
import javax.interceptor.InvocationContext;

/**
 * Binds the session of a business method call to the call's context. Service methods end with a
 * "UserSessionKey... sessionKey" argument; when the caller passes a key there, the session and a
 * transaction context are set before the method runs. A context created here is cleared again
 * when the method returns or throws. Calls without a key run in whatever context the thread
 * already has.
 */
public class SessionInterceptor {

    @Inject
    ThreadTransactionContext transactionContext;

    /**
     * Sets the session context of the trailing session key, runs the method, and clears the
     * context if this call created it.
     *
     * @param invocation the business method call
     * @return the result of the method
     * @throws Exception the exception of the method, or InvalidSessionKeyException if the key is
     *         not a valid session
     */
    @AroundInvoke
    public Object bindSessionContext(InvocationContext invocation) throws Exception {
        UserSessionKey sessionKey = getSessionKey(invocation.getParameters());
        if (sessionKey == null) {
            return invocation.proceed();
        }
        boolean isNewTransactionContext = transactionContext.checkAndSetTransactionContext(sessionKey);
        try {
            return invocation.proceed();
        } finally {
            if (isNewTransactionContext) {
                transactionContext.clearTransactionContext();
            }
        }
    }

    /**
     * @param parameters the arguments of the call
     * @return the first key of the trailing UserSessionKey varargs, or null if none was passed
     */
    static UserSessionKey getSessionKey(Object[] parameters) {
        if (parameters == null || parameters.length == 0) {
            return null;
        }
        Object last = parameters[parameters.length - 1];
        if (last instanceof UserSessionKey[]) {
            for (UserSessionKey sessionKey : (UserSessionKey[]) last) {
                if (sessionKey != null) {
                    return sessionKey;
                }
            }
        }
        return null;
    }
}
