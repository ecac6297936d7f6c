package com.jalvinex.sf.client.util;

import com.galroto.ctf.authentication.service.AuthenticationService;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.constants.AuthenticationMethod;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.UserLoginException;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.common.user.UserConstants;
import com.jalvinex.sf.common.util.DateUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.authentication.InvalidSessionKeyException;
import com.jalvinex.sf.server.services.authentication.ValidCredentialsNoDBException;
import com.jalvinex.sf.server.services.authentication.ValidCredentialsUnknownUserException;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Keeps login state in the session attributes USER, USER_SESSION_KEY and LISTENER, plus a static
 * map of each user's open sessions keyed by user name.
 */
public class SessionManager {
	//
	// Static fields
	//
 
	/**
	 * The session attribute name of the logged user.
	 */
	public static final String USER = "theUser";
 
	/**
	 * The session attribute name of the user session key.
	 */
	public static final String USER_SESSION_KEY = "theUserSessionKey";
 
	/**
	 * The session attribute name of the user session listener.
	 */
	private static final String LISTENER = "theListener";
 
	private static Logger smLogger = Logger.getLogger(SessionManager.class);
 
	/**
	 * Open sessions, keyed by user name
	 */
	private static ConcurrentMap smOpenSessions = new ConcurrentHashMap();
 
	//
	// Methods
	//
 
	public static void login(final HttpServletRequest request, final String username, final String password)
	throws UserLoginException, ValidCredentialsUnknownUserException, ValidCredentialsNoDBException {
		// Makes sure a session exists, so that the request.getSession() call in the full overload
		// returns one that can be checked and invalidated.
		request.getSession(true);
		// invalidate and create session again to prevent session fixation
		login(request, username, password, new String[] { request.getRemoteAddr() }, false, false);
	}
 
	public static void login(final HttpServletRequest request, final String username, final String password,
        final boolean ignoreEula, final boolean ignorePasswordExpiry)
	throws UserLoginException, ValidCredentialsUnknownUserException, ValidCredentialsNoDBException {
		// Makes sure a session exists before delegating, for the same reason as the overload
		// above.
		request.getSession(true);
		// invalidate and create session again to prevent session fixation
		login(request, username, password, new String[] { request.getRemoteAddr() }, ignoreEula, ignorePasswordExpiry);
	}
 
	public static void login(final HttpServletRequest request, final String username, final String password, final String[] context,
        final boolean ignoreEula, final boolean ignorePasswordExpiry) throws UserLoginException, ValidCredentialsUnknownUserException,
            ValidCredentialsNoDBException {
		HttpSession session = request.getSession();
 
		// An already logged-in session is rejected before anything is invalidated, so the existing
		// login stays intact.
		if (isLoggedIn(session)) {
			throw new UserLoginException(username);
		}
 
		try {
			session.invalidate();
			// invalidate and create session again to prevent session fixation
			session = request.getSession(true); // true to make sure we get a session and not null
			// The server-side session is created with the id of the new session, so this call must
			// follow getSession(true).
			UserSessionKey userSessionKey = getAuthenticationService().createUserSession(session.getId(),
                    username.toCharArray(), password.toCharArray(), context, ignoreEula, ignorePasswordExpiry, false);
 
			setLoginSessionData(request, username, userSessionKey);
 
			if (smLogger.isDebugEnabled()) {
				String fromIP = "";
				// When the configured header is present it takes precedence over the socket
				// address in the log message.
				final String header = SfConfiguration.getConfiguration().getRequestHeaderForRemoteHost();
				if (header != null && request.getHeader(header) != null) {
					fromIP = " from " + header + " " + request.getHeader(header);
				} else if (request.getRemoteAddr() != null) {
					fromIP = " from " + request.getRemoteAddr();
				}
				smLogger.debug("Logged in username: " + username + " with session: " + session.getId() + fromIP);
			}
 
			// update the login time
			try {
				// Failures are logged and swallowed, so the login still succeeds.
				ServiceUtil.getUserService().updateLoginTime(username, new UserSessionKey[] { userSessionKey });
			} catch (Throwable t) {
				smLogger.error("Failed at updateLoginTime - username: " + username, t);
				// no matter if this succeeds, we don't want to cause problems for the user
			}
 
		} catch (InvalidSessionKeyException e) {
			smLogger.error("SessionManager: Invalid server session key!");
			// Both of these failures reach the caller wrapped in SfSystemException.
			throw new SfSystemException(e);
		} catch (InvalidUsernameException e) {
			throw new SfSystemException(e);
		}
	}
 
	/**
	 * Login after SAML authentication
	 * 
	 * @param request request with information
	 * @param username the username of the user to SAML login with
	 * @throws UserLoginException when user is already logged in
	 * @throws ValidCredentialsUnknownUserException
	 * @throws ValidCredentialsNoDBException
	 * @throws InvalidUsernameException
	 */
	public static void samlLogin(HttpServletRequest request, String username) throws UserLoginException,
	ValidCredentialsUnknownUserException, ValidCredentialsNoDBException, InvalidUsernameException {
		// Follows the same steps as the password login but takes no credentials; the
		// already-logged-in check and the session renewal come first here too.
		HttpSession session = request.getSession();
 
		if (isLoggedIn(session)) {
			throw new UserLoginException(username);
		}
 
		session.invalidate();
		// invalidate and create session again to prevent session fixation
		session = request.getSession(true); // true to make sure we get a session and not null
		UserSessionKey userSessionKey = getAuthenticationService().createUserSessionWithoutCredentials(username, session.getId());
 
		setLoginSessionData(request, username, userSessionKey);
 
		if (smLogger.isDebugEnabled()) {
			String fromIP = "";
			final String header = SfConfiguration.getConfiguration().getRequestHeaderForRemoteHost();
			if (header != null && request.getHeader(header) != null) {
				fromIP = " from " + header + " " + request.getHeader(header);
			} else if (request.getRemoteAddr() != null) {
				fromIP = " from " + request.getRemoteAddr();
			}
			smLogger.debug("Logged in username: " + username + " with session: " + session.getId() + fromIP);
		}
 
		try {
			ServiceUtil.getUserService().updateLoginTime(username, new UserSessionKey[] { userSessionKey });
		} catch (Throwable t) {
			smLogger.error("Failed at updateLoginTime - username: " + username, t);
			// no matter if this succeeds, we don't want to cause problems for the user
		}
	}
 
	/**
	 * Performs the common steps required to set up a user session, like setting the UserDO and registering the session listener
	 * 
	 * @param request the request object
	 * @param userName the name of the logged in user
	 * @param userSessionKey the session key for the logged in user
	 * @throws InvalidUsernameException
	 */
	private static void setLoginSessionData(HttpServletRequest request, String userName, UserSessionKey userSessionKey) throws InvalidUsernameException {
		final HttpSession session = request.getSession();
		// The key is set before the listener, and USER is set inside setUserSessionData before the
		// registration below, because getUserData reads USER back from the session.
		session.setAttribute(USER_SESSION_KEY, userSessionKey);
		session.setAttribute(LISTENER, new SessionListener(userSessionKey, userName));
		// Creates userDO object and sets it to the session context
		setUserSessionData(request, userName, userSessionKey);
 
		// register the session in the open session lookup
		smOpenSessions.putIfAbsent(userName, new UserSessions(getUserData(session)));
		// putIfAbsent keeps any existing entry for this user, and the get returns whichever entry
		// is in the map, so concurrent logins of the same user add to one UserSessions.
		UserSessions userSessions = (UserSessions) smOpenSessions.get(userName);
        userSessions.addSession(userSessionKey, session);
	}
 
	public static void touchOpenSession(HttpServletRequest request) {
		String username = getUserName(request);
		UserSessions userSessions = (UserSessions) smOpenSessions.get(username);
 
		// Does nothing when the user has no entry, for example an anonymous request named
		// "nobody".
		if (userSessions != null) {
			HttpSession session = getSession(request);
			UserSessionKey userSessionKey = getUserSessionKey(session);
			userSessions.touchSession(userSessionKey, session);
		}
	}
 
	protected static void clearOpenSession(String username, UserSessionKey userSessionKey) {
		// Removes only this key's session; the user's entry stays in the map.
		UserSessions userSessions = (UserSessions) smOpenSessions.get(username);
		if (userSessions != null) {
			userSessions.removeSession(userSessionKey);
		}
	}
 
	protected static void activateOpenSession(String username, UserSessionKey userSessionKey, HttpSession session) {
		UserSessions userSessions = (UserSessions) smOpenSessions.get(username);
		if (userSessions != null) {
			userSessions.activateSession(userSessionKey, session);
		}
	}
 
	protected static void passivateOpenSession(String username, UserSessionKey userSessionKey) {
		UserSessions userSessions = (UserSessions) smOpenSessions.get(username);
		if (userSessions != null) {
			userSessions.passivateSession(userSessionKey);
		}
	}
 
	public static Map getOpenSessions() {
		// Returns the live shared map itself, so changes made through it affect the open-session
		// registry.
		return smOpenSessions;
	}
 
	private static void setUserSessionData(HttpServletRequest request, String userName, UserSessionKey userSessionKey) throws InvalidUsernameException {
		final HttpSession session = request.getSession();
		// The configuration decides whether the user lookup ignores case.
		final boolean ignoreCase = SfConfiguration.getConfiguration().getAllowCaseInsensitiveLogin();
		final UserDO userDO = ServiceUtil.getUserService().getUserData(userName, ignoreCase, false, false,
                new UserSessionKey[] { userSessionKey });
		session.setAttribute(USER, userDO);
 
		// The presentation pattern
		session.setAttribute("datePattern", null);
		// Under the servlet API, setting null removes each pattern attribute, so the values set
		// next are added fresh rather than replacing old ones.
		session.setAttribute("dateTimePattern", null);
		session.setAttribute("dateTimeTZPattern", null);
		session.setAttribute("datePattern", DateUtil.getDatePattern(request, null));
		session.setAttribute("dateTimePattern", DateUtil.getDateTimePattern(request, null));
		session.setAttribute("dateTimeTZPattern", DateUtil.getDateTimeTZPattern(request, null));
	}
 
	/**
	 * Logs in the request using an access token
	 * 
	 * @param request the Http request to use
	 * @param username the username whose token is being used
	 * @param clientSessionId the token to be used for logging in
	 * @throws UserLoginException if login fails
	 */
	public static void loginByClientId(HttpServletRequest request, String username, String clientSessionId) throws UserLoginException {
		// Unlike login, an existing login is ended here instead of rejected.
		final HttpSession session = logOffAndLoginAgain(request);
 
		// Create session for the user
		UserSessionKey userSessionKey = null;
 
		// Attempt to create the session
		userSessionKey = getAuthenticationService().createUserSessionFromAccessToken(username, session.getId(), clientSessionId);
 
		try {
			// Sets the proper session data
			setLoginSessionData(request, username, userSessionKey);
		} catch (InvalidUsernameException e) {
			// A user name that cannot be loaded is reported as a login failure for that name.
			throw new UserLoginException(username, e);
		}
	}
 
	/**
	 * @param request the current HTTP request
	 * @return a new session for the request
	 */
	private static HttpSession logOffAndLoginAgain(HttpServletRequest request) {
		// Only a logged-in session is invalidated. Otherwise the same session, with the same id,
		// is returned.
		HttpSession session = getSession(request);
		if (isLoggedIn(session)) { // currently a user is logged in
			// logoff user
			logoff(session);
		}
		session = getSession(request); // Get the new (fresh) session
 
		return session;
	}
 
	/**
	 * Invalidation unbinds LISTENER, which ends the server-side session and clears the
	 * open-session entry. A null or already-invalid session is ignored.
	 */
	public static void logoff(HttpSession session) {
		if (session != null && isValid(session)) {
			session.invalidate();
		}
	}
 
	public static boolean isValid(HttpSession session) {
		try {
			// Under the servlet API, getAttribute on an invalidated session throws
			// IllegalStateException, and that exception is what marks the session as invalid here.
			session.getAttribute(USER);
			return true;
		} catch (IllegalStateException e) {
			return false;
		}
	}
 
	public static boolean isLoggedIn(HttpSession session) {
		return (session != null && session.getAttribute(USER) != null);
	}
 
	public static UserSessionKey getUserSessionKey(HttpServletRequest request) {
		return getUserSessionKey(getSession(request));
	}
 
	public static UserSessionKey getUserSessionKey(HttpSession session) {
		UserSessionKey userSessionKey = (UserSessionKey) session.getAttribute(USER_SESSION_KEY);
		if (userSessionKey != null) {
			return userSessionKey;
		}
		// A session without a stored key is treated as anonymous.
		return UserConstants.ANONYMOUS_USERSESSION_KEY;
	}
 
	public static UserDO getUserData(HttpServletRequest request) {
		return getUserData(request.getSession());
	}
 
	public static UserDO getUserData(HttpSession session) {
		return (UserDO) session.getAttribute(USER);
	}
 
	public static String getUserName(HttpServletRequest request) {
		return getUserName(request.getSession());
	}
 
	public static String getUserName(HttpSession session) {
		final UserDO userData = getUserData(session);
		if (userData == null) {
			// Without a logged-in user, the name is "nobody".
			return "nobody";
		}
		return userData.getUsername();
	}
 
	/**
	 * Safe way to get session, log message if session is invalid.
	 */
	public static HttpSession getSession(HttpServletRequest request) {
		if (smLogger.isDebugEnabled()) {
			String sessionId = request.getRequestedSessionId();
			if (!request.isRequestedSessionIdValid()) {
				smLogger.debug("Requested session is invalid: " + sessionId);
			}
		}
		// Always creates a session when none exists, so the result is never null.
		return request.getSession(true);
	}
 
	public static void refreshCurrentUser(HttpServletRequest request, UserSessionKey userSessionKey) throws InvalidUsernameException {
		// Reloads the user data and date patterns under the current name without touching the
		// listener or the open-session registry.
		String userName = getUserName(request.getSession());
		setUserSessionData(request, userName, userSessionKey);
	}
 
	private static AuthenticationService getAuthenticationService() {
		return ServiceUtil.getAuthenticationService();
	}
 
	/**
	 * Method that returns the JSession Token for authenticating to the server
	 * 
	 * @param request The HTTPRequest for the user running the action
	 * @return the access token
	 */
	public static String getAccessToken(HttpServletRequest request) {
		// Generate JSession related access token
		return ServiceUtil.getAuthenticationService().getAccessToken(
                getUserName(request),
                Arrays.asList(AuthenticationMethod.AUTHENTICATED_BY_JSESSION.getAuthMethod()),
                request.getSession().getId());
	}
 
	/**
	 * Method that returns the CTF web access token for authenticating to the server
	 * 
	 * @param request The HTTPRequest for the user running the action
	 * @return the CTF web access token
	 */
	public static String getCtfWebAccessToken(HttpServletRequest request) {
		// Generate JSession related access token
		return ServiceUtil.getAuthenticationService().getCtfWebAccessToken(
                getUserName(request),
                Arrays.asList(AuthenticationMethod.AUTHENTICATED_BY_JSESSION.getAuthMethod()),
                request.getSession().getId());
	}
}
