package com.jalvinex.sf.server.common.util;

import com.galroto.ctf.base.SfSystemException;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.authentication.InvalidSessionKeyException;
import com.jalvinex.sf.server.types.SessionKey;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Runs work in the context of a given user session from code that is called outside a service
 * call. setContextInNewTransaction sets the session and, when the thread has none, a new
 * transaction context; clearNewTransaction ends what the matching set call started. The two
 * calls may be made on different instances of this class.
 */
public class TransactionUtil {

    /**
     * Per thread, for each open set call: whether it created the transaction context.
     */
    private static final ThreadLocal<Deque<Boolean>> smCreatedContexts = new ThreadLocal<Deque<Boolean>>() {
        @Override
        protected Deque<Boolean> initialValue() {
            return new ArrayDeque<Boolean>();
        }
    };

    /**
     * Sets the context of the given session for the work that follows.
     *
     * @param sessionKey the session the work runs in
     * @throws SfSystemException if the key is not a valid session
     */
    public void setContextInNewTransaction(SessionKey sessionKey) {
        try {
            boolean isNewTransactionContext = ServiceUtil.getCoreService().checkAndSetTransactionContext(sessionKey);
            smCreatedContexts.get().push(Boolean.valueOf(isNewTransactionContext));
        } catch (InvalidSessionKeyException e) {
            throw new SfSystemException(e);
        }
    }

    /**
     * Ends the context of the last setContextInNewTransaction call on this thread: a transaction
     * context it created is cleared, one it joined is left to its owner.
     */
    public void clearNewTransaction() {
        Deque<Boolean> createdContexts = smCreatedContexts.get();
        Boolean isNewTransactionContext = createdContexts.poll();
        if (createdContexts.isEmpty()) {
            smCreatedContexts.remove();
        }
        if (Boolean.TRUE.equals(isNewTransactionContext)) {
            ServiceUtil.getCoreService().clearTransactionContext();
        }
    }
}
