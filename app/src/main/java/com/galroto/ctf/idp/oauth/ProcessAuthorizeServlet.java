/*
 * Handles the consent step of the OIDC flow. A GET, or a POST without a submitted button, shows
 * the authorize JSP with the full request URL as queryString. When that POST was forwarded from a
 * successful login, it also issues the auth_userKey cookie and keeps its value in the session.
 * Submitting "allow" forwards to /oidc/processlogin with the query part of the posted queryString,
 * and any other button redirects to the main login page.
 */
package com.galroto.ctf.idp.oauth;

import com.galroto.ctf.base.text.StringUtil;
import com.jalvinex.sf.common.TeamForgeCookie;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.RandomStringUtils;

@WebServlet("/oidc/processauthorize")
public class ProcessAuthorizeServlet extends HttpServlet {
    public static final String ALLOW = "allow";
    public static final String DENY = "deny";
    public static final String SUBMIT_BUTTON = "submittedValue";

    /**
     * In seconds; used as both the cookie's max age and the session's inactivity timeout.
     */
    private int cookieLifeTime;

    @Override
    public void init() throws ServletException {
        try {
            // A missing CookieLifetime init parameter makes parseInt throw on null, so the
            // one-hour default of 3600 seconds applies.
            cookieLifeTime = Integer.parseInt(getServletConfig().getInitParameter("CookieLifetime"));
        } catch (NumberFormatException e) {
            cookieLifeTime = 3600;
        }
    }


    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        request.setAttribute("queryString", request.getRequestURL().append("?").append(StringUtil.encodeUrlParams(request.getQueryString())).toString());
        RequestDispatcher dispatcher = request.getRequestDispatcher("/WEB-INF/jsp/oauth/oidc_authorize.jsp");
        dispatcher.include(request, response);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String submittedValue = request.getParameter(SUBMIT_BUTTON);
        // A POST forwarded from the login servlet lands here when it carries no submittedValue,
        // and this branch is the only place the cookie is set.
        if (StringUtil.isEmpty(submittedValue)) {
            request.setAttribute("queryString", request.getRequestURL().append("?").append(StringUtil.encodeUrlParams(request.getQueryString())).toString());
            setAuthCookie(request, response);
            RequestDispatcher dispatcher = request.getRequestDispatcher("/WEB-INF/jsp/oauth/oidc_authorize.jsp");
            dispatcher.include(request, response);
        } else if (ALLOW.equals(submittedValue)) {
            String queryString = OidcRequestUtil.unescapeQueryString(request.getParameter("queryString"));
            RequestDispatcher dispatcher = request.getRequestDispatcher("/oidc/processlogin" + queryString);
            dispatcher.forward(request, response);
        } else {
            response.sendRedirect("/sf/sfmain/do/login");
        }
    }

    private void setAuthCookie(HttpServletRequest request, HttpServletResponse response) {
        //random prefix followed by the Base64-encoded username, only for a user whose credentials OidcLoginServlet validated
        String username = (String) request.getAttribute(OidcRequestUtil.AUTHENTICATED_USERNAME);
        // A POST that did not come through a successful login only renders the page, with no
        // cookie.
        if (username == null) {
            return;
        }
        String encryptedString = null;

        // Example: prefix "aB3xQ" and username "user" give "aB3xQdXNlcg==", which is five random
        // alphanumerics followed by the Base64 text.
        encryptedString = generateRandomString() + OidcRequestUtil.encodeStringToBase64(username);
        //the session keeps the issued value, which alone /oidc/processlogin accepts, as long as the cookie lives
        HttpSession session = request.getSession();
        session.setAttribute(OidcRequestUtil.AUTH_COOKIE_VALUE, encryptedString);
        session.setMaxInactiveInterval(cookieLifeTime);

        Cookie cookie = new TeamForgeCookie("auth_userKey", encryptedString);
        cookie.setMaxAge(cookieLifeTime);
        // Must match the /oauth path the logout servlet uses when expiring the cookie.
        cookie.setPath("/oauth");
        cookie.setHttpOnly(true);
        response.addCookie(cookie);
    }

    private String generateRandomString() {
        return RandomStringUtils.randomAlphanumeric(5);
    }


}
