package com.galroto.ctf.common.interceptor;

import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.server.user.domain.User;
import com.jalvinex.sf.server.services.authentication.InvalidSessionKeyException;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.SessionKey;
import com.jalvinex.sf.server.types.UserSessionKey;

/**
 * The session and user context of the current call. The values are kept per transaction where one
 * is active, and per thread otherwise.
 */
public interface ThreadAuthenticationContext {

    /**
     * @return true if a user context is set for the current call
     */
    boolean isActiveSession();

    /**
     * @return the user to associate with an entity being persisted; the current user unless one
     *         was set explicitly
     */
    User getCreatedByUserPOJO();

    /**
     * @return the data object of the user to associate with an entity being persisted
     */
    UserDO getCreatedByUser();

    /**
     * Sets the user to associate with entities persisted from now on.
     *
     * @param user the user
     * @throws InvalidUsernameException if the user is not valid
     */
    void setCreatedByUserPOJO(User user) throws InvalidUsernameException;

    /**
     * Clears the explicit created-by user, so the current user is associated again.
     */
    void clearCreatedByUser();

    /**
     * @return the key the current session was established with, a user session or a user token key
     */
    SessionKey getCurrentSessionKey();

    /**
     * Sets the session and user context of the given key.
     *
     * @param sessionKey the session key; null resets the context
     * @throws InvalidSessionKeyException if the key does not name a valid session
     */
    void setSessionContext(SessionKey sessionKey) throws InvalidSessionKeyException;

    /**
     * Clears any session and user state.
     */
    void clearSessionContext();

    /**
     * @param sessionKey not read
     * @return the current user
     */
    User getCurrentUserPOJO(UserSessionKey... sessionKey);

    /**
     * Sets the current user.
     *
     * @param user the user
     */
    void setCurrentUserPOJO(User user);

    /**
     * @return the data object of the current user
     */
    UserDO getCurrentUser();

    /**
     * @param populateLastLogin whether the last login information is filled in
     * @return the data object of the current user
     */
    UserDO getCurrentUser(boolean populateLastLogin);

    /**
     * Sets the current user on this thread.
     *
     * @param user the user data object
     */
    void setCurrentUserInThreadlocal(UserDO user);
}
