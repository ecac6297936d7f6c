/*
 * Turns an incoming token-endpoint servlet request into a nimbus TokenRequest, accepting four
 * custom grant types as well as password, authorization code and client credentials. The servlet
 * request is converted by ServletUtils and wrapped in HttpRequestWithStaticGrant. That wrapper
 * forwards each overridden method to the converted request, and can also replace grant_type in the
 * query parameters. For a custom grant, parse sets that replacement to client_credentials so
 * nimbus's own TokenRequest.parse extracts the endpoint, client authentication and scope. It then
 * builds a new TokenRequest around the custom grant object. Standard grants are parsed directly,
 * and any other value is rejected.
 */
package com.galroto.ctf.idp.oauth;

import com.galroto.ctf.idp.InvalidGrantException;
import com.nimbusds.oauth2.sdk.GrantType;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.TokenRequest;
import com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.nimbusds.oauth2.sdk.http.HTTPResponse;
import com.nimbusds.oauth2.sdk.http.ServletUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import javax.enterprise.context.Dependent;
import javax.mail.internet.ContentType;
import javax.servlet.http.HttpServletRequest;

import net.minidev.json.JSONObject;

/**
 * This class is a container of hacks allowing support for custom grant types in the OAuth flow. nimbus goes through
 * great lengths validating the incoming request rightfully so, but we have to "wrap" it and pretend the custom grant
 * types match standard grants.
 *
 */
@Dependent
public class TokenRequestParserImpl implements TokenRequestParser {

    /**
     * Wrapper whose only change in behaviour is in getQueryParameters. The overridden methods read
     * and write only the wrapped request, never the GET method and placeholder URL handed to the
     * superclass.
     */
    private static class HttpRequestWithStaticGrant extends HTTPRequest {

        /**
         * Supplies the URL the superclass constructor requires. The checked MalformedURLException
         * is rethrown unchecked so the call can sit inside the super(...) argument list, where a
         * try block is not allowed.
         */
        private static URL createDummyUrl() {
            try {
                return new URL("http://notused"); // parameter not used due to override
            } catch (MalformedURLException x) {
                throw new RuntimeException(x);
            }
        }

        private final HTTPRequest request;
        /**
         * Null until setGrantTypeOverride is called; while null, getQueryParameters passes the
         * client's grant_type through unchanged.
         */
        private String grantTypeOverride;

        public void setGrantTypeOverride(String grantTypeOverride) {
            this.grantTypeOverride = grantTypeOverride;
        }

        public HttpRequestWithStaticGrant(HTTPRequest request) {
            super(Method.GET, createDummyUrl());
            this.request = request;
        }

        /**
         * Writes the override into the map obtained from the wrapped request. For example,
         * grant_type=jsession-style custom values are reported to nimbus as client_credentials,
         * while every other parameter is left as it is.
         */
        @Override
        public Map<String, String> getQueryParameters() {
            Map<String, String> parameters = request.getQueryParameters();
            if (grantTypeOverride != null) {
                parameters.put("grant_type", grantTypeOverride);
            }
            return parameters;
        }

        /*
         * The rest of methods are delegated
         */
        @Override
        public Method getMethod() {
            // Returning the wrapped request's method means checks made during parsing see the real
            // HTTP method rather than the GET given to the superclass.
            return request.getMethod();
        }


        /**
         * Anything reading the URL, such as the endpoint URI taken by nimbus, gets the real
         * request's URL and not the placeholder.
         */
        @Override
        public URL getURL() {
            return request.getURL();
        }


        @Override
        public void ensureMethod(Method expectedMethod) throws ParseException {
            request.ensureMethod(expectedMethod);
        }


        @Override
        public String getAuthorization() {
            return request.getAuthorization();
        }


        @Override
        public void setAuthorization(String authz) {
            request.setAuthorization(authz);
        }


        @Override
        public String getAccept() {
            return request.getAccept();
        }


        @Override
        public void setAccept(String accept) {
            request.setAccept(accept);
        }


        @Override
        public String getQuery() {
            return request.getQuery();
        }


        @Override
        public void setQuery(String query) {
            request.setQuery(query);
        }


        @Override
        public JSONObject getQueryAsJSONObject() throws ParseException {
            return request.getQueryAsJSONObject();
        }


        @Override
        public String getFragment() {
            return request.getFragment();
        }


        @Override
        public void setFragment(String fragment) {
            request.setFragment(fragment);
        }


        @Override
        public int getConnectTimeout() {
            return request.getConnectTimeout();
        }


        @Override
        public void setConnectTimeout(int connectTimeout) {
            request.setConnectTimeout(connectTimeout);
        }


        @Override
        public int getReadTimeout() {
            return request.getReadTimeout();
        }


        @Override
        public void setReadTimeout(int readTimeout) {
            request.setReadTimeout(readTimeout);
        }


        @Override
        public HttpURLConnection toHttpURLConnection() throws IOException {
            return request.toHttpURLConnection();
        }


        @Override
        public HTTPResponse send() throws IOException {
            return request.send();
        }


        @Override
        public ContentType getContentType() {
            return request.getContentType();
        }


        @Override
        public void setContentType(ContentType ct) {
            request.setContentType(ct);
        }


        @Override
        public void setContentType(String ct) throws ParseException {
            request.setContentType(ct);
        }


        @Override
        public void ensureContentType() throws ParseException {
            request.ensureContentType();
        }


        @Override
        public void ensureContentType(ContentType contentType) throws ParseException {
            request.ensureContentType(contentType);
        }


        @Override
        public String getHeader(String name) {
            return request.getHeader(name);
        }


        @Override
        public void setHeader(String name, String value) {
            request.setHeader(name, value);
        }


        @Override
        public Map<String, String> getHeaders() {
            return request.getHeaders();
        }

    }

    /**
     * Returns a TokenRequest whose grant matches the grant_type parameter. Unknown or absent grant
     * types raise InvalidGrantException, and nimbus's ParseException propagates for requests it
     * rejects.
     */
    @Override
    public TokenRequest parse(final HttpServletRequest servletRequest) throws ParseException, IOException,
    InvalidGrantException {
        HttpRequestWithStaticGrant request = new HttpRequestWithStaticGrant(ServletUtils.createHTTPRequest(servletRequest));

        // ugly workaround to avoid nimbus barfing on invalid grant type
        String grantType = request.getQueryParameters().get("grant_type");
        // Read before any override is set, so the custom grant parse methods below receive the
        // parameters the caller sent.
        Map<String, String> params = request.getQueryParameters();

        TokenRequest requestWithFakeGrantType = null;
        // For the four custom grants, nimbus parses the request as if it were client_credentials.
        // This lets it still validate and extract the endpoint URI, client authentication and
        // scope, and the client_credentials grant it produces is discarded below.
        if (JSessionAuthorizationGrant.GRANT_TYPE.getValue().equals(grantType)
                || ScmAdminRequestKeyAuthorizationGrant.GRANT_TYPE.getValue().equals(grantType)
                || ScmViewerRequestKeyAuthorizationGrant.GRANT_TYPE.getValue().equals(grantType)
                || OAuthTokenAuthorizationGrant.GRANT_TYPE.getValue().equals(grantType)) {
            request.setGrantTypeOverride(GrantType.CLIENT_CREDENTIALS.getValue());
            requestWithFakeGrantType = TokenRequest.parse(request);
        }

        // requestWithFakeGrantType is non-null in each of these four branches because the same
        // four comparisons assigned it above. The JSession grant is built with no parameters,
        // while the other three custom grants read theirs from params.
        if (JSessionAuthorizationGrant.GRANT_TYPE.getValue().equals(grantType)) {
            return new TokenRequest(requestWithFakeGrantType.getEndpointURI(),
                    requestWithFakeGrantType.getClientAuthentication(),
                    new JSessionAuthorizationGrant(), requestWithFakeGrantType.getScope());
        } else if (ScmAdminRequestKeyAuthorizationGrant.GRANT_TYPE.getValue().equals(grantType)) {
            return new TokenRequest(requestWithFakeGrantType.getEndpointURI(),
                    requestWithFakeGrantType.getClientAuthentication(),
                    ScmAdminRequestKeyAuthorizationGrant.parse(params), requestWithFakeGrantType.getScope());
        } else if (ScmViewerRequestKeyAuthorizationGrant.GRANT_TYPE.getValue().equals(grantType)) {
            return new TokenRequest(requestWithFakeGrantType.getEndpointURI(),
                    requestWithFakeGrantType.getClientAuthentication(),
                    ScmViewerRequestKeyAuthorizationGrant.parse(params), requestWithFakeGrantType.getScope());
        } else if (OAuthTokenAuthorizationGrant.GRANT_TYPE.getValue().equals(grantType)) {
            return new TokenRequest(requestWithFakeGrantType.getEndpointURI(),
                    requestWithFakeGrantType.getClientAuthentication(),
                    OAuthTokenAuthorizationGrant.parse(params), requestWithFakeGrantType.getScope());
        } else if (GrantType.PASSWORD.getValue().equals(grantType)
                || GrantType.AUTHORIZATION_CODE.getValue().equals(grantType)
                || GrantType.CLIENT_CREDENTIALS.getValue().equals(grantType)) {
            return TokenRequest.parse(request);
        } else {
            // Also reached when grant_type is missing, which gives the message "Invalid grant type
            // : null".
            throw new InvalidGrantException("Invalid grant type : " + grantType);
        }
    }
}
