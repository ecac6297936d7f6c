/*
 * Completes the browser side of an OAuth authorization-code login at /auth/callback. A GET
 * carrying a code loads the stored authorization record and checks its client. It then posts the
 * code, with the ctfweb client's secret and scopes, to the token endpoint. It verifies the
 * returned JWT and uses its subject as the username for a session login. On success, setCookies
 * issues the auth and one-time-token cookies and the browser is redirected to an accepted returnTo
 * or to the workspace. Failures forward to the login page with invalid_auth_code=true, and
 * provider errors are passed on to that page unchanged.
 */
package com.galroto.ctf.oauth.idp;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.exceptions.UserLoginException;
import com.galroto.ctf.common.server.oauth.domain.OidcAuthCode;
import com.galroto.ctf.idp.configuration.ClientConfiguration;
import com.galroto.ctf.idp.configuration.SystemOAuthConfig;
import com.galroto.ctf.oauth.AccessTokenParser;
import com.galroto.ctf.oauth.KeyGenerator;
import com.galroto.ctf.oauth.SignedJwtAccessTokenVerifier;
import com.galroto.ctf.oauth.exceptions.AccessTokenParseException;
import com.galroto.ctf.oauth.service.OAuthConfigService;
import com.nimbusds.jwt.ReadOnlyJWTClaimsSet;
import com.nimbusds.oauth2.sdk.GrantType;
import com.nimbusds.oauth2.sdk.util.URLUtils;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.common.AuthCookie;
import com.jalvinex.sf.common.TeamForgeCookie;
import com.jalvinex.sf.common.user.UserConstants;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.authentication.InvalidSessionKeyException;
import com.jalvinex.sf.server.services.authentication.InvalidUserSessionException;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.enterprise.inject.Instance;
import javax.enterprise.inject.spi.CDI;
import javax.inject.Inject;
import javax.json.Json;
import javax.json.JsonReader;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.axis.utils.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;

@WebServlet("/auth/callback")
public class CallbackServlet extends HttpServlet {
    private static final long serialVersionUID = 2540776745664887953L;

    public static final String SF_ROOT = "/sf";
    public static final String LOGIN_URI = "/sfmain/do/login";
    public static final String SF_LOGIN_URI = SF_ROOT + LOGIN_URI;

    public static final String CLIENT_ID = "client_id";
    public static final String REDIRECT_URI = "redirect_uri";
    public static final String RETURN_TO = "returnTo";
    public static final String GRANT_TYPE = "grant_type";
    public static final String AUTHORIZATION_CODE = "code";
    public static final String CLIENT_SECRET = "client_secret";
    public static final String SCOPE = "scope";
    public static final String TOKEN_SERVLET_URI="http://localhost:8080/oauth/auth/token";
    /**
     * Cookie name under which setCookies stores the one-time token.
     */
    public static final String ONE_TIME_TOKEN_KEY = "SoapOneTimeToken";

    /**
     * Secret and comma-joined permitted scopes of the ctfweb system client, filled once by init
     * and sent with every token request.
     */
    private String clientSecret;
    private String clientScopes;

    @Inject
    private OAuthConfigService oAuthConfigService;

    /**
     * findFirst().get() throws NoSuchElementException when no system client has the id ctfweb, so
     * init fails unless that client is configured.
     */
    public void init() throws ServletException {
        SystemOAuthConfig oAuthConfig=SystemOAuthConfig.getInstance();
        ClientConfiguration clientConfiguration = oAuthConfig.getSystemClientConfigurations().stream()
                .filter(clientConfig-> "ctfweb".equals(clientConfig.getId()))
                .findFirst().get();
        clientSecret = clientConfiguration.getSecret();
        clientScopes = String.join(",",clientConfiguration.getPermittedScopes());
    }

    @Override
    protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws ServletException,
            IOException {
        // handleInvalidRequest forwards on error or error_description but returns normally, so the
        // same test is repeated here to stop before a second response is written.
        handleInvalidRequest(request, response);
        if (request.getParameter("error_description") != null || request.getParameter("error") != null) {
            return;
        }
        String authorizationCode = request.getParameter(AUTHORIZATION_CODE);
        OidcAuthCode oidcAuthCode = null;
        String returnTo=null;
        try {
           // The code is resolved under the system user session key; an unknown code forwards and
           // returns, so oidcAuthCode is non-null past this block.
           oidcAuthCode = oAuthConfigService.getOidcAuthCode(authorizationCode,
                    new String[] {UserConstants.SYSTEM_USERSESSION_KEY.getGuid() });
        } catch (NoSuchObjectException e) {
            request.getRequestDispatcher(LOGIN_URI + "?invalid_auth_code=true").forward(request, response);
            return;
        }
        try {
            // The returned client is discarded; the call only confirms that the stored code's
            // client can still be loaded.
            oAuthConfigService.getClientByClientId(oidcAuthCode.getClientId(),
                    new String[] {UserConstants.SYSTEM_USERSESSION_KEY.getGuid() });
        } catch (NoSuchObjectException | PermissionDeniedException e) {
            request.getRequestDispatcher(LOGIN_URI + "?invalid_auth_code=true").forward(request, response);
            return;
        }
        // The original authorization parameters are stored URL-encoded. redirect_uri is echoed to
        // the token endpoint, which under OAuth 2.0 must match the value sent when the code was
        // issued. returnTo, if present, becomes the post-login target.
        Map<String, String> authParams=URLUtils.parseParameters(oidcAuthCode.getAuthParams());
        String redirectUri=authParams.get(REDIRECT_URI);
        if(authParams.containsKey(RETURN_TO)) {
            returnTo=authParams.get(RETURN_TO);
        }

        // Call oauth servlet endpoint to get the JWT token
        try (CloseableHttpClient httpClient = HttpClientBuilder.create().build()) {
            // The client id and code come from the stored record, not the raw request parameter,
            // while the secret and scope come from the ctfweb configuration read in init.
            List<NameValuePair> urlParameters=new ArrayList<>();
            urlParameters.add(new BasicNameValuePair(CLIENT_ID,oidcAuthCode.getClientId()));
            urlParameters.add(new BasicNameValuePair(GRANT_TYPE, GrantType.AUTHORIZATION_CODE.getValue()));
            urlParameters.add(new BasicNameValuePair(CLIENT_SECRET,clientSecret));
            urlParameters.add(new BasicNameValuePair(AUTHORIZATION_CODE, oidcAuthCode.getAuthCode()));
            urlParameters.add(new BasicNameValuePair(REDIRECT_URI, redirectUri));
            urlParameters.add(new BasicNameValuePair(SCOPE, clientScopes));
            HttpUriRequest postRequest= RequestBuilder.post().setEntity(new UrlEncodedFormEntity(urlParameters))
                    .setUri(TOKEN_SERVLET_URI).setHeader("Content-Type","application/x-www-form-urlencoded").build();

            // Only HTTP 200 counts as success, and any other status forwards to login. Both the
            // client and the response are closed by try-with-resources.
            try (CloseableHttpResponse postResponse = httpClient.execute(postRequest)) {
                if(postResponse.getStatusLine().getStatusCode()==HttpServletResponse.SC_OK) {
                    String accessToken = getAccessTokenFromString(postResponse.getEntity().getContent());
                    // setCookies reads the session and user session key through SessionManager, so
                    // it runs only after loginByClientId succeeds; a UserLoginException skips it.
                    String username = getUsernameFromAccessToken(accessToken);
                    try {
                        SessionManager.loginByClientId(request, username,accessToken);
                        setCookies(request, response);
                    } catch (UserLoginException e) {
                        request.getRequestDispatcher(LOGIN_URI + "?invalid_auth_code=true").forward(request, response);
                        return;
                    }
                    // redirect the user
                    if(!StringUtils.isEmpty(returnTo) && isLocalRedirect(returnTo, request)) {
                        response.sendRedirect(returnTo);
                    }
                    else {
                        response.sendRedirect("/ctf/workspace");
                    }
                }
                else {
                    request.getRequestDispatcher(LOGIN_URI + "?invalid_auth_code=true").forward(request, response);
                }
            }
        }
    }

    /**
     * A target containing any backslash is rejected. A target with no scheme or authority must
     * start with exactly one slash, so /ctf/page passes and page does not. //other.host/page
     * parses with an authority but no http(s) scheme, so it fails. An absolute URL needs http or
     * https and a host equal, ignoring case, to the request's server name. Targets that cannot be
     * parsed are rejected.
     */
    private static boolean isLocalRedirect(String target, HttpServletRequest request) {
        if (target.contains("\\")) {
            return false;
        }
        try {
            URI uri = new URI(target);
            if (uri.getScheme() == null && uri.getRawAuthority() == null) {
                return target.startsWith("/") && !target.startsWith("//");
            }
            return ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme()))
                    && request.getServerName().equalsIgnoreCase(uri.getHost());
        } catch (URISyntaxException e) {
            return false;
        }
    }

    /**
     * Forwards with the original query string so error and error_description reach the login page
     * as sent. Forward failures are swallowed, and the inner return only leaves this method.
     */
    private void handleInvalidRequest(HttpServletRequest request,HttpServletResponse response) {
        try {
            if (request.getParameter("error_description") != null
                    || request.getParameter("error") != null) {
                request.getRequestDispatcher(LOGIN_URI+"?"+request.getQueryString()).forward(request, response);
                return;
            }
        } catch (ServletException e) {
            // Do nothing
        } catch (IOException e) {
            // Do nothing
        }
    }

    @Override
    protected void doPost(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException,
            IOException {
        // Only GET handles the callback.
        resp.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
    }

    /**
     * Reads the access token from the JSON response of the token endpoint
     * @param inputStream
     * @return
     */
    private String getAccessTokenFromString(InputStream inputStream) {
        // Create JsonReader object
        JsonReader jsonReader = Json.createReader(new InputStreamReader(inputStream));
        // Get the JsonObject structure from JsonReader.
        return jsonReader.readObject().getString("access_token");

    }


    /**
     * Checks the token with the internal key set and the two fixed strings given to the verifier,
     * and returns the subject claim, or null when parsing or verification fails. The KeyGenerator
     * is looked up through CDI on every call, and the finally block destroys that instance on both
     * exit paths.
     */
    private String getUsernameFromAccessToken(String accessToken) {
        Instance<KeyGenerator> instance= CDI.current().select(KeyGenerator.class);
        KeyGenerator keyGenerator=instance.get();
        AccessTokenParser tokenParser = new SignedJwtAccessTokenVerifier(keyGenerator.getInternalKeySet(),
                "ctf",
                "urn:ctf:iss:tf-idp");
        try {
            ReadOnlyJWTClaimsSet claimSet = tokenParser.parse(accessToken);
            return claimSet.getSubject();
        } catch (AccessTokenParseException e) {
           return null;
        }
        finally {
            instance.destroy(keyGenerator);
        }
    }

    /**
     * AuthCookie receives the user session key's guid and the HTTP session id. A one-time token
     * for that key is then stored under SoapOneTimeToken. InvalidSessionKeyException is rethrown
     * as InvalidUserSessionException.
     */
    private void setCookies(HttpServletRequest req, HttpServletResponse resp) {
        String id = SessionManager.getSession(req).getId();
        UserSessionKey sessionKey = SessionManager.getUserSessionKey(req);
        AuthCookie.setAuthParams(sessionKey.getGuid(), id, resp);

        Cookie cookie = null;
        try {
            cookie = new TeamForgeCookie(ONE_TIME_TOKEN_KEY, ServiceUtil.getAuthenticationService().getOneTimeToken(
                    new UserSessionKey[] { sessionKey }));
        } catch (InvalidSessionKeyException e) {
            throw new InvalidUserSessionException();
        }
        // This is a session cookie
        cookie.setMaxAge(-1);
        // Path / sends the cookie to every path on the host, and HttpOnly hides it from page
        // scripts. The max age of -1 keeps it only until the browser closes.
        cookie.setPath("/");
        cookie.setHttpOnly(true);
        resp.addCookie(cookie);
    }
}
