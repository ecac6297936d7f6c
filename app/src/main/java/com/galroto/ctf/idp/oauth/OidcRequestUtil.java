/*
 * Helpers shared by the OIDC servlets. They parse an authentication request and turn a parse
 * failure into an error page or error redirect, reduce a posted return URL to its query string,
 * match the auth cookie against the value stored in the session, and Base64-code the cookie's
 * username part. AUTHENTICATED_USERNAME carries the validated user from the login servlet to the
 * consent servlet, and AUTH_COOKIE_VALUE carries the issued cookie value to later cookie checks.
 */
package com.galroto.ctf.idp.oauth;

import com.nimbusds.oauth2.sdk.AuthorizationErrorResponse;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.SerializeException;
import com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.nimbusds.openid.connect.sdk.AuthenticationRequest;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Base64;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

public class OidcRequestUtil {

    public static final String OIDC_LOGIN = "/oidc/login";
    public static final String OIDC_ERROR_PAGE = "/WEB-INF/jsp/oauth/oidc_error.jsp";
    /**
     * The message rides on the forward path as a query, so the JSP reads it as the
     * error_description request parameter.
     */
    public static final String OIDC_ERROR_REDIRECT = OIDC_ERROR_PAGE + "?error_description=Redirect url is invalid.";
    public static final String OIDC_ERROR_CLIENT = OIDC_ERROR_PAGE + "?error_description=Client id is invalid.";
    /** Request attribute in which OidcLoginServlet hands the user whose credentials it validated to /oidc/processauthorize. */
    public static final String AUTHENTICATED_USERNAME = "oidc_authenticated_username";
    /** Session attribute holding the auth cookie value that /oidc/processauthorize issued in that session. */
    public static final String AUTH_COOKIE_VALUE = "auth_userKey";

    /**
     * Returns null whenever parsing fails, after the response has already been forwarded or
     * redirected, so a caller must stop on null.
     */
    public static AuthenticationRequest getAuthenticationRequest(HTTPRequest httpRequest, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        AuthenticationRequest authenticationRequest = null;
        try {
            authenticationRequest = AuthenticationRequest.parse(httpRequest);
        } catch (ParseException e) {
            // With no redirection URI there is nowhere to send an OAuth error, so a page is shown.
            // Only when the URI and the client ID are both known does the error go back to the
            // client with its state and response mode.
            if (e.getRedirectionURI() == null) {
                request.getRequestDispatcher(OIDC_ERROR_REDIRECT).forward(request, response);
            } else if (e.getClientID() == null) {
                request.getRequestDispatcher(OIDC_ERROR_CLIENT).forward(request, response);
            } else {
                applyAuthenticationErrorErrorResponse(
                        new AuthorizationErrorResponse(e.getRedirectionURI(), e.getErrorObject(), e.getState(), e.getResponseMode()),
                        response);
            }
        }
        return authenticationRequest;
    }

    public static void applyAuthenticationErrorErrorResponse(AuthorizationErrorResponse errorResponse, HttpServletResponse response) throws IOException {
        try {
            response.sendRedirect(errorResponse.toURI().toString());
        } catch (SerializeException e) {
            throw new IOException(e.getMessage());
        }
    }

    public static String unescapeQueryString(String returnUrl) {
        // HTML entities are resolved first, so an escaped &amp; between parameters is a plain &
        // again before the script-like fragments are removed and the value is URL-decoded.
        returnUrl = returnUrl == null ? null :
                StringEscapeUtils.unescapeHtml(returnUrl)
                        .replaceAll("(?i)<script.*?>.*?</script.*?>", "")
                        .replaceAll("(?i)<.*?javascript:.*?>.*?</.*?>", "")
                        .replaceAll("(?i)<.*?\\s+on.*?>.*?</.*?>", "");
        // Null input and any value that is not a full URL both give "?" alone, so callers
        // appending this to a path get an empty query; a URL without a query part gives "?null".
        if (returnUrl == null) {
            return "?";
        }
        try {
            returnUrl = URLDecoder.decode(returnUrl, "utf-8");
            URL url = new URL(returnUrl);
            return "?" + url.getQuery();
        } catch (MalformedURLException | UnsupportedEncodingException e) {
            //ignore
        }
        return "?";
    }

    /**
     * Whether the auth cookie value is the one that was issued in the request's session. The Base64 padding is left out
     * of the comparison, as the server's cookie parsing cuts an unquoted value off at its first '='.
     */
    public static boolean isIssuedAuthCookieValue(HttpServletRequest request, String cookieValue) {
        HttpSession session = request.getSession(false);
        Object issued = session == null ? null : session.getAttribute(AUTH_COOKIE_VALUE);
        // Example: an issued "aB3xQdXNlcg==" and a cookie read as "aB3xQdXNlcg" both strip to
        // "aB3xQdXNlcg" and match. With no session or no stored value the result is false.
        return cookieValue != null && issued != null && StringUtils.stripEnd(cookieValue, "=").equals(StringUtils.stripEnd((String) issued, "="));
    }

    public static String encodeStringToBase64(String plainString) {
        try {
            return Base64.getEncoder().encodeToString(plainString.getBytes("utf-8"));
        } catch (UnsupportedEncodingException e) {
            return plainString;
        }
    }

    public static String decodeBase64ToString(String encodedString) {
        try {
            // Input that is not valid Base64 throws IllegalArgumentException, which is not caught
            // here.
            return new String(Base64.getDecoder().decode(encodedString), "utf-8");
        } catch (UnsupportedEncodingException e) {
            return encodedString;
        }
    }


}
