/*
 * Ends an OIDC login for any HTTP method. The redirect URIs registered for client_id are looked
 * up, and only when returnTo is one of them is the session invalidated, the auth_userKey cookie
 * expired and the browser redirected to the URL-decoded returnTo. Otherwise the answer is 400, and
 * a client lookup that fails with either caught exception gets 405.
 */
package com.galroto.ctf.idp.oauth;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.oauth.service.OAuthConfigService;
import com.jalvinex.sf.common.user.UserConstants;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

@WebServlet(displayName = "OIDC logout", urlPatterns = "/oidc/logout")
public class OidcLogoutServlet extends HttpServlet {

    @Inject
    private OAuthConfigService oAuthConfigService;

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // Passing false avoids creating a session only to invalidate it.
        HttpSession session = req.getSession(false);
        String clientId = req.getParameter("client_id");
        String returnToUrl = req.getParameter("returnTo");
        try {
            // The lookup passes the system user session key, not anything taken from the request.
            String existingRedirectUris = oAuthConfigService.getRedirectUrisByClientId(clientId, new String[]{UserConstants.SYSTEM_USERSESSION_KEY.getGuid()});
            if (returnToUrl != null && AuthorizeServlet.isRegisteredRedirectUri(existingRedirectUris, returnToUrl)) {
                if (session != null) {
                    session.invalidate();
                }

                Cookie[] cookies = req.getCookies();
                if (cookies != null) {
                    for (Cookie cookie : cookies) {
                        if ("auth_userKey".equals(cookie.getName())) {
                            // Max age 0, an empty value and the same /oauth path the cookie was
                            // issued with make the browser delete it; with another path the issued
                            // cookie would remain.
                            cookie.setMaxAge(0);
                            cookie.setValue("");
                            cookie.setPath("/oauth");
                            resp.addCookie(cookie);
                        }
                    }
                }
                resp.sendRedirect(decodeUrl(returnToUrl));
            } else {
                resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            }
        } catch (NoSuchObjectException | PermissionDeniedException e) {
            resp.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
        }
    }


    private String decodeUrl(String returnToUrl) {
        try {
            // UTF-8 is a charset every JVM must support, so this fallback only satisfies the
            // checked exception.
            return URLDecoder.decode(returnToUrl, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return returnToUrl;
        }
    }

}
