/*
 * Integration tests that drive the running server's identity provider over HTTP, acting as a
 * relying party, a browser and an administrator. A static setup step loads the client secrets and
 * the scmadmin password and gets an admin bearer token by the password grant. The admin token is
 * used through `rest` to register OAuth clients and to configure SAML. Each test then walks its
 * flow with `get` and `post` on a per-instance cookie-keeping `browser` that never follows
 * redirects, so it can assert on `Location` headers. Tokens are checked against the published key
 * set by `verified`, and SAML responses are built and signed locally by `samlResponse`.
 */
package com.galroto.ctf.idp.oauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jwt.ReadOnlyJWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.onelogin.saml2.util.Constants;
import com.onelogin.saml2.util.Util;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Properties;
import java.util.UUID;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The identity provider and single sign-on of the started server, as a relying party and a browser use them: the
 * authorization-code flow through the login and consent views, the token endpoint's grants, key set and dump,
 * and the sign-on into /sf by the session token servlet and a SAML response signed by a test identity provider's key,
 * whose logout callback ends the /sf session. The OIDC callback of /sf posts the code to the fixed token address
 * of port 8080, so it is not driven here.
 */
public class IdentityProviderIT {

    /**
     * A port offset of 10 gives 8090, and an unset variable gives 8080. A value that is not an
     * integer makes `parseInt` throw while the class initialises, so no test runs.
     */
    private static final int PORT = 8080 + Integer.parseInt(System.getenv().getOrDefault("CTF_PORT_OFFSET", "0"));
    private static final String BASE = "http://localhost:" + PORT;
    private static final String REDIRECT = BASE + "/rp/callback";
    private static final String LOGGED_OUT = BASE + "/rp/loggedout";

    /**
     * These three statics are filled once by `adminToken()` before any test, and every test
     * instance shares them.
     */
    private static String password;
    private static Properties secrets = new Properties();
    private static String adminToken;

    /**
     * JUnit 4 makes a new instance for each test method, so each test starts with an empty cookie
     * jar. Cookies set during one test, such as the sign-in cookie, carry over to that test's
     * later requests only. `Redirect.NEVER` keeps each 302 as the response, so its `Location` can
     * be asserted.
     */
    private HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager())
            .followRedirects(HttpClient.Redirect.NEVER).build();

    /**
     * The order matters. The secrets and the password must be loaded before the token request uses
     * them.
     */
    @BeforeClass
    public static void adminToken() throws Exception {
        try (InputStream in = new FileInputStream("target/oauth-client-secrets.properties")) {
            secrets.load(in);
        }
        password = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("target/scmadmin.password")),
                StandardCharsets.UTF_8).trim();
        // A throwaway instance is made because `post` is an instance method and this method is
        // static. The password is form-encoded, but the client secret goes in as it is.
        HttpResponse<String> token = new IdentityProviderIT().post("/oauth/auth/token", "grant_type=password&client_id=api-client"
                + "&client_secret=" + secrets.getProperty("api-client") + "&username=scmadmin&password=" + enc(password)
                + "&scope=urn:ctf:services:ctf");
        // The body is the assertion message, so a refused grant shows the server's error.
        assertEquals(token.body(), 200, token.statusCode());
        // Every `rest` call, and the token grant test, relies on this admin access token.
        adminToken = json(token.body()).getAsString("access_token");
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static JSONObject json(String s) {
        return (JSONObject) JSONValue.parse(s);
    }

    private HttpResponse<String> get(String path) throws Exception {
        // A full address, such as a `Location` taken from a redirect, is sent as given. A path is
        // appended to `BASE`.
        return browser.send(HttpRequest.newBuilder(URI.create(path.startsWith("http") ? path : BASE + path)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    private HttpResponse<String> post(String path, String form) throws Exception {
        // Every form post goes through the shared `browser`, so it sends and stores cookies. Each
        // carries the same `Referer` under /sf/ and the form content type.
        return browser.send(HttpRequest.newBuilder(URI.create(BASE + path)).header("Content-Type",
                "application/x-www-form-urlencoded").header("Referer", BASE + "/sf/").POST(
                HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * A fresh client with no cookie handler is used, so these calls are authorised only by the
     * admin bearer token and never touch the browser's session.
     */
    private static HttpResponse<String> rest(String method, String path, String body) throws Exception {
        HttpRequest.Builder r = HttpRequest.newBuilder(URI.create(BASE + "/ctfrest" + path))
                .header("Authorization", "Bearer " + adminToken).header("Content-Type", "application/json");
        // A null body gives an empty publisher, which is how the GET and DELETE calls are sent.
        r.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        return HttpClient.newHttpClient().send(r.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** The surrogate id of the named item of an OAuth administration list (grant types, services). */
    private static int idOf(String list, String field, String value) throws Exception {
        // Only the first fifty entries are fetched. An item past them is not searched and ends in
        // the `AssertionError` below.
        for (Object item : (JSONArray) json(rest("GET", "/oauth/v1/" + list + "?count=50", null).body()).get("items")) {
            if (value.equals(((JSONObject) item).getAsString(field))) {
                // The JSON parser may give any `Number` subtype, so the id is read through
                // `Number.intValue`.
                return ((Number) ((JSONObject) item).get("id")).intValue();
            }
        }
        throw new AssertionError(value + " not in " + list);
    }

    /** Registers a client through the OAuth administration; answers its id and secret. */
    private static JSONObject registerClient(String grantType, String redirectUris) throws Exception {
        // The grant type doubles as the client's description. The token lifetime is 600 seconds,
        // and each client gets the services `ctf` and `soap60`. `redirectUris` is one
        // comma-separated string, for example the callback and the logged-out address joined by ",
        // ".
        HttpResponse<String> client = rest("POST", "/oauth/v1/clients", "{\"clientDescription\":\"" + grantType
                + "\",\"tokenLifetime\":600,\"grantTypes\":[" + idOf("granttypes", "grantType", grantType)
                + "],\"services\":[" + idOf("services", "serviceId", "ctf") + "," + idOf("services", "serviceId", "soap60")
                + "],\"licenseTypes\":[],\"redirectUris\":\"" + redirectUris + "\"}");
        // The created client's JSON carries `clientId` and `clientSecret`, which the tests read
        // back.
        assertEquals(client.body(), 201, client.statusCode());
        return json(client.body());
    }

    /** The value of the hidden field of a view's form, form-encoded as a browser posts it. */
    private static String hidden(String page, String name) {
        // With `(?s)` and a greedy leading `.*`, the last field of that name on the page is the
        // one taken. If no field matches, the whole page is encoded instead. Escaped ampersands
        // are turned back before encoding, so `a=1&amp;b=2` becomes `a%3D1%26b%3D2`.
        return enc(page.replaceFirst("(?s).*name=\"" + name + "\" value=\"([^\"]*)\".*", "$1").replace("&amp;", "&"));
    }

    /** Verifies the token against the published key set and answers its claims. */
    private ReadOnlyJWTClaimsSet verified(String token) throws Exception {
        // The key set is fetched again on every call. The key is looked up by key id "1".
        RSAKey key = (RSAKey) JWKSet.parse(get("/oauth/auth/token/keyset").body()).getKeyByKeyId("1");
        SignedJWT jwt = SignedJWT.parse(token);
        // On a bad signature, the failing token itself is the assertion message.
        assertTrue(token, jwt.verify(new RSASSAVerifier(key.toRSAPublicKey())));
        assertEquals("urn:ctf:iss:tf-idp", jwt.getJWTClaimsSet().getIssuer());
        return jwt.getJWTClaimsSet();
    }

    @Test
    public void authorizationCodeFlowGivesVerifiedTokensAndLogoutEndsTheIdpSession() throws Exception {
        // Both addresses are registered, so the authorize request may use the callback and the
        // logout may return to the logged-out page.
        JSONObject client = registerClient("authorization_code", REDIRECT + ", " + LOGGED_OUT);
        String clientId = client.getAsString("clientId");
        // The state `st1` and the nonce `n1` are checked later, in the redirect and in the ID
        // token.
        String authorize = "/oauth/oidc/authorize?response_type=code&client_id=" + clientId + "&redirect_uri="
                + enc(REDIRECT) + "&scope=openid%20email&state=st1&nonce=n1";
        // The browser has no identity-provider session yet, so the login view is shown, not the
        // consent view.
        HttpResponse<String> login = get(authorize);
        assertTrue(login.body(), login.body().contains("name=\"password\""));
        // `returnToUrl` carries the authorize request through the login post.
        String returnTo = hidden(login.body(), "returnToUrl");

        HttpResponse<String> wrong = post("/oauth/oidc/login", "returnToUrl=" + returnTo + "&username=scmadmin&password=wrong");
        assertTrue(wrong.body(), wrong.body().contains("Invalid Login. Please contact teamforge to resolve login issues."));
        // The retry takes `returnToUrl` from the error page rather than reusing the first one.
        HttpResponse<String> consent = post("/oauth/oidc/login", "returnToUrl=" + hidden(wrong.body(), "returnToUrl")
                + "&username=scmadmin&password=" + enc(password));
        assertTrue(consent.body(), consent.body().contains("Authorize " + clientId));
        // `queryString` on the consent view carries the authorize request into `processauthorize`.
        String query = hidden(consent.body(), "queryString");
        // A denial sends the browser to the /sf login page, not to the client's redirect address.
        HttpResponse<String> denied = post("/oauth/oidc/processauthorize", "submittedValue=deny&queryString=" + query);
        assertEquals(BASE + "/sf/sfmain/do/login", denied.headers().firstValue("Location").get());
        String location = post("/oauth/oidc/processauthorize", "submittedValue=allow&queryString=" + query)
                .headers().firstValue("Location").get();
        // The redirect carries the code first and the state last, for example
        // `/rp/callback?code=abc&state=st1`.
        assertTrue(location, location.startsWith(REDIRECT + "?code=") && location.endsWith("&state=st1"));

        // The code is everything after `code=` up to the next `&`. The same `exchange` string is
        // sent again at the end to test that a code cannot be reused.
        String exchange = "grant_type=authorization_code&code=" + location.replaceFirst(".*code=([^&]+).*", "$1")
                + "&redirect_uri=" + enc(REDIRECT) + "&client_id=" + clientId + "&client_secret="
                + client.getAsString("clientSecret") + "&scope=urn:ctf:services:ctf";
        HttpResponse<String> tokens = post("/oauth/auth/token", exchange);
        assertEquals(tokens.body(), 200, tokens.statusCode());
        // The ID token's subject, audience and nonce must match the signed-in user, the client and
        // the nonce sent to authorize.
        ReadOnlyJWTClaimsSet id = verified(json(tokens.body()).getAsString("id_token"));
        assertEquals("scmadmin", id.getSubject());
        assertEquals(clientId, id.getAudience().get(0));
        assertEquals("n1", id.getClaim("nonce"));
        String accessToken = json(tokens.body()).getAsString("access_token");
        // The scope `urn:ctf:services:ctf` makes the access token's audience `ctf`.
        assertEquals("ctf", verified(accessToken).getAudience().get(0));
        // The second exchange of the same code is refused with `invalid_grant`.
        assertTrue(post("/oauth/auth/token", exchange).body().contains("\"error\":\"invalid_grant\""));

        // A cookie-less client shows that the access token alone authorises the REST call.
        HttpResponse<String> myself = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(
                BASE + "/ctfrest/foundation/v1/users/myself")).header("Authorization", "Bearer " + accessToken).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals("scmadmin", json(myself.body()).getAsString("username"));

        // Swapping /authorize for /login with the same query shows the consent view straight away,
        // because the browser still holds its sign-in cookie.
        assertTrue(get(authorize.replace("/authorize", "/login")).body().contains("Authorize " + clientId));
        // The logout must redirect to the registered `returnTo` address.
        HttpResponse<String> logout = get("/oauth/oidc/logout?client_id=" + clientId + "&returnTo=" + enc(LOGGED_OUT));
        assertEquals(LOGGED_OUT, logout.headers().firstValue("Location").get());
        // After logout, the same login request shows the password form again, so the
        // identity-provider session has ended.
        assertTrue(get(authorize.replace("/authorize", "/login")).body().contains("name=\"password\""));
    }

    /** A logout that names no address to return to is refused as a bad request, not with a server error. */
    @Test
    public void aLogoutWithoutItsReturnAddressIsABadRequest() throws Exception {
        // Only `client_id` is sent, with no `returnTo`.
        HttpResponse<String> logout = get("/oauth/oidc/logout?client_id=ctfweb");
        assertEquals(logout.body(), 400, logout.statusCode());
    }

    @Test
    public void grantsAnswerTheirTokensAndRefuseWrongSecretsAndUnknownGrants() throws Exception {
        // An empty redirect list is enough, because this grant uses no browser redirect.
        JSONObject client = registerClient("urn:ctf:grant_type:token", "");
        // The string ends with `client_secret=`, so appending the real secret or "wrong" completes
        // it. The grant swaps the admin's ctf token for one scoped to soap60.
        String exchange = "grant_type=urn:ctf:grant_type:token&client_id=" + client.getAsString("clientId")
                + "&scope=urn:ctf:services:soap60&access_token=" + adminToken + "&client_secret=";
        HttpResponse<String> soap = post("/oauth/auth/token", exchange + client.getAsString("clientSecret"));
        ReadOnlyJWTClaimsSet claims = verified(json(soap.body()).getAsString("access_token"));
        assertEquals("scmadmin", claims.getSubject());
        assertEquals("soap60", claims.getAudience().get(0));
        // A wrong secret is answered with 400 and `unauthorized_client`.
        HttpResponse<String> wrong = post("/oauth/auth/token", exchange + "wrong");
        assertEquals(400, wrong.statusCode());
        assertTrue(wrong.body(), wrong.body().contains("\"error\":\"unauthorized_client\""));
        // api-client's real secret is sent with the implicit grant, and the grant is refused with
        // `invalid_grant`.
        assertTrue(post("/oauth/auth/token", "grant_type=implicit&client_id=api-client&client_secret="
                + secrets.getProperty("api-client")).body().contains("\"error\":\"invalid_grant\""));

        // The dump decodes the admin's ctf token when asked for audience `ctf`. Asked for
        // `soap60`, the same token gets `access_denied`.
        assertTrue(post("/oauth/auth/token/dump", "aud=ctf&token=" + adminToken).body().contains("\"sub\":\"scmadmin\""));
        assertTrue(post("/oauth/auth/token/dump", "aud=soap60&token=" + adminToken).body().contains("\"error\":\"access_denied\""));
    }

    /** A client whose tokens live thirty days gets a token that is valid now and expires thirty days on. */
    @Test
    public void aClientWithThirtyDayTokensGetsATokenValidForThirtyDays() throws Exception {
        // A `tokenLifetime` of 2592000 seconds is 30 × 24 × 3600, that is, thirty days.
        HttpResponse<String> registered = rest("POST", "/oauth/v1/clients", "{\"clientDescription\":\"thirty days\",\"tokenLifetime\":2592000,"
                + "\"grantTypes\":[" + idOf("granttypes", "grantType", "urn:ctf:grant_type:token") + "],\"services\":["
                + idOf("services", "serviceId", "soap60") + "],\"licenseTypes\":[],\"redirectUris\":\"\"}");
        assertEquals(registered.body(), 201, registered.statusCode());
        JSONObject client = json(registered.body());
        HttpResponse<String> soap = post("/oauth/auth/token", "grant_type=urn:ctf:grant_type:token&client_id=" + client.getAsString("clientId")
                + "&scope=urn:ctf:services:soap60&access_token=" + adminToken + "&client_secret=" + client.getAsString("clientSecret"));
        String token = json(soap.body()).getAsString("access_token");
        ReadOnlyJWTClaimsSet claims = verified(token);
        // The expiry minus the issue time is in milliseconds: 30 × 24 × 3600 × 1000 =
        // 2,592,000,000. That exceeds the `int` maximum of 2,147,483,647, so the `30L` keeps the
        // product in `long` arithmetic.
        assertEquals(30L * 24 * 3600 * 1000, claims.getExpirationTime().getTime() - claims.getIssueTime().getTime());
        // The dump accepts the long-lived token for its own audience.
        assertTrue(post("/oauth/auth/token/dump", "aud=soap60&token=" + token).body().contains("\"sub\":\"scmadmin\""));
    }

    /** A page of the OAuth clients links to itself with its offset, not to the first page. */
    @Test
    public void aPageOfOAuthClientsLinksToItselfWithItsOffset() throws Exception {
        // The second page of two clients must link to itself with `offset=1`.
        JSONObject page = json(rest("GET", "/oauth/v1/clients?offset=1&count=2", null).body());
        assertEquals(BASE + "/ctfrest/oauth/v1/clients?offset=1&count=2",
                ((JSONObject) ((JSONObject) page.get("_links")).get("self")).getAsString("href"));
    }

    @Test
    public void sfSessionTokenAndSamlSignOn() throws Exception {
        // The jsession grant is asked at /sf/auth/token with the browser's cookies, so the token's
        // subject follows whoever holds the /sf session.
        JSONObject client = registerClient("urn:ctf:grant_type:jsession", "");
        String jsession = "grant_type=urn:ctf:grant_type:jsession&scope=urn:ctf:services:ctf&client_id="
                + client.getAsString("clientId") + "&client_secret=" + client.getAsString("clientSecret");
        // Before the SAML sign-on the browser has no /sf session, so the subject is `nobody`.
        assertEquals("nobody", verified(json(post("/sf/auth/token", jsession).body()).getAsString("access_token")).getSubject());

        configureTestIdp();
        // This response is signed with the test provider's key, which `configureTestIdp` made the
        // trusted certificate just before.
        HttpResponse<String> signedOn = post("/sf/saml/callback", "SAMLResponse=" + enc(samlResponse("scmadmin", "test-idp.key")));
        // `orElse(body)` makes a missing redirect fail with the page shown as the actual value.
        assertEquals(signedOn.body(), BASE + "/ctf/workspace", signedOn.headers().firstValue("Location").orElse(signedOn.body()));
        assertTrue(post("/sf/ctf-api/users/whoAmI", "").body().contains("scmadmin"));
        // The same grant now answers for scmadmin, because the browser holds the SAML-made
        // session.
        assertEquals("scmadmin", verified(json(post("/sf/auth/token", jsession).body()).getAsString("access_token")).getSubject());
        // The logout request is built by hand. `deflatedBase64encoded` deflates it and then
        // base64-encodes it for the query string.
        String logoutRequest = "<samlp:LogoutRequest xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\""
                + " ID=\"_" + UUID.randomUUID() + "\" Version=\"2.0\" IssueInstant=\"" + Instant.now() + "\">"
                + "<saml:Issuer>urn:test-idp</saml:Issuer><saml:NameID>scmadmin</saml:NameID></samlp:LogoutRequest>";
        HttpResponse<String> loggedOut = get("/sf/saml/logout/callback?SAMLRequest=" + enc(Util.deflatedBase64encoded(logoutRequest)));
        // The callback answers with a SAML response sent to the configured single-logout address.
        assertTrue(loggedOut.headers().firstValue("Location").get().startsWith(BASE + "/test-idp/slo?SAMLResponse="));
        // A whoAmI answer ending in `null` means the /sf session is gone.
        assertTrue(post("/sf/ctf-api/users/whoAmI", "").body().endsWith("null"));

        // The current browser is set aside and a fresh cookie jar is used, so the unsigned attempt
        // starts with no session. The original is restored at the end.
        HttpClient stranger = browser;
        browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).followRedirects(HttpClient.Redirect.NEVER).build();
        // A null key makes `samlResponse` leave the assertion unsigned. The callback must then
        // neither redirect nor create a session.
        HttpResponse<String> forged = post("/sf/saml/callback", "SAMLResponse=" + enc(samlResponse("scmadmin", null)));
        assertTrue(forged.body(), !forged.headers().firstValue("Location").isPresent());
        assertTrue(post("/sf/ctf-api/users/whoAmI", "").body().endsWith("null"));
        browser = stranger;
    }

    /** Points the site's SAML sign-on at the test identity provider. */
    private void configureTestIdp() throws Exception {
        // The certificate's newlines are escaped as `\n` so the PEM text stays a valid JSON
        // string.
        assertEquals(204, rest("PUT", "/oauth/v1/idp/configs/saml", "{\"configs\":["
                + "{\"key\":\"saml2.idp.entityid\",\"value\":\"urn:test-idp\"},"
                + "{\"key\":\"saml2.idp.single_sign_on_service.url\",\"value\":\"" + BASE + "/test-idp/sso\"},"
                + "{\"key\":\"saml2.idp.single_logout_service.url\",\"value\":\"" + BASE + "/test-idp/slo\"},"
                + "{\"key\":\"saml2.idp.x509cert\",\"value\":\"" + resource("test-idp.crt").replace("\n", "\\n") + "\"}]}")
                .statusCode());
    }

    @Test
    public void aSamlUserNewToTheSiteIsCreatedAndSignedOn() throws Exception {
        configureTestIdp();
        // A base-36 nanosecond suffix gives a user name unlikely to exist yet, so the callback has
        // to create the account.
        String user = "saml" + Long.toString(System.nanoTime(), 36);
        HttpResponse<String> signedOn = post("/sf/saml/callback", "SAMLResponse=" + enc(samlResponse(user, "test-idp.key")));
        assertEquals(signedOn.body(), BASE + "/ctf/workspace", signedOn.headers().firstValue("Location").orElse(signedOn.body()));
        assertTrue(post("/sf/ctf-api/users/whoAmI", "").body().contains(user));
        // its ALM seat goes back to the trial, whose seats are few
        rest("DELETE", "/foundation/v1/users/by-username/" + user, null);
    }

    /** The update link of an identity provider's configuration names the method that its endpoint takes. */
    @Test
    public void theUpdateLinkOfAnIdpConfigurationIsFollowedWithItsMethod() throws Exception {
        // The `update` link of the configuration carries both an address and an HTTP method.
        JSONObject links = (JSONObject) json(rest("GET", "/oauth/v1/idp/configs/saml", null).body()).get("_links");
        JSONObject update = (JSONObject) links.get("update");
        assertEquals(BASE + "/ctfrest/oauth/v1/idp/configs/saml", update.getAsString("href"));
        // The request is sent with whatever method the link names. A 204 shows the endpoint
        // accepts that method.
        HttpResponse<String> updated = rest(update.getAsString("method"), "/oauth/v1/idp/configs/saml",
                "{\"configs\":[{\"key\":\"saml2.strict\",\"value\":\"false\"}]}");
        assertEquals(updated.body(), 204, updated.statusCode());
    }

    private static String resource(String name) throws Exception {
        // Resources are read from /saml/ on the test classpath, for example `test-idp.crt` and
        // `test-idp.key`.
        try (InputStream in = IdentityProviderIT.class.getResourceAsStream("/saml/" + name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** A SAML response for the user, signed with the test identity provider's key, or unsigned for a null key. */
    private static String samlResponse(String user, String key) throws Exception {
        String now = Instant.now().toString();
        // The assertion is valid from now until five minutes on, both in its `Conditions` and in
        // the bearer confirmation.
        String later = Instant.now().plusSeconds(300).toString();
        String xml = "<samlp:Response xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\""
                + " ID=\"_" + UUID.randomUUID() + "\" Version=\"2.0\" IssueInstant=\"" + now + "\" Destination=\"" + BASE + "/sf/saml/callback\">"
                + "<saml:Issuer>urn:test-idp</saml:Issuer>"
                + "<samlp:Status><samlp:StatusCode Value=\"urn:oasis:names:tc:SAML:2.0:status:Success\"/></samlp:Status>"
                + "<saml:Assertion ID=\"_" + UUID.randomUUID() + "\" Version=\"2.0\" IssueInstant=\"" + now + "\">"
                + "<saml:Issuer>urn:test-idp</saml:Issuer>"
                + "<saml:Subject><saml:NameID>" + user + "</saml:NameID><saml:SubjectConfirmation Method=\"urn:oasis:names:tc:SAML:2.0:cm:bearer\">"
                + "<saml:SubjectConfirmationData NotOnOrAfter=\"" + later + "\" Recipient=\"" + BASE + "/sf/saml/callback\"/>"
                + "</saml:SubjectConfirmation></saml:Subject>"
                + "<saml:Conditions NotBefore=\"" + now + "\" NotOnOrAfter=\"" + later + "\"/>"
                + "<saml:AuthnStatement AuthnInstant=\"" + now + "\"><saml:AuthnContext><saml:AuthnContextClassRef>"
                + "urn:oasis:names:tc:SAML:2.0:ac:classes:Password</saml:AuthnContextClassRef></saml:AuthnContext></saml:AuthnStatement>"
                + "</saml:Assertion></samlp:Response>";
        if (key != null) {
            // The XML is parsed, signed with RSA-SHA256 using the given private key, and the test
            // certificate is embedded. The signed XML replaces the plain string.
            xml = Util.addSign(Util.convertStringToDocument(xml), Util.loadPrivateKey(resource(key)),
                    Util.loadCert(resource("test-idp.crt")), Constants.RSA_SHA256);
        }
        // The POST binding carries the response base64-encoded but not deflated, unlike the logout
        // request.
        return Util.base64encoder(xml);
    }

    /** The consent view posted without signing in sets no sign-in cookie, and allowing it asks for a login, not a code. */
    @Test
    public void theConsentViewPostedWithoutSigningInGivesNoCode() throws Exception {
        String clientId = registerClient("authorization_code", REDIRECT).getAsString("clientId");
        // The authorize parameters go in the URL and only a user name goes in the body. The
        // browser never signs in.
        HttpResponse<String> consent = post("/oauth/oidc/processauthorize?response_type=code&client_id=" + clientId
                + "&redirect_uri=" + enc(REDIRECT) + "&scope=openid&state=st2", "username=scmadmin");
        assertTrue(consent.body(), consent.body().contains("Authorize " + clientId));
        // The consent page may appear, but no `auth_userKey` sign-in cookie may come with it.
        assertTrue(consent.headers().toString(), consent.headers().allValues("Set-Cookie").stream().noneMatch(c -> c.startsWith("auth_userKey=")));
        String location = post("/oauth/oidc/processauthorize", "submittedValue=allow&queryString=" + hidden(consent.body(), "queryString"))
                .headers().firstValue("Location").get();
        // With no sign-in, allowing redirects to the client with `error=login_required` and no
        // code.
        assertTrue(location, location.startsWith(REDIRECT + "?") && location.contains("error=login_required") && !location.contains("code="));
    }

    /** After the browser drops its session cookies, the sign-in cookie it keeps is no sign-in: login view, and no code. */
    @Test
    public void aSignInCookieKeptPastItsSessionGivesNoCode() throws Exception {
        // The cookie manager is kept in a variable so the test can remove cookies from its store.
        CookieManager cookies = new CookieManager();
        browser = HttpClient.newBuilder().cookieHandler(cookies).followRedirects(HttpClient.Redirect.NEVER).build();
        String clientId = registerClient("authorization_code", REDIRECT).getAsString("clientId");
        String authorize = "/oauth/oidc/authorize?response_type=code&client_id=" + clientId + "&redirect_uri=" + enc(REDIRECT)
                + "&scope=openid&state=st3";
        HttpResponse<String> consent = post("/oauth/oidc/login", "returnToUrl=" + hidden(get(authorize).body(), "returnToUrl")
                + "&username=scmadmin&password=" + enc(password));
        assertTrue(consent.body(), consent.body().contains("Authorize " + clientId));
        // A `maxAge` below zero marks a cookie with no expiry, which is a session cookie. The list
        // is copied first so the store is not changed while it is being iterated.
        new java.util.ArrayList<>(cookies.getCookieStore().getCookies()).stream().filter(c -> c.getMaxAge() < 0)
                .forEach(c -> cookies.getCookieStore().remove(null, c));
        // Only cookies with an expiry remain, and `auth_userKey` must be among them.
        assertTrue(cookies.getCookieStore().getCookies().toString(), cookies.getCookieStore().getCookies().stream().anyMatch(c -> c.getName().equals("auth_userKey")));

        // The surviving sign-in cookie alone does not count as signed in, so the login view is
        // shown.
        HttpResponse<String> login = get(authorize.replace("/authorize", "/login"));
        assertTrue(login.body(), login.body().contains("name=\"password\""));
        // The consent `queryString` from before the cookies were dropped is reused, and it still
        // yields no code.
        String location = post("/oauth/oidc/processauthorize", "submittedValue=allow&queryString=" + hidden(consent.body(), "queryString"))
                .headers().firstValue("Location").get();
        assertTrue(location, location.contains("error=login_required") && !location.contains("code="));
    }

    /** A redirect address that is only the beginning of the client's registered one gets the error view, not a code. */
    @Test
    public void aRedirectAddressThatIsOnlyPartOfARegisteredOneGetsNoCode() throws Exception {
        String clientId = registerClient("authorization_code", REDIRECT).getAsString("clientId");
        String authorize = "/oauth/oidc/authorize?response_type=code&client_id=" + clientId + "&redirect_uri=" + enc(REDIRECT)
                + "&scope=openid&state=st4";
        HttpResponse<String> consent = post("/oauth/oidc/login", "returnToUrl=" + hidden(get(authorize).body(), "returnToUrl")
                + "&username=scmadmin&password=" + enc(password));
        assertTrue(consent.body(), consent.body().contains("Authorize " + clientId));

        // `/rp/call` is a prefix of the registered `/rp/callback`. The consent view still shows,
        // because the browser is signed in.
        HttpResponse<String> partial = get(authorize.replace("/authorize", "/login").replace(enc(REDIRECT), enc(BASE + "/rp/call")));
        assertTrue(partial.body(), partial.body().contains("Authorize " + clientId));
        // Allowing with the prefix address gives the error view rather than a redirect.
        HttpResponse<String> allowed = post("/oauth/oidc/processauthorize", "submittedValue=allow&queryString=" + hidden(partial.body(), "queryString"));
        assertTrue(allowed.headers().firstValue("Location").orElse(allowed.body()), allowed.body().contains("Redirect uri is invalid."));
    }

    /** A logout whose return address is only the beginning of a registered one is refused as a bad request. */
    @Test
    public void aLogoutToAnAddressThatIsOnlyPartOfARegisteredOneIsABadRequest() throws Exception {
        String clientId = registerClient("authorization_code", REDIRECT + ", " + LOGGED_OUT).getAsString("clientId");
        // `/rp/logged` is a prefix of the registered `/rp/loggedout`. A failure shows the redirect
        // address if one was sent.
        HttpResponse<String> logout = get("/oauth/oidc/logout?client_id=" + clientId + "&returnTo=" + enc(BASE + "/rp/logged"));
        assertEquals(logout.headers().firstValue("Location").orElse(logout.body()), 400, logout.statusCode());
    }
}
