/*
 * Ends a user's web session: logs the session off if it is logged in, resets the auth cookie to
 * the anonymous user's key, clears one UI cookie, then picks the exit path from the
 * federated-login IDP. The first IDP name checked sends the browser to the OIDC logout endpoint. A
 * SAML IDP gets a single-logout request through the OneLogin Auth object. Any other case, or a
 * failed SAML request, goes to the "logout" forward.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.server.oauth.domain.OAuthIDP;
import com.galroto.ctf.idp.SamlAuthUtil;
import com.onelogin.saml2.Auth;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.common.AuthCookie;
import com.jalvinex.sf.common.user.UserConstants;
import com.jalvinex.sf.common.util.NetworkUtil;
import com.jalvinex.sf.server.services.ServiceUtil;

import java.io.IOException;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class LogoutAction extends AbstractAction {

    /**
     * Used only to report a failed SAML logout request.
     */
    private Logger smLogger = Logger.getLogger(LogoutAction.class);

    /**
     * OIDC logout url constant
     */
    private static final String OIDC_LOGOUT_URL =
            "/oauth/oidc/logout?client_id=ctfweb"
            + "&returnTo="
            + NetworkUtil.getAppServerRootUrl() + "/sf/sfmain/do/home";

    @Override
    public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm,
        HttpServletRequest httpServletRequest, final HttpServletResponse httpServletResponse) {
        // Logoff runs before the cookie is rewritten, and only for a logged-in session, so an
        // anonymous request just gets fresh cookie values.
        if (SessionManager.isLoggedIn(httpServletRequest.getSession())) {
            SessionManager.logoff(httpServletRequest.getSession());
        }
        final String id = UserConstants.ANONYMOUS_USERSESSION_KEY.getGuid();
        final String key = SessionManager.getSession(httpServletRequest).getId();
        AuthCookie.setAuthParams(id, key, httpServletResponse);
        clearCookie(httpServletResponse, "showPathDivFlag");
        // The IDP lookup runs under the system user's session key, not the caller's, whose session
        // was logged off above.
        OAuthIDP idp = ServiceUtil.getOAuthConfigService().getFederatedLoginEnabledIDP(new String[]{
                UserConstants.SYSTEM_USERSESSION_KEY.getGuid()
        });
        if (idp != null && "TeamForge".equals(idp.getName())) {
            //if SSO is TeamForge then redirect to the url
            try {
                // OIDC_LOGOUT_URL is built once at class load, so its returnTo root is whatever
                // NetworkUtil reported then. An IOException from the redirect is dropped and null
                // is still returned.
                httpServletResponse.sendRedirect(OIDC_LOGOUT_URL);
            } catch (IOException ignored) {
            }
            // A null forward tells Struts the response is already written, so no view is rendered
            // after the redirect.
            return null;
        } else if (idp != null && "SAML".equals(idp.getName())) {
            try {
                Auth auth = SamlAuthUtil.getSamlAuth(httpServletRequest, httpServletResponse);
                auth.logout();
                return null;
            } catch (Exception e) {
                // After a failed SAML request, control falls through to the plain "logout"
                // forward.
                smLogger.error("Unable to send saml logout request to IDP", e);
            }
        }
        return actionMapping.findForward("logout");
    }

    /**
     * Sending a same-named cookie with max age 0 makes the browser delete it, but it only matches
     * a cookie stored under path "/".
     */
    private void clearCookie(final HttpServletResponse response, final String cookieKey) {
        final Cookie cookie = new Cookie(cookieKey, "");
        cookie.setMaxAge(0x0);
        cookie.setPath("/");
        response.addCookie(cookie);
    }
}
