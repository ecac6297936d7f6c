package com.galroto.ctf.idp.oauth;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.server.oauth.domain.OidcAuthCode;
import com.galroto.ctf.idp.Authentication;
import com.galroto.ctf.idp.Authorization;
import com.galroto.ctf.idp.AuthorizationClaimsSet;
import com.galroto.ctf.idp.AuthorizationService;
import com.galroto.ctf.idp.ClaimsSetService;
import com.galroto.ctf.idp.GrantAuthenticator;
import com.galroto.ctf.idp.IdpException;
import com.galroto.ctf.idp.InvalidClientException;
import com.galroto.ctf.idp.InvalidGrantException;
import com.galroto.ctf.idp.InvalidScopeException;
import com.galroto.ctf.idp.UnauthorizedClientException;
import com.galroto.ctf.idp.UnknownIdentityException;
import com.galroto.ctf.idp.UnsupportedGrantTypeException;
import com.galroto.ctf.idp.UsernamePasswordCredentials;
import com.galroto.ctf.idp.oauth.util.OAuthIdpUtil;
import com.galroto.ctf.oauth.service.OAuthConfigService;
import com.nimbusds.jwt.ReadOnlyJWTClaimsSet;
import com.nimbusds.oauth2.sdk.AccessTokenResponse;
import com.nimbusds.oauth2.sdk.AuthorizationCodeGrant;
import com.nimbusds.oauth2.sdk.AuthorizationGrant;
import com.nimbusds.oauth2.sdk.GrantType;
import com.nimbusds.oauth2.sdk.OAuth2Error;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.SerializeException;
import com.nimbusds.oauth2.sdk.TokenErrorResponse;
import com.nimbusds.oauth2.sdk.TokenRequest;
import com.nimbusds.oauth2.sdk.auth.ClientAuthentication;
import com.nimbusds.oauth2.sdk.auth.ClientSecretBasic;
import com.nimbusds.oauth2.sdk.auth.ClientSecretPost;
import com.nimbusds.oauth2.sdk.http.ServletUtils;
import com.nimbusds.oauth2.sdk.id.Identifier;
import com.nimbusds.oauth2.sdk.token.AccessToken;
import com.nimbusds.oauth2.sdk.token.BearerAccessToken;
import com.nimbusds.oauth2.sdk.util.URLUtils;
import com.nimbusds.openid.connect.sdk.AuthenticationRequest;
import com.nimbusds.openid.connect.sdk.OIDCAccessTokenResponse;
import com.jalvinex.sf.common.user.UserConstants;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The wildcard mapping sends every sub-path here, and doGet and doPost pick the handler by
 * comparing getPathInfo with fixed strings.
 */
@WebServlet(value = { "/auth/token/*" })
public class TokenServlet extends HttpServlet {

    private static final long serialVersionUID = -2581651990759674016L;

    // Injected collaborators. A servlet instance serves many requests at once, so these are the
    // only instance fields and no request data is stored on the object.
    @Inject
    private AuthorizationService authorizationService;
    @Inject
    private TokenGenerator tokenGenerator;
    @Inject
    private ClaimsSetService claimsSetService;
    @Inject
    private TokenRequestParser tokenRequestParser;
    @Inject
    private GrantAuthenticatorFactory grantAuthenticatorFactory;
    @Inject
    private OAuthConfigService oAuthConfigService;
    @Inject
    private OAuthIdpUtil oAuthUtil;

    // Maps client authentication to credentials. HTTP Basic and form-posted secrets yield the
    // client id plus secret. With no client authentication but a client_id parameter, the secret
    // is null. Anything else becomes UnknownIdentityException, which is answered with
    // invalid_client.
    private static UsernamePasswordCredentials getClientCredentials(TokenRequest request) throws UnknownIdentityException {
        ClientAuthentication auth = request.getClientAuthentication();
        // ClientSecretBasic is tested first, but the request carries a single ClientAuthentication
        // object, so the order of these branches does not affect which secret is used.
        if (auth instanceof ClientSecretBasic) {
            return new UsernamePasswordCredentials(
                    auth.getClientID().getValue(),
                    ((ClientSecretBasic) auth).getClientSecret().getValue());
        } else if (auth instanceof ClientSecretPost) {
            return new UsernamePasswordCredentials(
                    auth.getClientID().getValue(),
                    ((ClientSecretPost) auth).getClientSecret().getValue());
        }
        if (auth == null && request.getClientID() != null) {
            return new UsernamePasswordCredentials(request.getClientID().getValue(), null);
        }
        throw new UnknownIdentityException();
    }


    // A request without scope yields an empty list, never null.
    private Collection<String> getScopes(Scope scopesObject) {
        ArrayList<String> scopes = new ArrayList<>();
        if (scopesObject != null) {
            scopes.addAll(scopesObject.stream().map(Identifier::getValue).collect(Collectors.toList()));
        }
        return scopes;
    }

    // Answers a token request in two phases, parsing and then processing. Each path through both
    // phases writes exactly one HTTP response, either a token response or a TokenErrorResponse,
    // and no exception other than IOException leaves the method.
    private void handleTokenRequest(HttpServletRequest request, HttpServletResponse response) throws IOException {
        TokenRequest tokenRequest;

        // Parser failures are answered before any authentication. Malformed requests get
        // invalid_request, and unrecognised grant types get invalid_grant.
        try {
            tokenRequest = tokenRequestParser.parse(request);
        } catch (ParseException | IllegalArgumentException e) {
            ServletUtils.applyHTTPResponse(new TokenErrorResponse(OAuth2Error.INVALID_REQUEST).toHTTPResponse(), response);
            return;
        } catch (InvalidGrantException e) {
            ServletUtils.applyHTTPResponse(new TokenErrorResponse(OAuth2Error.INVALID_GRANT).toHTTPResponse(), response);
            return;
        }

        try {
            AuthorizationGrant grant = tokenRequest.getAuthorizationGrant();
            // The authenticator is chosen from the grant type before any credentials are checked.
            // Anything thrown here is mapped by the same catch list as the authentication and
            // authorization calls below.
            GrantAuthenticator grantAuthenticator = grantAuthenticatorFactory.getGrantAuthenticator(grant.getType());
            // Authentication must succeed before authorization. The scopes checked by authorize
            // are the ones from the token request.
            Authentication authentication = authorizationService.authenticate(
                    getClientCredentials(tokenRequest),
                    grant.getType().getValue(),
                    new AuthenticationParametersImpl(grant.toParameters()),
                    grantAuthenticator);
            Authorization authorization = authorizationService.authorize(authentication, getScopes(tokenRequest.getScope()));
            // For the authorization-code grant, the scopes and ID token come from the
            // authorization request stored with the code, not from this token request. The cast
            // holds because only AuthorizationCodeGrant reports this type.
            if (grant.getType().equals(GrantType.AUTHORIZATION_CODE)) {
                AuthorizationCodeGrant authorizationCodeGrant = (AuthorizationCodeGrant) grant;

                // The stored-code lookup and the delete both run under the system user session key
                // rather than any session belonging to the caller.
                String systemUserSessionKey = UserConstants.SYSTEM_USERSESSION_KEY.getGuid();

                //Read oidcAuthCode and find the corresponding authz request
                OidcAuthCode oidcAuthCode = oAuthConfigService.getOidcAuthCode(
                        authorizationCodeGrant.getAuthorizationCode().getValue(),
                        new String[]{systemUserSessionKey});

                // Any ParseException from re-parsing the stored parameters is answered with
                // invalid_grant by the last catch.
                AuthenticationRequest authRequest =
                        AuthenticationRequest.parse(URLUtils.parseParameters(oidcAuthCode.getAuthParams()));

                // These scopes come from the original authorization request, so they can differ
                // from the list passed to authorize above. The access token and the ID token are
                // both built from this claims set.
                List<String> authenticationScopes = authRequest.getScope().toStringList();
                AuthorizationClaimsSet claimsSet = claimsSetService.createClaimsSet(authorization, authenticationScopes);

                AccessToken accessToken = new BearerAccessToken(tokenGenerator.createJwtAccessToken(claimsSet));
                // The two null arguments leave out the refresh token and the custom parameters.
                // The ID token generator also receives the stored authorization request.
                OIDCAccessTokenResponse accessTokenResponse =  new OIDCAccessTokenResponse(accessToken, null,
                        tokenGenerator.cretateJwtIdToken(claimsSet, authRequest), null);
                // The code is deleted only after both tokens are built. If any earlier step
                // throws, the stored code remains.
                oAuthConfigService.deleteOidcAuthCode(oidcAuthCode.getSurrogateId(), new String[]{systemUserSessionKey});
                ServletUtils.applyHTTPResponse(accessTokenResponse.toHTTPResponse(), response);
            } else {
                // Other grants get claims without authentication scopes and a response without an
                // ID token.
                AuthorizationClaimsSet claimsSet = claimsSetService.createClaimsSet(authorization, null);
                AccessToken accessToken = new BearerAccessToken(tokenGenerator.createJwtAccessToken(claimsSet));
                // No refresh token is issued for these grants either.
                AccessTokenResponse accessTokenResponse =  new AccessTokenResponse(accessToken, null);
                ServletUtils.applyHTTPResponse(accessTokenResponse.toHTTPResponse(), response);
            }
        } catch (UnknownIdentityException | InvalidClientException e) {
            ServletUtils.applyHTTPResponse(new TokenErrorResponse(OAuth2Error.INVALID_CLIENT).toHTTPResponse(), response);
        } catch (UnauthorizedClientException e) {
            ServletUtils.applyHTTPResponse(new TokenErrorResponse(OAuth2Error.UNAUTHORIZED_CLIENT).toHTTPResponse(), response);
        } catch (InvalidGrantException e) {
            ServletUtils.applyHTTPResponse(new TokenErrorResponse(OAuth2Error.INVALID_GRANT).toHTTPResponse(), response);
        } catch (UnsupportedGrantTypeException e) {
            ServletUtils.applyHTTPResponse(new TokenErrorResponse(OAuth2Error.UNSUPPORTED_GRANT_TYPE).toHTTPResponse(), response);
        } catch (InvalidScopeException e) {
            ServletUtils.applyHTTPResponse(new TokenErrorResponse(OAuth2Error.INVALID_SCOPE).toHTTPResponse(), response);
        } catch (IdpException e) {
            ServletUtils.applyHTTPResponse(new TokenErrorResponse(OAuth2Error.INVALID_REQUEST).toHTTPResponse(), response);
        } catch (SerializeException e) {
            ServletUtils.applyHTTPResponse(new TokenErrorResponse(OAuth2Error.SERVER_ERROR).toHTTPResponse(), response);
        } catch (NoSuchObjectException e) {
            ServletUtils.applyHTTPResponse(new TokenErrorResponse(OAuth2Error.INVALID_REQUEST).toHTTPResponse(), response);
        } catch (ParseException e) {
            ServletUtils.applyHTTPResponse(new TokenErrorResponse(OAuth2Error.INVALID_GRANT).toHTTPResponse(), response);
        }
    }


    // A missing or empty token is rejected before decoding. An empty aud is passed on as null, the
    // same as an absent parameter. Valid tokens are echoed as their JSON claims, tokens that fail
    // validation get access_denied, and undecodable ones get invalid_request.
    private void handleTokenDumpRequest(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String token = request.getParameter("token");
        if (token == null || token.isEmpty()) {
            ServletUtils.applyHTTPResponse(new TokenErrorResponse(OAuth2Error.INVALID_REQUEST).toHTTPResponse(), response);
        } else {
            String expectedAudience = request.getParameter("aud");
            if ("".equals(expectedAudience)) {
                expectedAudience = null;
            }

            try {
                // The java.text.ParseException caught below is the JWT library's claims-set
                // parsing failure. It is distinct from the OAuth ParseException imported for the
                // token request.
                ReadOnlyJWTClaimsSet claimsSet = tokenGenerator.decodeJwt(token).getJWTClaimsSet();
                if (tokenGenerator.isValid(claimsSet, expectedAudience)) {
                    // No status is set on success, so the servlet container's default of 200
                    // applies and the claims are written as one line of JSON.
                    response.setContentType("application/json;charset=UTF-8");
                    response.getWriter().println(claimsSet.toJSONObject().toString());
                } else {
                    ServletUtils.applyHTTPResponse(new TokenErrorResponse(OAuth2Error.ACCESS_DENIED).toHTTPResponse(), response);
                }
            } catch (IdpException | java.text.ParseException e) {
                ServletUtils.applyHTTPResponse(new TokenErrorResponse(OAuth2Error.INVALID_REQUEST).toHTTPResponse(), response);
            }
        }
    }

    // Writes the key set from the token generator as a JWK set document. Unlike the other
    // handlers, it has no error branch of its own.
    private void handleTokenKeysetRequest(HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.setContentType("application/jwk-set+json;charset=UTF-8");
        response.getWriter().println(tokenGenerator.getKeySet().toJSONObject().toString());
    }

    // GET serves only the key set, and every other GET path receives invalid_request.
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // getPathInfo is null for the bare servlet path, so that request falls through to
        // invalid_request.
        if ("/keyset".equals(request.getPathInfo())) {
            handleTokenKeysetRequest(request, response);
        } else {
            ServletUtils.applyHTTPResponse(new TokenErrorResponse(OAuth2Error.INVALID_REQUEST).toHTTPResponse(), response);
        }
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // Any other POST path, including none, is handled as a token request.
        if ("/dump".equals(request.getPathInfo())) {
            handleTokenDumpRequest(request, response);
        } else if ("/keyset".equals(request.getPathInfo())) {
            ServletUtils.applyHTTPResponse(new TokenErrorResponse(OAuth2Error.INVALID_REQUEST).toHTTPResponse(), response);
        } else {
            handleTokenRequest(request, response);
        }
    }
}
