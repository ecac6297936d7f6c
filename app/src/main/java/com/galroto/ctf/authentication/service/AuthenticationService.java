package com.galroto.ctf.authentication.service;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.common.exceptions.InvalidPasswordException;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.SiteModeUnsetException;
import com.galroto.ctf.common.exceptions.UserLoginException;
import com.galroto.ctf.common.server.user.domain.User;
import com.jalvinex.sf.server.services.ServiceMetaData;
import com.jalvinex.sf.server.services.authentication.InvalidCurrentPasswordException;
import com.jalvinex.sf.server.services.authentication.InvalidSessionKeyException;
import com.jalvinex.sf.server.services.authentication.InvalidTokenException;
import com.jalvinex.sf.server.services.authentication.ValidCredentialsNoDBException;
import com.jalvinex.sf.server.services.authentication.ValidCredentialsUnknownUserException;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.SessionKey;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.UserTokenKey;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Local business interface of the AuthenticationServiceImpl session bean.
 */
public interface AuthenticationService {

    void start(ServiceMetaData serviceInfo) throws SfApplicationException;

    boolean isActiveSession();

    /**
     * Get the UserDO for the current user thread.
     *
     * @return currentUser
     */
    UserDO getCurrentUser();

    /**
     * Sets the current user for this thread. If user is null, the current
     * user entries of the transaction registry are cleared.
     *
     * @param user
     *            the user
     */
    void setCurrentUser(UserDO user);

    /**
     * Get the current user. This user will be find either for {@link UserSessionKey} or {@link UserTokenKey}
     *
     * @return the current user.
     */
    User getCurrentUserPOJO(UserSessionKey... sessionKey);

    void setCurrentUserPOJO(User user);

    /**
     * Get the UserDO of the created-by user for this thread.
     *
     * @return createdByUser
     */
    UserDO getCreatedByUser();

    User getCreatedByUserPOJO();

    /**
     * Sets the created-by user POJO for this thread.
     *
     * @param user
     *            the user POJO
     */
    void setCreatedByUserPOJO(User user) throws InvalidUsernameException;

    SessionKey getCurrentSessionKey();

    User getCreatedByUserDataPOJO();

    /**
     * Returns the current user.
     *
     * @param populateLastLogin
     *            whether the last login is to be populated
     * @param sessionKey
     * @return the current user
     */
    UserDO getCurrentUserData(boolean populateLastLogin, UserSessionKey... sessionKey);

    UserDO getCurrentUserData(UserSessionKey... sessionKey);

    boolean isLoggedIn();

    UserSessionKey createUserSession(String clientSessionId, char[] username, char[] password, String[] context,
            boolean ignoreEula, boolean ignorePasswordExpiry, boolean ignoreSitemodeUnset) throws UserLoginException,
            InvalidSessionKeyException, ValidCredentialsUnknownUserException, ValidCredentialsNoDBException;

    UserSessionKey createUserSessionWithoutCredentials(String username, String clientSessionId)
            throws UserLoginException, InvalidUsernameException;

    UserSessionKey createUserSessionWithToken(String clientSessionId, String username, String oneTimeToken,
            String[] context) throws UserLoginException, InvalidSessionKeyException,
            ValidCredentialsUnknownUserException, InvalidTokenException;

    UserSessionKey createUserSessionFromAccessToken(String username, String clientSessionId, String accessToken)
            throws UserLoginException;

    UserSessionKey cloneUserSession(String clientSessionId, char[] username, UserSessionKey userSessionKey,
            String[] context) throws UserLoginException, InvalidSessionKeyException;

    void deleteUserSession(UserSessionKey userSessionKey) throws InvalidSessionKeyException;

    void setSessionContext(SessionKey sessionKey) throws InvalidSessionKeyException;

    void clearSessionContext();

    void clearCreatedByUser();

    /**
     * Sets the password for the specified user after validating it.
     *
     * @param username
     * @param password
     * @param sessionKey
     * @throws InvalidUsernameException
     * @throws InvalidPasswordException
     */
    void setPassword(String username, char[] password, UserSessionKey... sessionKey) throws InvalidUsernameException,
            InvalidPasswordException;

    /**
     * Sets the password for the specified user after validating it, optionally
     * checking the site mode first.
     *
     * @param username
     * @param password
     * @param checkSiteMode
     * @param sessionKey
     * @throws InvalidUsernameException
     * @throws InvalidPasswordException
     * @throws SiteModeUnsetException
     */
    void setPassword(String username, char[] password, boolean checkSiteMode, UserSessionKey... sessionKey)
            throws InvalidUsernameException, InvalidPasswordException, SiteModeUnsetException;

    /**
     * Checks whether the password is not present in the user's password history.
     *
     * @param username
     *            name of the user
     * @param password
     *            the password
     * @param sessionKey
     * @return true if the password was not found in the history
     * @throws InvalidUsernameException
     *             invalid username exception
     * @throws InvalidPasswordException
     *             invalid password exception
     */
    boolean isValidHistoryPassword(String username, char[] password, UserSessionKey... sessionKey)
            throws InvalidUsernameException, InvalidPasswordException;

    /**
     * Checks that the user's password is valid or not
     *
     * @param username
     *            the username
     * @param password
     *            the password
     * @return true if the password is valid.
     */
    boolean verifyUserPassword(char[] username, char[] password, UserSessionKey... sessionKey);

    /**
     * Sets the password for the specified user given 1. the old password for
     * that user 2. the new password to be associated with the user
     *
     * @param username
     *            the name of the user
     * @param newPassword
     *            the new password to be set
     * @param oldPassword
     *            the old password
     * @throws InvalidPasswordException
     *             Verification of old password failed.
     * @throws InvalidUsernameException
     *             invalid user
     */
    void setPassword(String username, char[] newPassword, char[] oldPassword, UserSessionKey... sessionKey)
            throws InvalidUsernameException, InvalidPasswordException;

    /**
     * Sets the password for the specified user given 1. the old password for
     * that user 2. the new password to be associated with the user
     *
     * @param username
     *            the login name of the user
     * @param newPassword
     *            the new password to be set
     * @param oldPassword
     *            the old password
     * @param checkSiteMode
     *            whether the site mode is checked
     * @throws InvalidCurrentPasswordException
     *             Verification of old password failed.
     */
    void setPassword(String username, char[] newPassword, char[] oldPassword, boolean checkSiteMode,
            UserSessionKey... sessionKey) throws InvalidCurrentPasswordException, InvalidUsernameException,
            InvalidPasswordException, SiteModeUnsetException;

    /**
     * Generate a new one time token for current session. If session is an user-token
     * The token is not associated with a session.
     *
     * @param userSessionKey
     * @return a String containing the new token
     * @throws InvalidSessionKeyException
     *             if sessionKey is not a UserSessionKey
     */
    String getOneTimeToken(UserSessionKey... userSessionKey) throws InvalidSessionKeyException;

    String getOneTimeToken(String oauthToken, UserSessionKey... sessionKey);

    /**
     * Removes the specified one-time token
     *
     * @param token
     *            the token string to be removed
     * @param session
     *            the user session the token belongs to, or null
     */
    void removeOneTimeToken(String token, UserSessionKey session, UserSessionKey... sessionKey);

    /**
     * Expires the password of the user with the given username.
     *
     * @param username
     *            the username of the user whose password has to be expired.
     * @param sessionKey
     * @throws InvalidUsernameException
     *             if the user with the given username is not found.
     */
    void expirePassword(String username, UserSessionKey... sessionKey) throws InvalidUsernameException;

    /**
     * Get a username from the provided web session id.
     *
     * @param webSessionId
     * @return Will return empty string if user not found
     */
    String getUsernameFromSession(String webSessionId);

    /**
     * Return a shared secret key for use in integrated app authentication
     */
    String getIntegratedAppSharedSecretKey();

    void clearTransactionKey();

    boolean isValidUserSession(UserSessionKey sessionKey);

    void validateLoginCredentials(char[] username, char[] password, boolean ignorePasswordExpiry,
            UserTokenKey userTokenKey) throws UserLoginException, ValidCredentialsUnknownUserException,
            ValidCredentialsNoDBException;

    String getJSessionIdFromOneTimeToken(String token, UserSessionKey... sessionKey) throws InvalidTokenException;

    String getAccessTokenFromOneTimeToken(String token, UserSessionKey... sessionKey) throws InvalidTokenException;

    String loginWithOneTimeToken(String username, String token, UserSessionKey... sessionKey)
            throws InvalidTokenException, UserLoginException;

    String getAccessToken(String username, Collection<String> authMethods, String jSessionId);

    String getCtfWebAccessToken(String username, Collection<String> authMethods, String jSessionId);

    List<String> getAllUserSessionClientId();

    void deleteClientSession(Set<String> clientSessionIds);
}
