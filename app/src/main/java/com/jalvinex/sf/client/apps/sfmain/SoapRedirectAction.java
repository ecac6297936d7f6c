package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.UserLoginException;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.common.AuthCookie;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class SoapRedirectAction extends AbstractAction
{

    /**
     * Logs the requested user in by client id if needed, sets the authentication cookie and redirects
     * to the requested URL.
     */
    @Override
    public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm,
            HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse)
            throws UserLoginException
    {
        // The result is not kept; the key is read again from SessionManager once any login below
        // is done.
        getSessionKey();

        // If only POST method is allowed
        ConfigurationDO configDO = SfConfiguration.getConfiguration();
        // In post-only mode, a non-POST request fails before any login or cookie change.
        if (configDO.getIsSoapRedirectPostOnlyMode() && !"POST".equalsIgnoreCase(httpServletRequest.getMethod()))
        {
            // Method not supported error message
            throw new SfSystemException("Invalid request method.");
        }

        // If current logged in session doesn't match with below user, create a new session
        final String userName = httpServletRequest.getParameter("user");
        // A missing user parameter leaves userName null, which never equals the current name, so a
        // new login is attempted. When no one is logged in, getUserName is not called.
        if (!isLoggedIn() || !getUserName().equals(userName))
        {
            final String clientId = httpServletRequest.getParameter("id");
            // The id is required only when a new login is needed.
            if (StringUtil.isEmpty(clientId))
            {
                throw new SfSystemException("client id parameter is empty");
            }

            try
            {
                SessionManager.loginByClientId(httpServletRequest, userName, clientId);
            } catch (UserLoginException e)
            {
                // Unauthorized error message
                throw new SfSystemException("Invalid credentials.", e);
            }
        }

        // Set up the authentication cookie
        String userSession = SessionManager.getUserSessionKey(httpServletRequest).getGuid();
        // Read after any login, so the guid and session id in the cookie belong to the session now
        // in use.
        String jSession = SessionManager.getSession(httpServletRequest).getId();
        AuthCookie.setAuthParams(userSession, jSession, httpServletResponse);
        ActionForward forward;

        // Redirect URL is relative to the app
        String returnUrl = httpServletRequest.getParameter("redirectUrl");

        // J2EE app name accessed by the client
        String from = httpServletRequest.getParameter("from");
        if (from == null)
        {
            // A missing from value is treated as this app.
            from = "sfmain";
        }

        // If null, move to the context root
        if (returnUrl == null)
        {
            // An empty URL passes isAppRelativeUrl and resolves to the context root.
            returnUrl = "";
        }

        // Redirect URL must stay relative to the app
        if (!isAppRelativeUrl(returnUrl))
        {
            throw new SfSystemException("Invalid parameter.");
        }

        // validate redirectURL argument to avoid URL splitting issues.
        if (returnUrl.indexOf(":") > 0)
        {
            RequestUtil.sanitzeForwardUrl(returnUrl);
        }

        if ("sfmain".equals(from))
        {
            forward = findForwardWithoutContext(new ActionForward(returnUrl, true), null);
        } else if ("base".equals(from) && returnUrl.startsWith("/integration/viewvc"))
        {
            try
            {
                // Joins the auth parameters onto any existing query string. For example,
                // "/integration/viewvc/x" gains "?" and "/integration/viewvc/x?a=1" gains "&".
                if (returnUrl.indexOf('?') == -1)
                    returnUrl += "?";
                else
                    returnUrl += "&";
                returnUrl += AuthCookie.makeQueryParams(userSession, jSession);

                httpServletResponse.sendRedirect(returnUrl);
            } catch (IOException e)
            {
                throw new SfSystemException(e);
            }
            // The response has already been redirected, so null tells Struts that no forward is
            // needed.
            return null;
        } else if ("base".equals(from))
        {
            // Other base URLs go through the named "soapredir" forward.
            forward = findForwardWithoutContext(new ActionForward("soapredir", returnUrl, true, true), null);
        } else
        {
            // Bad Request
            throw new SfSystemException("Invalid parameter.");
        }
        return forward;
    }

    /**
     * Returns true if the given URL carries neither a scheme nor a host, so that it resolves within this server.
     */
    private static boolean isAppRelativeUrl(String url)
    {
        // A leading "//" or a backslash form could name a host, so these are rejected outright.
        if (url.startsWith("//") || url.startsWith("/\\") || url.startsWith("\\"))
        {
            return false;
        }
        // Only the text before the first '/', '?' or '#' can carry a scheme. "javascript:x" fails
        // on its colon, while "/a?b=c:d" passes.
        for (int i = 0; i < url.length(); i++)
        {
            char c = url.charAt(i);
            if (c == '/' || c == '?' || c == '#')
            {
                return true;
            }
            if (c == ':' || c == '\\' || Character.isISOControl(c) || Character.isWhitespace(c))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * This action is exempt from the XSRF token check.
     */
    @Override
    protected boolean isXsrfProtected() {
        // don't check for xsrf token
        return false;
    }
}
