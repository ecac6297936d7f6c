/*
 * Handles the login step of the OIDC flow. A GET carrying an auth_userKey cookie that matches the
 * value stored in its session goes straight to /oidc/processauthorize; otherwise the login JSP is
 * shown with a return URL built from the query string. A POST checks the submitted username and
 * password through AuthenticationService. On success it puts the username in a request attribute
 * and forwards to /oidc/processauthorize, whose cookie step reads that attribute. Every rejected
 * login re-renders the same JSP with one error message.
 */
package com.galroto.ctf.idp.oauth;

import com.galroto.ctf.authentication.service.AuthenticationService;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.UserLoginException;
import com.galroto.ctf.oauth.service.OAuthConfigService;
import com.jalvinex.sf.server.services.authentication.ValidCredentialsNoDBException;
import com.jalvinex.sf.server.services.authentication.ValidCredentialsUnknownUserException;
import com.jalvinex.sf.server.types.UserTokenKey;

import java.io.IOException;

import javax.inject.Inject;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(value = "/oidc/login")
public class OidcLoginServlet extends HttpServlet {

    @Inject
    AuthenticationService authenticationService;

    @Inject
    OAuthConfigService oauthConfigService;

    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // unescapeQueryString reduces the posted return URL to "?" plus its query, so the
        // dispatcher targets /oidc/processauthorize with the original authorize parameters, or
        // with an empty query when the URL is missing or cannot be parsed.
        String queryString = OidcRequestUtil.unescapeQueryString(request.getParameter("returnToUrl"));
        RequestDispatcher dispatcher = request.getRequestDispatcher("/oidc/processauthorize" + queryString);
        String username = request.getParameter("username");
        String password = request.getParameter("password");
        try {
            // Empty fields are sent into the same catch as rejected credentials, so the user sees
            // one message for both.
            if (StringUtil.isEmpty(username) || StringUtil.isEmpty(password)) {
                throw new UserLoginException(username);
            }
            authenticationService.validateLoginCredentials(username.toCharArray(), password.toCharArray(), false, UserTokenKey.getUserTokenKey(username));
            // Set before the forward, since the consent servlet issues the auth cookie only when
            // it finds this attribute.
            request.setAttribute(OidcRequestUtil.AUTHENTICATED_USERNAME, username);
            dispatcher.forward(request, response);
        } catch (UserLoginException | ValidCredentialsUnknownUserException | ValidCredentialsNoDBException e) {
            handleError(request, response, queryString);
        }
    }

    private void handleError(HttpServletRequest request, HttpServletResponse response, String queryString) {
        request.setAttribute("invalid_login", "Invalid Login. Please contact teamforge to resolve login issues.");
        request.setAttribute("_returnUrl",
                request.getRequestURL().append(StringUtil.encodeUrlParams(queryString)).toString());
        try {
            request.getRequestDispatcher("/WEB-INF/jsp/oauth/oidc_login.jsp").forward(request, response);
        } catch (ServletException | IOException e) {
            //ignore
        }
    }

    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // A GET without a query string carries no authorize request to continue, so it is answered
        // with 405.
        if (StringUtil.isEmpty(request.getQueryString())) {
            response.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
            return;
        }

        if (isOAuthCookieAlive(request)) {
            RequestDispatcher dispatcher = request.getRequestDispatcher("/oidc/processauthorize");
            dispatcher.forward(request, response);
        } else {
            setRequestParameters(request, response);

            RequestDispatcher dispatcher = request.getRequestDispatcher("/WEB-INF/jsp/oauth/oidc_login.jsp");
            dispatcher.include(request, response);
        }
    }


    private void setRequestParameters(HttpServletRequest request, HttpServletResponse response) {
        request.setAttribute("_returnUrl",
                request.getRequestURL().append("?").append(StringUtil.encodeUrlParams(request.getQueryString())).toString());
    }

    private boolean isOAuthCookieAlive(HttpServletRequest request) {
        Cookie[] cookies = request.getCookies();
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                // A match needs both the name, compared case-insensitively, and a value equal to
                // the one stored in this request's session, so a cookie whose value was not issued
                // in that session is ignored.
                if ("auth_userKey".equalsIgnoreCase(cookie.getName()) &&
                        OidcRequestUtil.isIssuedAuthCookieValue(request, cookie.getValue())) {
                    return true;
                }
            }
        }
        return false;
    }
}
