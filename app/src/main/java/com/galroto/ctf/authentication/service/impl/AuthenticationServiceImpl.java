package com.galroto.ctf.authentication.service.impl;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.authentication.ejb.impl.AuthenticationHelperBean;
import com.galroto.ctf.authentication.ejb.impl.SessionHelperBean;
import com.galroto.ctf.authentication.model.UserSession;
import com.galroto.ctf.authentication.repository.UserSessionRepository;
import com.galroto.ctf.authentication.service.AuthenticationService;
import com.galroto.ctf.authentication.service.AuthenticationServiceRemote;
import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.TokenGenerator;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.cluster.ServerStateService;
import com.galroto.ctf.common.constants.AuthenticationMethod;
import com.galroto.ctf.common.constants.CTFTransactionRegistryConstants;
import com.galroto.ctf.common.exceptions.InvalidPasswordException;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.SiteModeUnsetException;
import com.galroto.ctf.common.exceptions.UserLoginException;
import com.galroto.ctf.common.interceptor.Profiled;
import com.galroto.ctf.common.interceptor.SessionInterceptor;
import com.galroto.ctf.common.interceptor.ThreadAuthenticationContext;
import com.galroto.ctf.common.server.user.domain.User;
import com.galroto.ctf.configuration.service.ConfigurationHelperBean;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.idp.oauth.AccessTokenGenerationException;
import com.galroto.ctf.idp.oauth.util.OAuthIdpUtil;
import com.galroto.ctf.messaging.service.MessagingService;
import com.galroto.ctf.oauth.util.AuthInfo;
import com.galroto.ctf.oauth.util.OAuthCommonUtil;
import com.galroto.ctf.scheduler.service.SchedulerService;
import com.galroto.ctf.user.service.UserService;
import com.galroto.teamforge.ia.consumer.util.IntegratedAppSecretKeyGenerator;
import com.jalvinex.sf.common.util.PasswordUtil;
import com.jalvinex.sf.server.apps.sfmain.authentication.PasswordDailyCheckCronJob;
import com.jalvinex.sf.server.common.util.NewServiceLookupUtil;
import com.jalvinex.sf.server.services.Service;
import com.jalvinex.sf.server.services.ServiceInitializationException;
import com.jalvinex.sf.server.services.ServiceMetaData;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.authentication.InvalidCurrentPasswordException;
import com.jalvinex.sf.server.services.authentication.InvalidSessionKeyException;
import com.jalvinex.sf.server.services.authentication.InvalidTokenException;
import com.jalvinex.sf.server.services.authentication.ValidCredentialsNoDBException;
import com.jalvinex.sf.server.services.authentication.ValidCredentialsUnknownUserException;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.event.UserPasswordEvent;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.SessionKey;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.UserTokenKey;

import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.DependsOn;
import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Singleton;
import javax.enterprise.inject.Instance;
import javax.enterprise.inject.spi.CDI;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.persistence.NoResultException;
import javax.transaction.TransactionSynchronizationRegistry;

/**
 * Singleton with bean-managed concurrency, so the container adds no locking. Both one-time token
 * HashMaps are touched only inside synchronized methods on this instance, and every change to one
 * map must be matched in the other. Tokens live only in this instance's memory, so a restart drops
 * every outstanding token.
 */
@Profiled
@Singleton
@Local(AuthenticationService.class)
@Remote(AuthenticationServiceRemote.class)
@DependsOn({ "SchedulerServiceImpl",
		"cluster.jar#ServerStateServiceImpl" })
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
public class AuthenticationServiceImpl extends Service implements AuthenticationService {

	@EJB
	private AccessControlService accessControlService;

	// Job and trigger identities registered with the scheduler at startup; changing them schedules
	// a separate job instead of replacing the existing one.
	private static final String PASSWORD_JOB_NAME = "passwordCheckJob";
	private static final String PASSWORD_TRIGGER_NAME = "passwordCheckTrigger";
	private static final String PASSWORD_JOB_GROUP = "passwordCheckJobGroup";
	private static final String PASSWORD_TRIGGER_GROUP = "passwordCheckingTriggerGroup";

	@Inject
	ThreadAuthenticationContext authContext;

	@Inject
	Logger logger;

	@Inject
	UserSessionRepository userSessionRepository;

	@Inject
	SessionHelperBean mSessionHelper;

	@Inject
	AuthenticationHelperBean mAuthenticationHelper;

	@EJB
	SchedulerService schedulerService;

	@Inject
	ConfigurationHelperBean configurationHelperBean;

	@EJB
	MessagingService messagingService;

	@EJB
	UserService userService;

	@EJB
	CoreService coreService;

	@EJB
	ServerStateService serverStateService;

	@Resource
    TransactionSynchronizationRegistry registry;

	@Inject
	OAuthIdpUtil oAuthUtil;

	/*
	 * map from one-time token string to OneTimeToken.
	 */
	private Map<String, OneTimeToken> mOneTimeTokensByTokenString = new HashMap<String, OneTimeToken>();

	/*
	 * Map from user session to one time token. when user session is removed
	 * using deleteUserSession all OneTimeTokens corresponding to that user
	 * session need to be destroyed. Note: For every user session there may be
	 * multiple OneTimeTokens.
	 */
	private Map<UserSessionKey, Map<String, OneTimeToken>> mOneTimeTokensByUserSession = new HashMap<>();

	public void start(ServiceMetaData serviceInfo) throws SfApplicationException {
		// The metadata argument is ignored. Calling this reruns the full startup, including the
		// active-node session wipe.
		start();
	}

	@PostConstruct
	private void start() {
		if (logger.isDebugEnabled()) {
			logger.debug("Starting Authentication Service...");
		}
		try {
			// Only the active node wipes leftover user sessions at startup. A passive node must
			// leave them alone, since the active node is still using them.
			if (serverStateService.isActive()) {
				logger.info("Starting cleaning up obsolete user sessions");
				Instant start = Instant.now();
				mSessionHelper.deleteAllUserSessions();

				logger.info("Done with cleaning up obsolete user sessions");
				logger.info("Total time taken for deleting obsolete user sessions (nano seconds) : " + Duration.between(start, Instant.now()).toNanos());
			} else {
				logger.info("Skipping the obsolete user session cleanup, since this is a passive node.");
			}
			// The cron expression uses a seconds-first layout: second 0, minute 0, hour 0, every
			// day. Scheduling happens on passive nodes too.
			schedulerService.scheduleJob(PASSWORD_JOB_NAME, PASSWORD_JOB_GROUP, PasswordDailyCheckCronJob.class, PASSWORD_TRIGGER_NAME,
					PASSWORD_TRIGGER_GROUP, "0 0 0 * * ?");
		} catch (Exception e) {
			// Any startup failure is wrapped so that construction of the bean fails rather than
			// the bean starting half-initialised.
			throw new ServiceInitializationException("AuthenticationService", e);
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Started Authentication Service.");
		}
	}

	@Override
	public boolean isActiveSession() {
		return authContext.isActiveSession();
	}

	/**
	 * Get the UserDO for the current user thread.
	 * 
	 * @return currentUser
	 */
	@Override
	public UserDO getCurrentUser() {
		return authContext.getCurrentUser();
	}

	/**
	 * Sets the current SF user for this thread. If user is null, the current
	 * user entries of the transaction registry are cleared.
	 * 
	 * @param user
	 *            the user
	 */
	public void setCurrentUser(UserDO user) {
		// The transaction registry is written only when a transaction is active.
		try {
			if (user != null) {
                User userPOJO = userService.getUserPOJOUsingCache(user.getUsername(), new UserSessionKey[0]);
                registry.putResource(CTFTransactionRegistryConstants.CTF_CURRENT_USER_POJO_SATURN.name(), userPOJO);
                registry.putResource(CTFTransactionRegistryConstants.CTF_CURRENT_USER_KEY.name(), userPOJO.getId());
            } else {
                registry.putResource(CTFTransactionRegistryConstants.CTF_CURRENT_USER_POJO_SATURN.name(), null);
                registry.putResource(CTFTransactionRegistryConstants.CTF_CURRENT_USER_KEY.name(), null);
            }
		} catch (IllegalStateException e) {
		    // ignore
		} catch (InvalidUsernameException e) {
		    // If the username is unknown, the registry entries are cleared, but the thread-local
		    // below is still set to the given user.
		    registry.putResource(CTFTransactionRegistryConstants.CTF_CURRENT_USER_POJO_SATURN.name(), null);
            registry.putResource(CTFTransactionRegistryConstants.CTF_CURRENT_USER_KEY.name(), null);
		}

		authContext.setCurrentUserInThreadlocal(user);
	}

	/**
	 * Get the current user. This user will be find either for {@link UserSessionKey} or {@link UserTokenKey}
	 * 
	 * @return the current user.
	 */
	@Override
	@Interceptors(SessionInterceptor.class)
	public User getCurrentUserPOJO(UserSessionKey... sessionKey) {
		return authContext.getCurrentUserPOJO(sessionKey);
	}

	@Override
	public void setCurrentUserPOJO(User user) {
		authContext.setCurrentUserPOJO(user);
	}

	/**
	 * Get the UserDO of the created-by user for this thread.
	 * 
	 * @return createdByUser
	 */
	@Override
	public UserDO getCreatedByUser() {
		return authContext.getCreatedByUser();
	}

	@Override
	public User getCreatedByUserPOJO() {
		return authContext.getCreatedByUserPOJO();
	}

	/**
	 * Sets the created-by user POJO for this thread.
	 * 
	 * @param user
	 *            the user POJO
	 */
	@Override
	public void setCreatedByUserPOJO(User user) throws InvalidUsernameException {
		authContext.setCreatedByUserPOJO(user);
	}

	@Override
	public SessionKey getCurrentSessionKey() {
		return authContext.getCurrentSessionKey();
	}

	public User getCreatedByUserDataPOJO() {
		return getCreatedByUserPOJO();
	}

	/**
	 * Returns the current user.
	 * 
	 * @param populateLastLogin
	 *            whether the last login is to be populated
	 * @param sessionKey
	 * @return the current user
	 */
	@Override
	@Interceptors(SessionInterceptor.class)
	public UserDO getCurrentUserData(boolean populateLastLogin, UserSessionKey... sessionKey) {
		return authContext.getCurrentUser(populateLastLogin);
	}

	@Override
	@Interceptors(SessionInterceptor.class)
	public UserDO getCurrentUserData(UserSessionKey... sessionKey) {
		return authContext.getCurrentUser(true);
	}

	@Override
	public boolean isLoggedIn() {
		UserDO user = getCurrentUser();
		// The built-in "nobody" user counts as not logged in.
		return (user != null) && (!user.getUsername().equals("nobody"));
	}

	public UserSessionKey createUserSession(String clientSessionId, char[] username, char[] password, String[] context, boolean ignoreEula,
			boolean ignorePasswordExpiry, boolean ignoreSitemodeUnset) throws UserLoginException, InvalidSessionKeyException,
			ValidCredentialsUnknownUserException, ValidCredentialsNoDBException {
		return mSessionHelper
				.createUserSession(clientSessionId, username, password, context, ignoreEula, ignorePasswordExpiry, ignoreSitemodeUnset);
	}

	@Override
	public UserSessionKey createUserSessionWithoutCredentials(String username, String clientSessionId) throws UserLoginException,
			InvalidUsernameException {
		return mSessionHelper.createUserSessionWithoutCredentials(username, clientSessionId);
	}

	public UserSessionKey createUserSessionWithToken(String clientSessionId, String username, String oneTimeToken, String[] context)
			throws UserLoginException, InvalidSessionKeyException, ValidCredentialsUnknownUserException, InvalidTokenException {

		// getSessionKey below throws SfSystemException for tokens that have no session. Those
		// tokens therefore cannot open a session here, and because that throw happens before the
		// try, they are not consumed either.
		OneTimeToken token = checkOneTimeTokenIsExpired(oneTimeToken);

		UserDO userDO = mSessionHelper.getUserFromSessionKey(token.getSessionKey());
		// The username must match exactly, case included, before the session is cloned.
		if (!userDO.getUsername().equals(username)) {
			throw new UserLoginException(username);
		}

		// The finally block makes the token single-use: it is removed whether the clone succeeds
		// or throws.
		try {
			if (!claimOneTimeToken(token)) {
				throw new InvalidTokenException(oneTimeToken);
			}
			return cloneUserSession(clientSessionId, userDO.getUsername().toCharArray(), token.getSessionKey(), context);
		} finally {
			removeOneTimeToken(token);
		}
	}

	/**
	 * Removes the token-string entry under this instance's lock, so of concurrent requests with
	 * one token only the first gets true. The callers' finally blocks remove the rest.
	 */
	synchronized private boolean claimOneTimeToken(OneTimeToken token) {
		return mOneTimeTokensByTokenString.remove(token.getToken()) == token;
	}

	private OneTimeToken checkOneTimeTokenIsExpired(String oneTimeToken) throws InvalidTokenException {

		// this will throw an InvalidTokenException if the user attempts to
		// use an invalid token.
		OneTimeToken token = this.getOneTimeTokenFromTokenString(oneTimeToken);

		Date now = new Date();
		// A token is still valid at the exact expiry instant; it is rejected only after it. An
		// expired token is not removed here and stays in the maps until something removes it.
		if (now.after(token.getExpiryDate())) {
			throw new InvalidTokenException(oneTimeToken);
		}
		return token;
	}

	public UserSessionKey createUserSessionFromAccessToken(String username, String clientSessionId, String accessToken)
			throws UserLoginException {
		return mSessionHelper.createUserSessionFromAccessToken(username, clientSessionId, accessToken);
	}

	public UserSessionKey cloneUserSession(String clientSessionId, char[] username, UserSessionKey userSessionKey, String[] context)
			throws UserLoginException, InvalidSessionKeyException {
		return mSessionHelper.cloneUserSession(clientSessionId, username, userSessionKey, context);
	}

	public void deleteUserSession(UserSessionKey userSessionKey) throws InvalidSessionKeyException {

		// Tokens are cleared before the session is deleted. If the helper then throws
		// InvalidSessionKeyException, the tokens are already gone.
		clearOneTimeTokens(userSessionKey);
		mSessionHelper.deleteUserSession(userSessionKey);
	}

	@Override
	public void setSessionContext(SessionKey sessionKey) throws InvalidSessionKeyException {
		authContext.setSessionContext(sessionKey);
	}

	@Override
	public void clearSessionContext() {
		authContext.clearSessionContext();
	}

	@Override
	public void clearCreatedByUser() {
		authContext.clearCreatedByUser();
	}

	/**
	 * Sets the password for the specified user after validating it.
	 *
	 * @param username
	 * @param password
	 * @param sessionKey
	 * @throws InvalidUsernameException
	 * @throws InvalidPasswordException
	 */
	@Override
	@Interceptors(SessionInterceptor.class)
	public void setPassword(String username, char[] password, UserSessionKey... sessionKey) throws InvalidUsernameException,
			InvalidPasswordException {

		ConfigurationDO sfConfig = configurationHelperBean.getConfiguration();
		boolean ignoreCase = sfConfig.getAllowCaseInsensitiveLogin();

		String usernameInDB;
		// With case-insensitive login, the stored spelling of the username is looked up, and that
		// spelling is used for every check and write below.
		if (ignoreCase) {
			UserDO user = userService.getUserData(username, sfConfig.getAllowCaseInsensitiveLogin(), false, false);
			usernameInDB = user.getUsername();
		} else {
			usernameInDB = username;
		}

		// Under external authentication the local strength and history rules are skipped entirely.
		if (!sfConfig.getIsUsingExternalUserAuthentication()) {
			if (!isValidPassword(usernameInDB, password)) {
				throw new InvalidPasswordException();
			}
			// History is checked only when password security is required.
			if (sfConfig.getRequirePasswordSecurity() && !isValidHistoryPassword(usernameInDB, password)) {
				throw new InvalidPasswordException();
			}
		}

		// Only the hash is stored. The change event receives both the plain and the hashed
		// password.
		char[] cryptPassword = PasswordUtil.generatePasswordHash(password).toCharArray();

		// set the password
		userService.setPassword(usernameInDB, cryptPassword);

		// notify of this change
		UserPasswordEvent.notifyChange(usernameInDB, new String(password), new String(cryptPassword));
	}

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
	@Interceptors(SessionInterceptor.class)
	public void setPassword(String username, char[] password, boolean checkSiteMode, UserSessionKey... sessionKey)
			throws InvalidUsernameException, InvalidPasswordException, SiteModeUnsetException {

		ConfigurationDO sfConfig = configurationHelperBean.getConfiguration();
		boolean ignoreCase = sfConfig.getAllowCaseInsensitiveLogin();

		String usernameInDB;
		if (ignoreCase) {
			UserDO user = userService.getUserData(username, sfConfig.getAllowCaseInsensitiveLogin(), false, false);
			usernameInDB = user.getUsername();
		} else {
			usernameInDB = username;
		}

		if (!sfConfig.getIsUsingExternalUserAuthentication()) {

			if (!isValidPassword(usernameInDB, password)) {
				throw new InvalidPasswordException();
			}
			if (sfConfig.getRequirePasswordSecurity() && !isValidHistoryPassword(usernameInDB, password)) {
				throw new InvalidPasswordException();
			}
		}

		// The site-mode check comes after validation but before the write, so an unset site mode
		// leaves the stored password unchanged.
		if (checkSiteMode) {
			// check for unset site mode and throw exception if not set:
			accessControlService.getSiteMode();
		}

		char[] cryptPassword = PasswordUtil.generatePasswordHash(password).toCharArray();

		// set the password
		userService.setPassword(usernameInDB, cryptPassword);

		// notify of this change
		UserPasswordEvent.notifyChange(usernameInDB, new String(password), new String(cryptPassword));
	}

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
	@SuppressWarnings("unchecked")
	@Interceptors(SessionInterceptor.class)
	public boolean isValidHistoryPassword(String username, char[] password, UserSessionKey... sessionKey)
			throws InvalidUsernameException, InvalidPasswordException {
		// grab the User
		User user = userService.getUserPOJOUsingCache(username);

		// Don't check password history for locked users.
		if ("Disabled".equals(userService.getPassword(username))
				&& (!StringUtil.isEmpty(user.getFullName()) && user.getFullName().lastIndexOf("(Locked)") > -1)) {
			return true;
		}

		// When password security is off this stays -1, the loop never runs, and any password
		// passes.
		int historyPwd = -1;

		ConfigurationDO sfConfig = configurationHelperBean.getConfiguration();

		if (sfConfig.getRequirePasswordSecurity()) {
			historyPwd = sfConfig.getPasswordHistoryAge();
		}

		Map oldPwd;
		// grab the User's password history
		try {
			// A user with no history record passes.
			oldPwd = userService.getUserPasswordHistory(user.getSurrogateId());
		} catch (NoSuchObjectException e) {
			return true;
		}
		String curOldPwd;
		// History entries are keyed "pass0", "pass1" and so on. With a history age of 3, only
		// pass0, pass1 and pass2 are compared.
		for (int i = 0; i < historyPwd; i++) {
			// Entries that are missing or not a valid encrypted password are skipped rather than
			// treated as a match.
			if ((oldPwd.get("pass" + i) != null) && PasswordUtil.isValidEncryptedPassword((String) oldPwd.get("pass" + i))) {
				String tempPwd = (String) oldPwd.get("pass" + i);
				curOldPwd = tempPwd;
				try {
					if (PasswordUtil.passwordMatches(password, curOldPwd)) {
						logger.debug("Password already present in history");
						return false;
					}
				} catch (InvalidPasswordException e) {
					// ignore
				}
			}
		}
		return true; // password never used!
	}

	/**
	 * Checks that the user's password is valid or not
	 * 
	 * @param username
	 *            the username
	 * @param password
	 *            the password
	 * @return true if the password is valid.
	 */
	@Interceptors(SessionInterceptor.class)
	public boolean verifyUserPassword(char[] username, char[] password, UserSessionKey... sessionKey) {
		return verifyUserPassword(username, password, false, false);
	}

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
	@Interceptors(SessionInterceptor.class)
	public void setPassword(String username, char[] newPassword, char[] oldPassword, UserSessionKey... sessionKey)
			throws InvalidUsernameException, InvalidPasswordException {
		// The old password is checked with password expiry ignored, so users with an expired
		// password can still change it. "scmviewer" is always refused.
		if (!verifyUserPassword(username.toCharArray(), oldPassword, true, true)
				|| "scmviewer".equals(username)) {
			throw new InvalidPasswordException();
		}
		setPassword(username, newPassword);
	}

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
	@Interceptors(SessionInterceptor.class)
	public void setPassword(String username, char[] newPassword, char[] oldPassword, boolean checkSiteMode, UserSessionKey... sessionKey)
			throws InvalidCurrentPasswordException, InvalidUsernameException, InvalidPasswordException, SiteModeUnsetException {
		// When the site mode is not being checked, an unset site mode is ignored while verifying
		// the old password.
		if (!verifyUserPassword(username.toCharArray(), oldPassword, true, !checkSiteMode)
				|| "scmviewer".equals(username)) {
			throw new InvalidCurrentPasswordException();
		}
		setPassword(username, newPassword, checkSiteMode);
	}

	/**
	 * Generate a new one time token for current session. If session is an user-token
	 * The token is not associated with a session.
	 * 
	 * @param userSessionKey
	 * @return a String containing the new token
	 * @throws InvalidSessionKeyException
	 *             if sessionKey is not a UserSessionKey
	 */
	@Interceptors(SessionInterceptor.class)
	public String getOneTimeToken(UserSessionKey... userSessionKey) throws InvalidSessionKeyException {
		// Every token issued on this path records JSESSION as its authentication method.
		Collection<String> authMethod = Arrays.asList(AuthenticationMethod.AUTHENTICATED_BY_JSESSION.getAuthMethod());
		SessionKey sessionKey = getCurrentSessionKey();
		// A token-key caller gets a token with no session, no client session id and an
		// authentication time of now. Such a token cannot open a session through
		// createUserSessionWithToken.
		if (sessionKey instanceof UserTokenKey) {
			return generateOneTimeToken(null, ((UserTokenKey) sessionKey).getUsername(), authMethod, new Date(System.currentTimeMillis()), null);
		}
		// The session is looked up by the key's guid. If no row is found, getUserSession throws
		// SfSystemException.
		UserSession userSession = getUserSession(sessionKey.getGuid());
		String sessionId = userSession.getClientSessionId();
		Date authenticationTime = userSession.getDateCreated();
		return getOneTimeToken(sessionId, getCurrentUser().getUsername(), authMethod, authenticationTime, userSessionKey);
	}

	/**
	 * @param sessionKey
	 * @return a String containing the new token
	 * @throws InvalidSessionKeyException
	 *             if the current session key is not a UserSessionKey
	 */
	private String getOneTimeToken(String sessionId, String username, Collection<String> authenticationMethods, Date authenticationTime,
			UserSessionKey... sessionKey) throws InvalidSessionKeyException {
		// The current session key is read again here, and the sessionKey argument is ignored. A
		// null or non-UserSessionKey current key fails the instanceof check and raises
		// InvalidSessionKeyException.
		SessionKey userSessionKey = getCurrentSessionKey();
		// check whether the SessionKey is valid
		if (userSessionKey instanceof UserSessionKey) {
			return generateOneTimeToken(sessionId, username, authenticationMethods, authenticationTime, (UserSessionKey) userSessionKey);
		}
		throw new InvalidSessionKeyException(userSessionKey);

	}

	@Interceptors(SessionInterceptor.class)
	public String getOneTimeToken(String oauthToken, UserSessionKey... sessionKey) {
		// The OAuthCommonUtil instance is obtained for this call alone and destroyed in finally,
		// so it is released even when parsing the token throws.
		Instance<OAuthCommonUtil> instance = CDI.current().select(OAuthCommonUtil.class);
		OAuthCommonUtil oAuthCommonUtil = instance.get();
		try {
			AuthInfo authInfo = oAuthCommonUtil.getAuthInfoFromSoapToken(oauthToken);
			// OAuth-derived tokens are never tied to a user session.
			return generateOneTimeToken(authInfo.getJSessionId(), authInfo.getUsername(), authInfo.getAuthenticationMethods(),
					authInfo.getAuthenticationTime(), null);
		} finally {
			instance.destroy(oAuthCommonUtil);
		}
	}

	/**
	 * Removes the specified one-time token
	 * 
	 * @param token
	 *            the token string to be removed
	 * @param session
	 *            the user session the token belongs to, or null
	 */
	@Interceptors(SessionInterceptor.class)
	public synchronized void removeOneTimeToken(String token, UserSessionKey session, UserSessionKey... sessionKey) {
		/*
		 * Removing from map mOneTimeTokensByTokenString i.e map associated with
		 * token
		 */
		mOneTimeTokensByTokenString.remove(token);

		// With a null session, only the token-string entry goes; any per-session entry remains
		// until clearOneTimeTokens runs for that session.
		if (session != null) {
			/*
			 * Removing from map mOneTimeTokensByUserSession i.e map associated with
			 * UserSessionKey.
			 */
			Map sessionTokens = mOneTimeTokensByUserSession.get(session);
			if (sessionTokens != null) {
				sessionTokens.remove(token);
			}
		}
	}

	/**
	 * Expires the password of the user with the given username.
	 *
	 * @param username
	 *            the username of the user whose password has to be expired.
	 * @param sessionKey
	 * @throws InvalidUsernameException
	 *             if the user with the given username is not found.
	 */
	@Interceptors(SessionInterceptor.class)
	public void expirePassword(String username, UserSessionKey... sessionKey) throws InvalidUsernameException {
		com.galroto.ctf.common.services.user.UserService userService = NewServiceLookupUtil.getInstance().getNewUserService();
		userService.expirePassword(username);
	}

	/**
	 * Get a username from the provided web session id.
	 * 
	 * @param webSessionId
	 * @return Will return empty string if user not found
	 */
	public String getUsernameFromSession(String webSessionId) {
		// Any failure, including an unknown or invalid session, yields "" rather than an
		// exception.
		String username = "";
		try {
			UserDO userDO = mSessionHelper.getUserFromSessionKey(new UserSessionKey(webSessionId));
			username = userDO.getUsername();
		} catch (Exception e) {
			// do nothing
		}
		return username;
	}

	/**
	 * Return a shared secret key for use in integrated app authentication
	 */
	public String getIntegratedAppSharedSecretKey() {
		return IntegratedAppSecretKeyGenerator.getIntegratedAppSharedKey();
	}

	// ///////// PRIVATE /////////////

	/**
	 * Returns the user session with the given client session id.
	 *
	 * @param clientSessionId
	 *            the client session id
	 * @return the user session
	 * @throws SfSystemException
	 *             if no user session is found
	 *
	 */
	private UserSession getUserSession(String clientSessionId) {
		UserSession ret = null;
		try {
			// A missing row surfaces as NoResultException and is rethrown as SfSystemException.
			ret = userSessionRepository.find(clientSessionId);
		} catch (NoResultException e) {
			throw new SfSystemException(e);
		}
		return ret;
	}

	private boolean verifyUserPassword(char[] username, char[] password, boolean ignorePasswordExpiry, boolean ignoreSitemodeUnset) {
		ConfigurationDO config = configurationHelperBean.getConfiguration();
		try {
			mAuthenticationHelper.getUser(username, password, false, ignorePasswordExpiry, ignoreSitemodeUnset);
			return true;
		} catch (UserLoginException e) {
			return false;
		} catch (ValidCredentialsUnknownUserException e) {
			// in this case can't verify the password
			return config.getIsUsingExternalUserAuthentication();
		} catch (ValidCredentialsNoDBException e) {
			// in this case can't verify the password
			return config.getIsUsingExternalUserAuthentication();
		}
	}

	/**
	 * Generate one-time token against a specified UserSessionKey. If
	 * sessionKey is null than created token is not associated with a session.
	 *
	 * @param sessionKey
	 *            the session key for the associated user
	 * @return the one-time token
	 */
	synchronized private String generateOneTimeToken(String sessionId, String username, Collection<String> authenticationmethods,
			Date authenticationTime, UserSessionKey sessionKey) {
		OneTimeToken token = null;
		// Only tokens with a session key are also indexed by session, so clearOneTimeTokens can
		// find them when the session is deleted.
		if (sessionKey != null) {
			token = new OneTimeToken(sessionId, username, authenticationmethods, authenticationTime, sessionKey);
			mapUserSessionToOneTimeTokens(token);
		} else {
			token = new OneTimeToken(sessionId, username, authenticationmethods, authenticationTime);
		}
		mOneTimeTokensByTokenString.put(token.getToken(), token);
		return token.getToken();
	}

	synchronized private void mapUserSessionToOneTimeTokens(OneTimeToken token) {
		/*
		 * Inserting token in map mOneTimeTokensByUserSession i.e map associated
		 * with session. This map contains all the tokens generated for a
		 * particalar session key or user session.
		 */

		Map<String, OneTimeToken> sessionTokens = mOneTimeTokensByUserSession.get(token.getSessionKey());
		// The per-session map is created lazily on the first token for that session; later tokens
		// are added to the same map.
		if (sessionTokens == null) {
			sessionTokens = new HashMap<>();
			mOneTimeTokensByUserSession.put(token.getSessionKey(), sessionTokens);
		}
		sessionTokens.put(token.getToken(), token);
	}

	/**
	 * Finds the OneTimeToken corresponding to a specified token
	 *
	 * @param oneTimeToken
	 *            the one-time token string
	 * @return the OneTimeToken corresponding to the given token
	 * @throws InvalidTokenException
	 *             if the token is not found
	 */
	synchronized private OneTimeToken getOneTimeTokenFromTokenString(String oneTimeToken) throws InvalidTokenException {
		// The explicit null check is needed because HashMap accepts a null key, so a lookup alone
		// would not reject a null token string.
		if ((oneTimeToken == null) || (mOneTimeTokensByTokenString.get(oneTimeToken) == null)) {
			throw new InvalidTokenException(oneTimeToken);
		}
		return mOneTimeTokensByTokenString.get(oneTimeToken);
	}

	/**
	 * Clear all of the one-time token associated with the specified session
	 *
	 * @param userSession
	 */
	synchronized private void clearOneTimeTokens(UserSessionKey userSession) {
		/*
		 * Remove all the token related with user session from both map
		 * mOneTimeTokensByUserSession and mOneTimeTokensByTokenString
		 */

		Map sessionTokens = mOneTimeTokensByUserSession.get(userSession);
		// Each token of the session is removed from the token-string map before the session's own
		// entry is dropped, so no token outlives its session in either map.
		if (sessionTokens != null) {
			for (Iterator iterator = sessionTokens.entrySet().iterator(); iterator.hasNext(); ) {
				Map.Entry sessionTokenEntry = (Map.Entry) iterator.next();
				OneTimeToken token = (OneTimeToken) sessionTokenEntry.getValue();
				mOneTimeTokensByTokenString.remove(token.getToken());
			}
			mOneTimeTokensByUserSession.remove(userSession);
		}
	}

	synchronized private void removeOneTimeToken(OneTimeToken token) {
		// The token-string entry is removed first. For a token without a session, getSessionKey
		// then throws, after that removal has already happened. An emptied per-session map is left
		// in place.
		mOneTimeTokensByTokenString.remove(token.getToken());
		Map sessionTokens = mOneTimeTokensByUserSession.get(token.getSessionKey());
		if (sessionTokens != null) {
			sessionTokens.remove(token.getToken());
		}
	}

	/**
	 * Checks whether a new password is valid or not.
	 *
	 * @param username
	 *            the user for whom the password is to be set.
	 * @param password
	 *            the new password
	 * @return true if the password is not broken based on some standard rules.
	 */
	private boolean isValidPassword(String username, char[] password) {
		// do not run this for some special internal users.
		if ("system".equals(username) || "nobody".equals(username)) {
			return true;
		}

		// The current session key is cast to UserSessionKey, so these rules need it to be a
		// UserSessionKey or null.
		if (PasswordUtil.isDictionaryWord(new String(password), (UserSessionKey) getCurrentSessionKey())) {
			return false;
		}

		if (PasswordUtil.isUserNameInPassword(new String(password), username, (UserSessionKey) getCurrentSessionKey())) {
			return false;
		}
		return PasswordUtil.isValidPassword(new String(password), (UserSessionKey) getCurrentSessionKey());
	}

	// Single-use login token held in memory. Tokens created from a UserTokenKey or an OAuth token
	// keep a null session key and are stored only in the token-string map.
	private static class OneTimeToken {
		private UserSessionKey mSessionKey;
		private Date mExpiryDate;
		private String mToken;

		private Date authenticationTime;
		private Collection<String> authenticationMethods;
		private String jSessionId;
		private String username;

		public OneTimeToken(String jSessionId, String username, Collection<String> authenticationMethod, Date authenticationTime,
				UserSessionKey sessionKey) {
			// token will expire one minute from now
			Date expiryDate = new Date();
			// The token expires 60,000 ms after it is created. Created at T ms, it is still
			// accepted at exactly T + 60000, because the check uses now.after(expiry), and it is
			// rejected one millisecond later.
			expiryDate.setTime(expiryDate.getTime() + (60 * 1000));
			setExpiryDate(expiryDate);
			setToken(TokenGenerator.generateTokenString());
			this.authenticationTime = authenticationTime;
			this.authenticationMethods = authenticationMethod;
			this.jSessionId = jSessionId;
			this.username = username;

			if (sessionKey != null) {
				setSessionKey(sessionKey);
			}
		}

		public OneTimeToken(String jSessionId, String username, Collection<String> authenticationMethod, Date authenticationTime) {
			this(jSessionId, username, authenticationMethod, authenticationTime, null);
		}

		public UserSessionKey getSessionKey() {
			// A token made without a session cannot reach a caller that needs one. Such a caller
			// gets SfSystemException here instead of InvalidTokenException.
			if (mSessionKey == null) {
				throw new SfSystemException("OneTimeToken " + this.getToken() + " does not have valid session key. "
						+ "Probably this OneTimeToken is generated from OAuth Token, "
						+ "so no user session is maintained");
			}
			return mSessionKey;
		}

		public void setSessionKey(UserSessionKey sessionKey) {
			mSessionKey = sessionKey;
		}

		public Date getExpiryDate() {
			return mExpiryDate;
		}

		public void setExpiryDate(Date expiryDate) {
			mExpiryDate = expiryDate;
		}

		public String getToken() {
			return mToken;
		}

		public void setToken(String token) {
			mToken = token;
		}

		public Date getAuthenticationTime() {
			return authenticationTime;
		}

		public void setAuthenticationTime(Date authenticationTime) {
			this.authenticationTime = authenticationTime;
		}

		public Collection<String> getAuthenticationMethods() {
			return authenticationMethods;
		}

		public void setAuthenticationMethods(Collection<String> authenticationMethods) {
			this.authenticationMethods = authenticationMethods;
		}

		public String getJSessionId() {
			return jSessionId;
		}

		public void setJSessionId(String jSessionId) {
			this.jSessionId = jSessionId;
		}

		public String getUsername() {
			return username;
		}

		public void setUsername(String username) {
			this.username = username;
		}
	}

	public void clearTransactionKey() {
		coreService.clearTransactionKey();
	}

	public boolean isValidUserSession(UserSessionKey sessionKey) {
		// Only an invalid session key gives false; any other exception propagates.
		try {
			mSessionHelper.getUserPOJOFromSessionKey(sessionKey);
			return true;
		} catch (InvalidSessionKeyException ignore) {
			return false;
		}
	}

	public void validateLoginCredentials(char[] username, char[] password, boolean ignorePasswordExpiry, UserTokenKey userTokenKey)
			throws UserLoginException, ValidCredentialsUnknownUserException, ValidCredentialsNoDBException {
		mSessionHelper.validateLoginCredentials(username, password, ignorePasswordExpiry, userTokenKey);
	}

	public String getJSessionIdFromOneTimeToken(String token, UserSessionKey... sessionKey) throws InvalidTokenException {
		// This does not consume the token; it can be read again until it expires. Tokens made from
		// a UserTokenKey carry a null session id and are rejected.
		OneTimeToken oneTimeToken = checkOneTimeTokenIsExpired(token);
		if (oneTimeToken.getJSessionId() == null) {
			throw new InvalidTokenException(oneTimeToken.getToken() + " .OneTimeToken does not contain valid jsessionId");
		}
		return oneTimeToken.getJSessionId();
	}

	public String getAccessTokenFromOneTimeToken(String token, UserSessionKey... sessionKey) throws InvalidTokenException {
		try {
			// The token is not removed here. An AccessTokenGenerationException is rethrown as
			// InvalidTokenException carrying only its message.
			OneTimeToken oneTimeToken = checkOneTimeTokenIsExpired(token);
			String username = oneTimeToken.getUsername();
			Collection<String> authMethods = oneTimeToken.getAuthenticationMethods();

			return oAuthUtil.getSoapAccessToken(username, authMethods, oneTimeToken.getJSessionId());
		} catch (AccessTokenGenerationException e) {
			throw new InvalidTokenException(e.getMessage());
		}

	}

	public String loginWithOneTimeToken(String username, String token, UserSessionKey... sessionKey)
			throws InvalidTokenException, UserLoginException {
		OneTimeToken oneTimeToken = null;
		String sessionId = null;

		oneTimeToken = checkOneTimeTokenIsExpired(token);

		// The token's username must equal the given one exactly before any access token is issued.
		if (!oneTimeToken.getUsername().equals(username)) {
			throw new UserLoginException(username + " Mismatch between username" + "                        in token and given username");
		}

		try {
			// The value kept in sessionId is the SOAP access token. This call checks expiry a
			// second time, so a token that expires between the two checks fails here with
			// InvalidTokenException.
			sessionId = getAccessTokenFromOneTimeToken(token, sessionKey);
			if (!claimOneTimeToken(oneTimeToken)) {
				throw new InvalidTokenException(token);
			}

			try {
				UserService userService = ServiceUtil.getUserService();
				userService.updateLoginTime(oneTimeToken.getUsername());
			} catch (Throwable t) {
				logger.error("Failed at updateLoginTime - username: " + username, t);
			}
		} finally {
			if (oneTimeToken != null) {
				// The token is removed with a null session, so only its token-string entry is
				// dropped. It is removed even when access-token creation fails.
				removeOneTimeToken(oneTimeToken.getToken(), null, sessionKey);
			}
		}
		return sessionId;
	}

	@Override
	public String getAccessToken(String username, Collection<String> authMethods, String jSessionId) {
		return oAuthUtil.getSoapAccessToken(username, authMethods, jSessionId);
	}

	public String getCtfWebAccessToken(String username, Collection<String> authMethods, String jSessionId) {
		return oAuthUtil.getCtfWebAccessToken(username, authMethods, jSessionId);
	}

    public List<String> getAllUserSessionClientId() {
        return mSessionHelper.getAllUserSessionClientId();
    }

	public void deleteClientSession(Set<String> clientSessionIds) {
		mSessionHelper.deleteClientSession(clientSessionIds);
	}
}
