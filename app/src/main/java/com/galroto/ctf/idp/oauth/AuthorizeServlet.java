/*
 * Handles GET requests to the OpenID Connect authorization endpoint. It parses the authentication
 * request and verifies that the client id is registered. It then accepts the requested redirect
 * URI only if it appears as a whole entry in the client's registered redirect URIs. Accepted
 * requests are forwarded to the login servlet; rejected ones go to the error page. POST requests
 * are answered with status 405.
 */
package com.galroto.ctf.idp.oauth;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.idp.AuthorizationService;
import com.galroto.ctf.idp.IdpException;
import com.galroto.ctf.oauth.service.OAuthConfigService;
import com.nimbusds.oauth2.sdk.AuthorizationErrorResponse;
import com.nimbusds.oauth2.sdk.OAuth2Error;
import com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.nimbusds.oauth2.sdk.http.ServletUtils;
import com.nimbusds.openid.connect.sdk.AuthenticationRequest;
import com.jalvinex.sf.common.user.UserConstants;

import java.io.IOException;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet("/oidc/authorize")
public class AuthorizeServlet extends HttpServlet {
    @Inject
    private AuthorizationService authorizationService;
    @Inject
    private OAuthConfigService oAuthConfigService;

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        HTTPRequest httpRequest = ServletUtils.createHTTPRequest(request);
        AuthenticationRequest ar = OidcRequestUtil.getAuthenticationRequest(httpRequest, request, response);
        // When parsing yields no request object, this method returns without writing a response or
        // forwarding anywhere itself.
        if (ar != null) {
            try {
                authorizationService.verifyClient(ar.getClientID().getValue());
            } catch (IdpException e) {
                // The error text travels to the error page in the dispatcher path's query string.
                request.getRequestDispatcher("/WEB-INF/jsp/oauth/oidc_error.jsp?error_description=Client id is invalid.").forward(request, response);
                return;
            }
            try {
                // The registered redirect URIs come back as one string, which
                // isRegisteredRedirectUri searches as a delimited list.
                String existingRedirectUris = oAuthConfigService.getRedirectUrisByClientId(ar.getClientID().getValue(), new String[] {UserConstants.SYSTEM_USERSESSION_KEY.getGuid()});
                // Only a registered redirect uri goes on to login. Any other gets the
                // error page instead of a redirect to that uri.
                if (isRegisteredRedirectUri(existingRedirectUris, ar.getRedirectionURI().toString())) {
                    request.getRequestDispatcher("/oidc/login").forward(request, response);
                    return;
                }
                else {
                    request.getRequestDispatcher("/WEB-INF/jsp/oauth/oidc_error.jsp?error_description=Redirect uri is invalid.").forward(request, response);
                    return;
                }
            } catch (NoSuchObjectException e) {
                // Both lookup failures become a ServletException that carries only the original
                // message.
                throw new ServletException(e.getMessage());
            } catch (PermissionDeniedException e) {
                throw new ServletException(e.getMessage());
            }
        }
    }

    /**
     * Checks whether the redirect uri appears as a complete entry in the registered redirect uris.
     */
    static boolean isRegisteredRedirectUri(String registeredUris, String redirectUri) {
        // Each occurrence of redirectUri is tested in turn. A match counts only when the
        // characters on both sides are the string's ends or separators. Example: in "x/cb,x/cb2",
        // the value "x/c" is found at 0 but is followed by the letter 'b', so the search moves on
        // and fails. The value "x/cb" is found at 0 and is followed by ',', so it matches.
        int from = 0;
        int idx;
        while ((idx = registeredUris.indexOf(redirectUri, from)) >= 0) {
            int end = idx + redirectUri.length();
            if ((idx == 0 || isUriSeparator(registeredUris.charAt(idx - 1)))
                    && (end == registeredUris.length() || isUriSeparator(registeredUris.charAt(end)))) {
                return true;
            }
            // Advancing by one character instead of past the whole match lets overlapping
            // occurrences be tested too.
            from = idx + 1;
        }
        return false;
    }

    private static boolean isUriSeparator(char c) {
        // Comma, semicolon and whitespace always separate entries. Any other character that is not
        // a letter, digit or listed URI character also separates. Because '/' is a URI character,
        // "x/cb" is not a whole entry inside "x/cb/more".
        return c == ',' || c == ';' || Character.isWhitespace(c)
                || (!Character.isLetterOrDigit(c) && "-._~:/?#[]@!$&'()*+=%".indexOf(c) < 0);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // Only the status is set; no body is written.
        response.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
    }

}
