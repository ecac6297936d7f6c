/*
 * Checks SessionInterceptor.bindSessionContext with two hand-written thread contexts: an
 * authentication context that holds one session key, and a transaction context that sets that key,
 * creates a transaction key only when none is held and counts how often it is cleared. The session
 * key comes from the trailing UserSessionKey varargs of the business method, and the tests read
 * the bound key from inside the call body and again afterwards. A call that starts the transaction
 * clears it once when done, whether the body returns or throws. A call made while a transaction is
 * already set, or without a key, leaves the context as it found it.
 */
package com.galroto.ctf.common.interceptor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.galroto.ctf.common.server.user.domain.User;
import com.jalvinex.sf.server.services.authentication.InvalidSessionKeyException;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.SessionKey;
import com.jalvinex.sf.server.types.TransactionKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;

/**
 * The session binding of {@link SessionInterceptor}: the trailing session key of a business
 * method reaches the authentication context for the call and is cleared after it.
 */
public class SessionInterceptorTest {

    /** A service method ending with the session key. */
    public static class Service {

        /**
         * The key is the last, varargs parameter, so in the invocation it is an array nested
         * inside the parameter array.
         */
        public String work(String item, UserSessionKey... sessionKey) {
            return item;
        }
    }

    /**
     * Shared by the transaction context and the assertions, so the tests can read the key the
     * interceptor bound.
     */
    private AuthenticationContext mAuthContext;
    private TransactionContext mTransactionContext;
    private SessionInterceptor mInterceptor;

    /**
     * Builds fresh contexts for each test so no session or transaction key carries over; the
     * transaction context is wired to the authentication context so that clearing one also clears
     * the session.
     */
    @Before
    public void setUp() {
        mAuthContext = new AuthenticationContext();
        mTransactionContext = new TransactionContext(mAuthContext);
        mInterceptor = new SessionInterceptor();
        // The interceptor is given only the transaction context, which sets the session on the
        // authentication context.
        mInterceptor.transactionContext = mTransactionContext;
    }

    @Test
    public void sessionKeyIsBoundDuringTheCallAndClearedAfterIt() throws Exception {
        UserSessionKey sessionKey = new UserSessionKey("uses1001");
        SessionKey[] seen = new SessionKey[1];
        TestInvocationContext invocation = invocation(new Object[] { "artf1", new UserSessionKey[] { sessionKey } },
                () -> {
                    // Read inside the body, so it shows the key bound while the call runs.
                    seen[0] = mAuthContext.getCurrentSessionKey();
                    return "done";
                });

        assertEquals("done", mInterceptor.bindSessionContext(invocation));
        assertSame(sessionKey, seen[0]);
        assertNull(mAuthContext.getCurrentSessionKey());
        // The transaction this call started is cleared exactly once after it returns, which also
        // removes the session key.
        assertEquals(1, mTransactionContext.mCleared);
    }

    @Test
    public void sessionIsClearedWhenTheCallFails() throws Exception {
        TestInvocationContext invocation = invocation(
                new Object[] { "artf1", new UserSessionKey[] { new UserSessionKey("uses1001") } }, () -> {
                    throw new IllegalArgumentException("failed");
                });
        try {
            // The IllegalArgumentException from the body passes through, and by the time it is
            // caught the key is gone and the context was cleared once.
            mInterceptor.bindSessionContext(invocation);
            fail("The failure of the call was not passed on");
        } catch (IllegalArgumentException e) {
            assertNull(mAuthContext.getCurrentSessionKey());
            assertEquals(1, mTransactionContext.mCleared);
        }
    }

    @Test
    public void callWithoutSessionKeyLeavesTheContextAlone() throws Exception {
        UserSessionKey outerKey = new UserSessionKey("uses2002");
        // Stands for an enclosing call that has already bound its key and created a transaction
        // key.
        mTransactionContext.checkAndSetTransactionContext(outerKey);
        SessionKey[] seen = new SessionKey[1];
        // An empty key array: the call carries no session of its own.
        TestInvocationContext invocation = invocation(new Object[] { "artf1", new UserSessionKey[0] }, () -> {
            seen[0] = mAuthContext.getCurrentSessionKey();
            return "done";
        });

        mInterceptor.bindSessionContext(invocation);
        assertSame(outerKey, seen[0]);
        assertSame(outerKey, mAuthContext.getCurrentSessionKey());
        // No clear happens, so the enclosing call keeps its session and transaction after this one
        // returns.
        assertEquals(0, mTransactionContext.mCleared);
    }

    @Test
    public void contextOfAnEnclosingCallIsNotCleared() throws Exception {
        UserSessionKey sessionKey = new UserSessionKey("uses1001");
        // The same key is already bound with a transaction, as an enclosing call would have left
        // it.
        mTransactionContext.checkAndSetTransactionContext(sessionKey);
        TestInvocationContext invocation = invocation(new Object[] { "artf1", new UserSessionKey[] { sessionKey } },
                () -> "done");

        mInterceptor.bindSessionContext(invocation);
        assertSame(sessionKey, mAuthContext.getCurrentSessionKey());
        // With a transaction key present, the stub's checkAndSetTransactionContext returns false
        // and nothing is cleared, so the enclosing call keeps its context.
        assertEquals(0, mTransactionContext.mCleared);
    }

    private static TestInvocationContext invocation(Object[] parameters, java.util.concurrent.Callable<Object> body)
            throws Exception {
        // The parameter types must match work exactly, with the varargs given as UserSessionKey[].
        Method method = Service.class.getMethod("work", String.class, UserSessionKey[].class);
        return new TestInvocationContext(new Service(), method, parameters, body);
    }

    /** An authentication context that keeps the session key of the call. */
    private static class AuthenticationContext implements ThreadAuthenticationContext {

        /**
         * Null means no session, which is what isActiveSession reports.
         */
        private SessionKey mSessionKey;

        @Override
        public SessionKey getCurrentSessionKey() {
            return mSessionKey;
        }

        @Override
        public void setSessionContext(SessionKey sessionKey) throws InvalidSessionKeyException {
            mSessionKey = sessionKey;
        }

        @Override
        public void clearSessionContext() {
            mSessionKey = null;
        }

        @Override
        public boolean isActiveSession() {
            return mSessionKey != null;
        }

        /**
         * The user members are never reached in these tests and throw if called.
         */
        @Override
        public User getCreatedByUserPOJO() {
            throw new UnsupportedOperationException();
        }

        @Override
        public UserDO getCreatedByUser() {
            throw new UnsupportedOperationException();
        }

        @Override
        public void setCreatedByUserPOJO(User user) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void clearCreatedByUser() {
            throw new UnsupportedOperationException();
        }

        @Override
        public User getCurrentUserPOJO(UserSessionKey... sessionKey) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void setCurrentUserPOJO(User user) {
            throw new UnsupportedOperationException();
        }

        @Override
        public UserDO getCurrentUser() {
            throw new UnsupportedOperationException();
        }

        @Override
        public UserDO getCurrentUser(boolean populateLastLogin) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void setCurrentUserInThreadlocal(UserDO user) {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * A transaction context that, like the server's, binds the session through the
     * authentication context and creates a transaction key only when none is set.
     */
    private static class TransactionContext implements ThreadTransactionContext {

        private final AuthenticationContext mAuthContext;
        private TransactionKey mTransactionKey;
        /**
         * Counts clearTransactionContext calls, so tests can tell whether the interceptor ended
         * the transaction.
         */
        private int mCleared;

        TransactionContext(AuthenticationContext authContext) {
            mAuthContext = authContext;
        }

        @Override
        public boolean checkAndSetTransactionContext(SessionKey sessionKey) throws InvalidSessionKeyException {
            // Binds the session before the transaction check, so the key is set even when a
            // transaction already exists and false comes back.
            mAuthContext.setSessionContext(sessionKey);
            return checkAndSetTransactionContext();
        }

        @Override
        public boolean checkAndSetTransactionContext() {
            // A key already held means a transaction was started earlier; false tells the caller
            // this call did not start one.
            if (mTransactionKey != null) {
                return false;
            }
            // Only whether a key is present matters to the tests, not its value.
            mTransactionKey = new TransactionKey("tran1001");
            return true;
        }

        @Override
        public void clearTransactionContext() {
            mCleared++;
            mTransactionKey = null;
            // Clearing the transaction also clears the session key, which the null checks in the
            // tests rely on.
            mAuthContext.clearSessionContext();
        }

        @Override
        public TransactionKey getTransactionKey() {
            return mTransactionKey;
        }

        /**
         * Members the interceptor is not expected to call throw UnsupportedOperationException.
         */
        @Override
        public TransactionKey createTransactionKey() {
            throw new UnsupportedOperationException();
        }

        @Override
        public void clearTransactionKey() {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean hasTransactionKey() {
            return mTransactionKey != null;
        }

        @Override
        public void clearLocks() {
            throw new UnsupportedOperationException();
        }

        @Override
        public void clearFinishedTransactionLocks() {
            throw new UnsupportedOperationException();
        }

        @Override
        public void clearLocks(TransactionKey transactionKey) {
            throw new UnsupportedOperationException();
        }
    }
}
