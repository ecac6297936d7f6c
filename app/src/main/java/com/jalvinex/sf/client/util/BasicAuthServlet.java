package com.jalvinex.sf.client.util;

import com.galroto.ctf.authentication.service.AuthenticationService;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.jalvinex.sf.common.user.UserConstants;
import com.jalvinex.sf.common.util.PasswordUtil;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.authentication.ValidCredentialsNoDBException;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.axis.encoding.Base64;

/**
 * Servlet that does HTTP BASIC authentication. Useful for allowing non-browser
 * agents (like svn) to authenticate against CTF.
 */
public abstract class BasicAuthServlet extends HttpServlet {

	/**
	 * Serial Version UID
	 **/
	private static final long serialVersionUID = 4152776064646780408L;

	protected static Logger smLogger = Logger
			.getLogger(BasicAuthServlet.class);

	public static final String USER_SESSION_KEY_ATTRIBUTE = "UserSessionKey";

	public static final String ANON_PARAM = "~anon";

	/**
	 * Whether or not we save a session for the user. If false, we create a temp
	 * session only for the duration of a single request
	 * 
	 * @return whether or not we save a session for the user
	 */
	protected abstract boolean doRealLogin();

	/**
	 * If true, we don't return a response with a 401 http header on failed
	 * basic auth, we just don't set the login/password
	 * 
	 * @return if failed basic auth is ignored
	 */
	protected abstract boolean ignoreFailedBasicAuth();

	/**
	 * Get the {@link UserSessionKey} for the given request.
	 * 
	 * @param request
	 *            occurring http request
	 * @return UserSessionKey for the given request
	 */
	public UserSessionKey getUserSessionKey(HttpServletRequest request) {
		return (UserSessionKey) request
				.getAttribute(BasicAuthServlet.USER_SESSION_KEY_ATTRIBUTE);
	}

	/**
	 * Set the {@link UserSessionKey} for the given request.
	 * 
	 * @param request
	 *            occurring http request
	 * @param key
	 *            UserSessionKey for the given request
	 * 
	 */
	public void setUserSessionKey(HttpServletRequest request, UserSessionKey key) {
		request.setAttribute(BasicAuthServlet.USER_SESSION_KEY_ATTRIBUTE, key);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void service(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		UserSessionKey sessionKey = null;
		if (SessionManager.isLoggedIn(request.getSession())) {
			// Check already logged in case
			setUserSessionKey(request, RequestUtil.getUserSessionKey(request));
		} else if (!StringUtil.isEmpty(request
				.getParameter(BasicAuthServlet.ANON_PARAM))) {
			setUserSessionKey(request,
					UserConstants.ANONYMOUS_USERSESSION_KEY);
		} else {
			String authorizationHeader = request.getHeader("Authorization");
			if ((authorizationHeader == null)
					|| (!authorizationHeader.startsWith("Basic "))) {
				if (!ignoreFailedBasicAuth()) {
					response.setHeader("WWW-Authenticate", "Basic realm=\"CTF\"");
					response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
					return;
				}
			} else {
				// Basic authentication being used, try to execute the login
				try {
					String userCredentials = authorizationHeader.substring(6);
					String decoded = new String(Base64.decode(userCredentials));
					String[] split = decoded.split(":", 2);
					String username = split[0];
					String password = split[1];
					String ip = request.getRemoteAddr();
					// user ip to authenticate against
					String[] context = new String[] { ip };
					if (doRealLogin()) {
						// total login
						SessionManager.login(request, split[0], split[1]);
						setUserSessionKey(request, RequestUtil
								.getUserSessionKey(request));
					} else {
						// Do a temp login
						String clientSessionId = "TEMP_"
								+ PasswordUtil.md5Crypt(decoded
										.toCharArray(), ip
										.getBytes());

						sessionKey = getAuthenticationService()
								.createUserSession(clientSessionId,
										username.toCharArray(),
										password.toCharArray(), context, true,
										true, true);
						setUserSessionKey(request, sessionKey);
					}
				} catch (ValidCredentialsNoDBException e) {
					if (!ignoreFailedBasicAuth()) {
						response
								.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
						return;
					}
				} catch (Throwable t) {
					if (!ignoreFailedBasicAuth()) {
						response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
						return;
					}
				}
			}
		}
		try {
			super.service(request, response);
		} finally {
			if (sessionKey != null) {
				try {
					getAuthenticationService().deleteUserSession(sessionKey);
				} catch (Throwable t) {
					smLogger.warn("Failed to delete session", t);
				}
			}
		}
	}

	private static AuthenticationService getAuthenticationService() {
		return ServiceUtil.getAuthenticationService();
	}
}
