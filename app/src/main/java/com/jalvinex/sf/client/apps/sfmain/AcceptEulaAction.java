package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.SiteModeUnsetException;
import com.galroto.ctf.common.exceptions.UserLoginException;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.common.InvalidSiteModeException;
import com.jalvinex.sf.common.configuration.SfPaths;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.authentication.PasswordExpiredException;
import com.jalvinex.sf.server.services.authentication.ValidCredentialsNoDBException;
import com.jalvinex.sf.server.services.authentication.ValidCredentialsUnknownUserException;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * On first visit, shows the EULA text. On submit, logs in with credentials kept in the session and
 * records that the EULA was accepted.
 */
public class AcceptEulaAction extends LoginAction {

	Logger mLogger = Logger.getLogger(AcceptEulaAction.class);

	/** The session key that stores the username for which to validate. */
	public static final String EULA_USERNAME_SESSIONKEY = "eula_username";

	/** The session key that stores the password for which to validate. */
	public static final String EULA_PASSWORD_SESSIONKEY = "eula_password";

	/** The session key that stores the return page. */
	public static final String EULA_RETURNURL_SESSIONKEY = "eula_returnurl";

	/** The request attribute that stores the eula text. */
	public static final String EULA_TEXT_ATTRIBUTE = "eula_text";

	/** The name of the eula file in the data etc folder */
	public static final String EULA_FILENAME = "tos.html";

	public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm,
			HttpServletRequest request, HttpServletResponse response) throws RBACPermissionDeniedException, InvalidSiteModeException {
		// On submit, the credentials and return page come from the eula_* session attributes, not
		// from the form.
		if (isSubmitted()) {
			ActionForward forwardTarget = null;

			// get the EULA attributes
			HttpSession session = request.getSession();
			String username = (String) session.getAttribute(EULA_USERNAME_SESSIONKEY);
			String password = (String) session.getAttribute(EULA_PASSWORD_SESSIONKEY);
			String returnUrl = (String) session.getAttribute(EULA_RETURNURL_SESSIONKEY);

			// This returns before doLogin, so a second submit neither logs in again nor records
			// acceptance again.
			if (SessionManager.isLoggedIn(request.getSession())) {
				// already logged in, probably a Double Clicked the button
				return findForward(returnUrl, request, actionMapping);
			}

			// do the vanilla pre-login, since we can't require them to be
			// logged in to
			// visit the eula
			UserSessionKey sessionKey = getSessionKey();
			// isLoggedIn stays false only on the expired-password path. Acceptance is still
			// recorded there, but no session refresh follows.
			boolean isLoggedIn = false;
            boolean newSession = false;

			try {
				forwardTarget = doLogin(request, response, sessionKey, actionMapping, username, password, returnUrl,
						true, false);
				isLoggedIn = true;
                // the login may have replaced the session
                session = request.getSession();
			} catch (PasswordExpiredException e) {
				// must set admin session attributes so that
				// ForceChangePasswordAction can see them
				session = request.getSession();
				session.setAttribute("admin_username", username);
				session.setAttribute("admin_password", password);
				session.setAttribute("admin_returnurl", returnUrl);
				forwardTarget = findForward(actionMapping, "force_password_change");
			} catch (SiteModeUnsetException e) {
				// the site mode has never been set, so create a new ALM site
				// must set admin session attributes so that
				// ForceChangePasswordAction can see them
				session = request.getSession();
				session.setAttribute("admin_username", username);
				session.setAttribute("admin_password", password);
				session.setAttribute("admin_returnurl", returnUrl);
				// The site mode is set with the key from before login. Only after that is the
				// login retried.
				getAccessControlService().setSiteMode("ALM", new UserSessionKey[]{sessionKey});

				// now we should be able to login
				try {
					doLogin(request, response, sessionKey, actionMapping, username, password, returnUrl, true, false);
                    // Only the site-mode retry sets newSession. There the eula_* attributes are
                    // left in the session.
                    newSession = true;
				} catch (UserLoginException loginE) {
					// Any login failure on the retry ends the request as a system error.
					throw new SfSystemException(loginE);
				} catch (ValidCredentialsUnknownUserException loginE) {
					throw new SfSystemException(loginE);
				} catch (ValidCredentialsNoDBException loginE) {
					throw new SfSystemException(loginE);
				}

				// now we can send them to the myPage page
				forwardTarget = findForward(actionMapping, "myPage");
				isLoggedIn = true;
			} catch (UserLoginException e) {
				throw new SfSystemException(e);
			} catch (ValidCredentialsUnknownUserException e) {
				throw new SfSystemException(e);
			} catch (ValidCredentialsNoDBException e) {
				throw new SfSystemException(e);
			}

            // clear the EULA attributes unless a new session was started
            if (!newSession){
                session.removeAttribute(EULA_USERNAME_SESSIONKEY);
                session.removeAttribute(EULA_PASSWORD_SESSIONKEY);
                session.removeAttribute(EULA_RETURNURL_SESSIONKEY);
            }

            // yay, they have logged in successfully. Now lets record that they
			// have accepted the eula.
			try {
				// Acceptance is stored for the username taken from the session. This happens on
				// every path that reaches here, including the expired-password one.
				getUserService().setIsEulaAccepted(username, true, new UserSessionKey[]{sessionKey});

				// if they are logged in, refresh their session so other pages
				// can work
				if (isLoggedIn) {
					// The session is refreshed only after acceptance is stored, so the refreshed
					// user already counts as having accepted.
					SessionManager.refreshCurrentUser(request, sessionKey);
				}

				return forwardTarget;
			} catch (InvalidUsernameException e) {
				throw new SfSystemException(e);
			}
		} else {

			// The display path only reads the EULA file from the data etc folder and shows the
			// input page.
			String eulaPath = SfPaths.dataEtcPath(EULA_FILENAME);
			try {
				// read the EULA file as a string
				String eulaText = readFileAsString(eulaPath);
				request.setAttribute(EULA_TEXT_ATTRIBUTE, eulaText);
			} catch (Exception e) {
				// Any failure reading the file becomes a session message naming the path. The
				// input page is still returned, just without the EULA text.
				SessionMessages.addSessionMessage(request, "accept_eula.needtext", new Object[] {eulaPath});
			}

			return actionMapping.getInputForward();
		}
	}

	/**
	 * Read in a file and return it as a String
	 */
	private static String readFileAsString(String filename) throws java.io.IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		File file = new File(filename);

		InputStream is = new FileInputStream(file);
		try {
			int len = 0;
			// read returns -1 at end of file. Zero-length reads append nothing.
			while ((len = is.read(buf, 0, buf.length)) != -1) {
				if (len > 0)
					bos.write(buf, 0, len);
			}
		} finally {

			// The stream is closed in finally, so it is released even when a read throws.
			is.close();
		}
		return new String(bos.toByteArray());
	}

}
