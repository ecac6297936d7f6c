/*
 * Creates, resolves and deletes login sessions stored as UserSession rows. Each public create path
 * (password login, credential-free login, OAuth access token, cloning an existing session) ends in
 * the private createUserSession. That method makes a new UserSessionKey and stores a row whose id
 * is the key's GUID and whose current user is the user's key GUID. When the call counts as an
 * actual login it then clears any pending activation code, and in every case it recalculates
 * license expiration. Lookups run the other way: a key's GUID finds the row, and its stored user
 * id is resolved through UserService.
 */
package com.galroto.ctf.authentication.ejb.impl;

import com.galroto.ctf.authentication.model.UserSession;
import com.galroto.ctf.authentication.repository.UserSessionRepository;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.UserLoginException;
import com.galroto.ctf.common.helper.AbstractHelperBean;
import com.galroto.ctf.common.server.user.domain.User;
import com.galroto.ctf.oauth.OAuthSoapTokenParser;
import com.galroto.ctf.oauth.exceptions.AccessTokenParseException;
import com.galroto.ctf.user.service.UserService;
import com.jalvinex.sf.common.access.LicenseControl;
import com.jalvinex.sf.server.common.util.NewServiceLookupUtil;
import com.jalvinex.sf.server.services.authentication.InvalidSessionKeyException;
import com.jalvinex.sf.server.services.authentication.ValidCredentialsNoDBException;
import com.jalvinex.sf.server.services.authentication.ValidCredentialsUnknownUserException;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserKey;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.UserTokenKey;

import java.util.List;
import java.util.Set;

import javax.ejb.EJB;
import javax.enterprise.context.Dependent;
import javax.enterprise.inject.Instance;
import javax.enterprise.inject.spi.CDI;
import javax.inject.Inject;
import javax.persistence.NoResultException;

@Dependent
public class SessionHelperBean extends AbstractHelperBean {
	
	@Inject
	Logger logger;
	
	@Inject
	UserSessionRepository userSessionRepository;
	
	/**
	 * Performs the password and login-policy checks used by canUserLogin.
	 */
	@Inject
	AuthenticationHelperBean authenticationHelper;
	
	/**
	 * Container-injected EJB that loads users by name or key; validateActivationCode uses a
	 * different UserService looked up by hand.
	 */
	@EJB
	UserService userService;
	
	/**
	 * Opens a session only after canUserLogin succeeds, and counts it as an actual login, so any
	 * pending activation code is cleared.
	 */
	public UserSessionKey createUserSession(String clientSessionId, char[] username, char[] password,
			String[] context, boolean ignoreEula, boolean ignorePasswordExpiry, boolean ignoreSitemodeUnset)
					throws UserLoginException, ValidCredentialsUnknownUserException, ValidCredentialsNoDBException {
		UserDO user = canUserLogin(username, password, ignoreEula, ignorePasswordExpiry, ignoreSitemodeUnset);
		return createUserSession(user, clientSessionId, true);
	}

	/**
	 * The blocked account name is rejected before any password work. The credential and policy
	 * checks, with their ignore flags, are left to AuthenticationHelperBean, and its exceptions
	 * pass through unchanged.
	 */
	private UserDO canUserLogin(char[] username, char[] password, boolean ignoreEula, boolean ignorePasswordExpiry,
			boolean ignoreSitemodeUnset) throws UserLoginException, ValidCredentialsUnknownUserException, ValidCredentialsNoDBException {
		// Copies the characters into a String for the name check only; the helper still receives
		// the original char arrays.
		String usernameStr = String.valueOf(username);
		validateUsername(usernameStr);
		return authenticationHelper.getUser(username, password, ignoreEula, ignorePasswordExpiry, ignoreSitemodeUnset);
	}
	
	/**
	 * Loads the user by name with no password check and passes isActualLogin false, so the
	 * activation code is left alone, though license expiration is still recalculated.
	 */
	public UserSessionKey createUserSessionWithoutCredentials(String username, String clientSessionId)
			throws UserLoginException, InvalidUsernameException {
		return createUserSession(userService.getUserData(username, false, false, new UserSessionKey[0]), clientSessionId, false);
	}
	
	public UserSessionKey createUserSessionFromAccessToken(String username, String clientSessionId, String accessToken)
			throws UserLoginException {
		// The parser is fetched from CDI on each call and destroyed in the finally block, so the
		// instance is released even when validation throws.
		Instance<OAuthSoapTokenParser> instance = CDI.current().select(OAuthSoapTokenParser.class);
		OAuthSoapTokenParser oAuthSoapTokenParser = instance.get();
		try {
			validateUsername(username);
			// The token's subject must be the user the session is requested for
			String usernameInToken = oAuthSoapTokenParser.validateOAuthToken(accessToken).getSubject();
			if(!usernameInToken.equals(username)) {
				throw new UserLoginException(username);
			}
			UserDO userData = userService.getUserData(username, false, false, new UserSessionKey[0]);
			return createUserSession(userData, clientSessionId, true);
		} catch (AccessTokenParseException | InvalidUsernameException e) {
			throw new UserLoginException(username, e);
		} finally {
			instance.destroy(oAuthSoapTokenParser);
		}
	}
	
	/**
	 * Opens a fresh session for the user of an existing one, leaving the source session in place;
	 * the supplied name must equal the username stored for that session's user.
	 */
	public UserSessionKey cloneUserSession(String clientSessionId, char[] username, UserSessionKey userSessionKey, String[] context)
			throws UserLoginException {
		String usernameString = new String(username);
		validateUsername(usernameString);
		try {
			UserSession userSession = userSessionRepository.find(userSessionKey.getGuid());
			UserDO userData = getCurrentUserDO(userSession);
			
			if (!userData.getUsername().equals(usernameString)) {
				throw new UserLoginException(usernameString);
			}
			return createUserSession(userData, clientSessionId, true);
		} catch (NoResultException e) {
			throw new UserLoginException(usernameString);
		}
	}
		
	// The "scmviewer" account is never allowed to log in
	private void validateUsername(String username) throws UserLoginException {
		if ("scmviewer".equals(username)) {
			throw new UserLoginException(username);
		}
	}
	
	/**
	 * Token keys have no stored row, so they are only logged. A null key or null GUID is a no-op,
	 * and a GUID with no row raises InvalidSessionKeyException.
	 */
	public void deleteUserSession(UserSessionKey userSessionKey) throws InvalidSessionKeyException {
		if (userSessionKey != null && UserTokenKey.isUserTokenKey(userSessionKey.getGuid())) {
			logger.warn("No session is maintained for the user session key " + userSessionKey.getGuid());
		} else {
			try {
				if(userSessionKey != null && userSessionKey.getGuid() != null) {
					UserSession userSession = userSessionRepository.find(userSessionKey.getGuid());
					userSessionRepository.remove(userSession);
				}
			} catch (NoResultException e) {
				throw new InvalidSessionKeyException(userSessionKey, e);
			}
		}
	}
	
	public void deleteAllUserSessions() throws InvalidSessionKeyException {
		userSessionRepository.deleteAllUserSessions();
	}
	
	/**
	 * Returns null when the session row has no current user; an unknown key raises
	 * InvalidSessionKeyException.
	 */
	public UserDO getUserFromSessionKey(UserSessionKey sessionKey) throws InvalidSessionKeyException {
		UserSession userSession;
		try {
			userSession = userSessionRepository.find(sessionKey.getGuid());
		} catch (NoResultException e) {
			throw new InvalidSessionKeyException(sessionKey);
		}
		return getCurrentUserDO(userSession);
		
	}
	
	/**
	 * Same lookup as getUserFromSessionKey, but returns the User object through the service's
	 * cached lookup.
	 */
	public User getUserPOJOFromSessionKey(UserSessionKey sessionKey) throws InvalidSessionKeyException {
		UserSession userSession;
		try {
			userSession = userSessionRepository.find(sessionKey.getGuid());
		} catch (NoResultException e) {
			throw new InvalidSessionKeyException(sessionKey);
		}
		return getCurrentUserPOJO(userSession);
	}

	public List<String> getAllUserSessionClientId() {
		return userSessionRepository.findAllUserSessionClientId();
	}

	/**
	 * Removes every session whose client session id is in the given set.
	 */
	public void deleteClientSession(Set<String> clientSessionIds) {
		userSessionRepository.deleteUserSessions(clientSessionIds);
	}
	
	/**
	 * The key's GUID becomes the row id, which is why later lookups by sessionKey.getGuid() find
	 * this row.
	 */
	private UserSessionKey createUserSession(UserDO user, String clientSessionId, boolean isActualLogin)
			throws UserLoginException {
		String username = user.getUsername();
		UserSessionKey key = new UserSessionKey();
		UserSession userSession = new UserSession();

		userSession.setId(key.getGuid());
		userSession.setClientSessionId(clientSessionId);
		userSession.setDateCreated(getCurrentDate());
		userSession.setCurrentUser(user.getId().getGuid());
		userSessionRepository.create(userSession);
		// These steps run only after the row is created.
		validateActivationCode(isActualLogin, username);
		calculateLicenseExpiration();
		return key;				
	}

	private void calculateLicenseExpiration() {
		LicenseControl.getInstance().calculateExpiration(true);
	}

	// On an actual login, any pending activation code of the user is cleared
	private void validateActivationCode(boolean isActualLogin, String username) throws UserLoginException {
		// Shadows the injected userService field with a different service type, looked up on each
		// call.
		com.galroto.ctf.common.services.user.UserService userService = 
				NewServiceLookupUtil.getInstance().getNewUserService();
		if (isActualLogin) {
			try {
				String usernameString = String.valueOf(username);
				if(userService.getActivationCode(usernameString, new String[0]) != null) {
					userService.clearActivationCode(usernameString, new String[0]);
				}
			} catch (InvalidUsernameException e) {
				// An unknown username here becomes a login failure without the original cause
				// attached.
				throw new UserLoginException(username);
			}
		}
	}

	/**
	 * Returns null when StringUtil reports the stored user id empty. A stored id that no longer
	 * resolves to a user is treated as a system error (unchecked SfSystemException), not as a bad
	 * session key.
	 */
	private UserDO getCurrentUserDO(UserSession userSession) {
		if (StringUtil.isEmpty(userSession.getCurrentUser())) {
			return null;
		}
		try {
			return userService.getUserDataByUserKey(new UserKey(userSession.getCurrentUser()), false, true, new UserSessionKey[0]);
		} catch (NoSuchObjectException e) {
			throw new SfSystemException(e);
		}
	}
	
	/**
	 * Mirrors getCurrentUserDO but resolves the id through the service's cached User lookup.
	 */
	private User getCurrentUserPOJO(UserSession userSession) {
		if (StringUtil.isEmpty(userSession.getCurrentUser())) {
			return null;
		}
		try {
			return userService.getUserPOJOFromIdUsingCache(userSession.getCurrentUser(), new UserSessionKey[0]);
		} catch (NoSuchObjectException e) {
			throw new SfSystemException(e);
		}

	}

	/**
	 * Runs the same login checks and post-login steps as a real login but stores no session. The
	 * EULA is never ignored here and an unset site mode is always ignored.
	 */
	public void validateLoginCredentials(char[] username, char[] password, boolean ignorePasswordExpiry,
			UserTokenKey userTokenKey) throws UserLoginException, ValidCredentialsUnknownUserException, ValidCredentialsNoDBException {
		UserDO user = canUserLogin(username, password, false, ignorePasswordExpiry, true);
		validateActivationCode(true, String.valueOf(user.getUsername()));
		calculateLicenseExpiration();
	}
}
