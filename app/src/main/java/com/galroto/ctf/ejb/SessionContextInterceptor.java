package com.galroto.ctf.ejb;

import com.galroto.ctf.common.interceptor.ThreadTransactionContext;
import com.jalvinex.sf.server.types.SessionKey;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.UserTokenKey;

import javax.inject.Inject;
import javax.interceptor.AroundInvoke;
import javax.interceptor.InvocationContext;

/**
 * Binds the session of a business method call to the call's context, for the services whose
 * methods end with the session key as a string ("String... userSessionKey"). The string is the
 * guid of a user session key or of a user token key. A context created here is cleared again
 * when the method returns or throws; calls without a key run in the thread's current context.
 */
public class SessionContextInterceptor {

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
        SessionKey sessionKey = getSessionKey(invocation.getParameters());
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
     * @return the session key of the trailing varargs (String guids or user session keys): of the
     *         last guid given (ProcessLoginServlet passes the user name before the system key), of
     *         the first user session key; null if none was passed
     */
    static SessionKey getSessionKey(Object[] parameters) {
        if (parameters == null || parameters.length == 0) {
            return null;
        }
        Object last = parameters[parameters.length - 1];
        if (last instanceof String[]) {
            String[] keys = (String[]) last;
            for (int i = keys.length - 1; i >= 0; i--) {
                String key = keys[i];
                if (key != null && key.length() > 0) {
                    return UserTokenKey.isUserTokenKey(key) ? UserTokenKey.getUserTokenKey(key) : new UserSessionKey(key);
                }
            }
        } else if (last instanceof UserSessionKey[]) {
            for (UserSessionKey key : (UserSessionKey[]) last) {
                if (key != null) {
                    return key;
                }
            }
        }
        return null;
    }
}
