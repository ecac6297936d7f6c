/*
 * Ties a server-side user session to the life of an HTTP session. When the container unbinds this
 * listener attribute, through removal or invalidation, it deletes the user session via the
 * authentication service and drops it from SessionManager's open-session registry. Passivation and
 * activation are passed on to SessionManager so the registry follows the session across
 * serialization.
 */
package com.jalvinex.sf.client.util;

import com.galroto.ctf.authentication.service.AuthenticationService;
import com.galroto.ctf.base.logging.Logger;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.Serializable;

import javax.servlet.http.HttpSessionActivationListener;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;
import javax.servlet.http.HttpSessionEvent;

public class SessionListener implements HttpSessionBindingListener, HttpSessionActivationListener, Serializable {
	private static final long serialVersionUID = 4585136087576638040L;
 
	/** Registered logger */
	private static Logger smLogger = Logger.getLogger(SessionListener.class);
 
	/**
	 * Set once in the constructor; with the user name it picks the registry entry in every
	 * callback.
	 */
	private UserSessionKey mUserSessionKey;
 
	private String mUsername;
 
	public SessionListener(final UserSessionKey userSessionKey, final String username) {
		mUserSessionKey = userSessionKey;
		mUsername = username;
	}
 
	public void valueBound(final HttpSessionBindingEvent event) {
		// we don't do anything here, let clients of this class register the session with SessionManager
	}
 
	public void valueUnbound(final HttpSessionBindingEvent event) {
		// A failed server-side delete is logged as a warning and is not thrown back to the
		// container, and the finally block clears the registry entry in either case.
		try {
			getAuthenticationService().deleteUserSession(mUserSessionKey);
			if (smLogger.isDebugEnabled()) {
				smLogger.debug("Session removed for user: " + mUsername);
			}
		} catch (Exception e) {
			smLogger.warn("Error trying to remove server side session!", e);
		} finally {
			// When logging off, make sure the session is not hanging around in the open sessions list
			SessionManager.clearOpenSession(mUsername, mUserSessionKey);
		} 
	}
 
	public void sessionDidActivate(HttpSessionEvent httpSessionEvent) {
		// Hands the restored session object to SessionManager, which updates the user's entry only
		// if one exists.
		SessionManager.activateOpenSession(mUsername, mUserSessionKey, httpSessionEvent.getSession());
	}
 
	public void sessionWillPassivate(HttpSessionEvent httpSessionEvent) {
		SessionManager.passivateOpenSession(mUsername, mUserSessionKey);
	}
 
	private static AuthenticationService getAuthenticationService() {
		return ServiceUtil.getAuthenticationService();
	}
	
}
