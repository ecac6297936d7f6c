package com.jalvinex.sf.common;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

/**
 * The authentication cookies that tell the integrated servers on the same host (such as the SCM
 * viewers) who is logged in: the user session key and the web session id. The integrated server
 * asks the application which user the session belongs to.
 */
public final class AuthCookie {

    /** Cookie (and query parameter) holding the user session key. */
    public static final String USER_SESSION_COOKIE = "sfUserSessionKey";

    /** Cookie (and query parameter) holding the web session id. */
    public static final String WEB_SESSION_COOKIE = "sfWebSessionId";

    private AuthCookie() {
    }

    /**
     * Sets the two authentication cookies, for the whole host, for the browser session.
     *
     * @param userSessionKey the user session key (guid)
     * @param webSessionId the web session id
     * @param response the response to add them to
     */
    public static void setAuthParams(String userSessionKey, String webSessionId, HttpServletResponse response) {
        response.addCookie(newCookie(USER_SESSION_COOKIE, userSessionKey));
        response.addCookie(newCookie(WEB_SESSION_COOKIE, webSessionId));
    }

    /**
     * @return the same values as query parameters, such as
     *         "sfUserSessionKey=...&amp;sfWebSessionId=..."
     */
    public static String makeQueryParams(String userSessionKey, String webSessionId) {
        return USER_SESSION_COOKIE + "=" + encode(userSessionKey) + "&" + WEB_SESSION_COOKIE + "=" + encode(webSessionId);
    }

    /**
     * @param cookies the cookies of a request, may be null
     * @param name a cookie name
     * @return the value of the first cookie of that name, or null
     */
    public static String getCookieValue(Cookie[] cookies, String name) {
        if (cookies == null || name == null) {
            return null;
        }
        for (Cookie cookie : cookies) {
            if (name.equals(cookie.getName())) {
                return cookie.getValue();
            }
        }
        return null;
    }

    private static Cookie newCookie(String name, String value) {
        Cookie cookie = new TeamForgeCookie(name, (value == null) ? "" : value);
        cookie.setPath("/");
        cookie.setMaxAge(-1);
        cookie.setHttpOnly(true);
        return cookie;
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode((value == null) ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
