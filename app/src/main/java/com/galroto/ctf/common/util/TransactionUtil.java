package com.galroto.ctf.common.util;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.server.user.domain.User;
import com.galroto.ctf.core.service.CoreService;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.types.UserSessionKey;

/**
 * Transaction contexts for work that runs outside a user's call: jobs, event listeners, service
 * start-up. A context is created for a given user (the system user, the anonymous user, or a
 * named one) unless the thread already has one; the create methods tell whether they created it,
 * and only the creator should clear it.
 */
public final class TransactionUtil {

    /** Username of the built-in system user. */
    public static final String SYSTEM_USERNAME = "system";

    /** Username of the built-in anonymous user. */
    public static final String ANONYMOUS_USERNAME = "nobody";

    private TransactionUtil() {
    }

    /**
     * Creates a transaction context of the system user, unless one exists already.
     *
     * @return true if a new context was created, which the caller must clear
     */
    public static boolean createSystemUserTransaction() {
        return createUserTransaction(SYSTEM_USERNAME);
    }

    /**
     * Creates a transaction context of the anonymous user, unless one exists already.
     *
     * @return true if a new context was created, which the caller must clear
     */
    public static boolean createAnonymousUserTransaction() {
        return createUserTransaction(ANONYMOUS_USERNAME);
    }

    /**
     * Creates a transaction context of the named user, unless one exists already. An existing
     * context is joined as it is.
     *
     * @param username the user the work runs as
     * @return true if a new context was created, which the caller must clear
     * @throws SfSystemException if there is no user of that name
     */
    public static boolean createUserTransaction(String username) {
        CoreService coreService = ServiceUtil.getCoreService();
        boolean isNewTransactionContext = coreService.checkAndSetTransactionContext();
        if (isNewTransactionContext) {
            try {
                User user = ServiceUtil.getUserService().getUserPOJOUsingCache(username, new UserSessionKey[0]);
                ServiceUtil.getAuthenticationService().setCurrentUserPOJO(user);
            } catch (InvalidUsernameException e) {
                coreService.clearTransactionContext();
                throw new SfSystemException(e);
            } catch (RuntimeException e) {
                coreService.clearTransactionContext();
                throw e;
            }
        }
        return isNewTransactionContext;
    }

    /**
     * Clears the current transaction context: its locks, its transaction key and the session and
     * user state.
     */
    public static void clearTransactionContext() {
        CoreService coreService = ServiceUtil.getCoreService();
        if (coreService.hasTransactionKey()) {
            coreService.clearTransactionContext();
        } else {
            ServiceUtil.getAuthenticationService().clearSessionContext();
        }
    }
}
