/*
 * Integration tests that send plain HTTP requests to a server already running on localhost,
 * keeping no cookies between requests, and check status codes and fragments of the answers. Every
 * request goes through the four-argument call, which writes a body only when one is given, records
 * the response code in the shared static field and returns the answer's text. Each test reads that
 * field right after the call it checks, because the next call overwrites it.
 */
package com.galroto.ctf.deploy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * Drives jobs of the started program over HTTP as their users do: the JSON API under /sf/ctf-api and the REST
 * applications under /ctfrest, site information and licence status and the identity provider under /oauth.
 */
public class JobsIT {

    /** The server bin/start started; CTF_PORT_OFFSET moves its ports as it moves the server's. */
    static final int OFFSET = Integer.parseInt(System.getenv().getOrDefault("CTF_PORT_OFFSET", "0"));

    private static final String BASE = "http://localhost:" + (8080 + OFFSET);

    /** The prefix the JSON servlets put before every answer. */
    private static final String JSON_PREFIX = ")]}',\n";

    /**
     * Form bodies are passed already encoded as name=value pairs joined by &, so call writes them
     * unchanged.
     */
    private static final String FORM = "application/x-www-form-urlencoded";

    /**
     * Status of the most recent call only, so an assertion on it must come before the test's next
     * call.
     */
    private static int status;

    private static String call(String method, String path, String json) throws IOException {
        // The JSON content type is only sent when a body is given, since a null body skips the
        // header entirely.
        return call(method, path, json, "application/json");
    }

    /** Sends the body, if any, with the content type; keeps the status and returns the answer's body. */
    private static String call(String method, String path, String body, String contentType) throws IOException {
        // A new connection per request, with no cookie handling, so every request is anonymous.
        HttpURLConnection c = (HttpURLConnection) new URL(BASE + path).openConnection();
        c.setRequestMethod(method);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // getResponseCode sends the request and reads the status before the body is read.
        status = c.getResponseCode();
        // For codes of 400 and up getInputStream throws, so those answers come from
        // getErrorStream, which may be null when there is no body; null gives the empty string.
        try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
            return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void loginRefusesAWrongPasswordAndLeavesTheSessionAnonymous() throws Exception {
        // A wrong password still answers 200; the failure is only visible as the LoginFail type
        // inside the JSON.
        String login = call("POST", "/sf/ctf-api/main/login", "{\"username\":\"admin\",\"password\":\"wrong\"}");
        assertEquals(200, status);
        assertTrue(login, login.startsWith(JSON_PREFIX) && login.contains("\"type\":\"LoginFail\""));
        // Exact match: the prefix followed by the bare value false, as no request here carries a
        // session.
        assertEquals(JSON_PREFIX + "false", call("POST", "/sf/ctf-api/main/isValidSession", null));
        assertEquals(JSON_PREFIX + "null", call("POST", "/sf/ctf-api/users/whoAmI", null));
    }

    @Test
    public void siteInformationGivesTheLocalesAndTheTrialLicenceStatus() throws Exception {
        String locales = call("POST", "/sf/ctf-api/site/getLocaleList", null);
        assertEquals(locales, 200, status);
        // Both fragments must be present: the default locale and a list holding only en.
        assertTrue(locales, locales.contains("\"defaultLocale\":\"en\"") && locales.contains("\"localeList\":[\"en\"]"));
        String licence = call("POST", "/sf/ctf-api/site/getLicenseStatus", null);
        assertEquals(licence, 200, status);
        assertTrue(licence, licence.contains("\"licenseStatus\":\"license/notExpired/trial/notAdmin\""));
    }

    @Test
    public void dateTimePatternsComeFromThePatternBundle() throws Exception {
        String patterns = call("POST", "/sf/ctf-api/site/getDateTimePatterns", "{}");
        assertEquals(patterns, 200, status);
        assertTrue(patterns, patterns.contains("\"yyyy-MM-dd\"") && patterns.contains("\"HH:mm\""));
    }

    @Test
    public void restApplicationsListTheirVersions() throws Exception {
        // The same versions check runs for each of the six REST applications, and the message
        // names the application that failed.
        for (String app : new String[] {"foundation", "tracker", "docman", "frs", "scm", "wiki"}) {
            String versions = call("GET", "/ctfrest/" + app + "/versions", null);
            assertEquals(app + ": " + versions, 200, status);
            assertTrue(app + ": " + versions, versions.contains("\"versionNumber\":1"));
            assertTrue(app + ": " + versions, versions.contains("/ctfrest/" + app + "/versions"));
        }
    }

    @Test
    public void serverInfoAndHealthAnswerWithoutLogin() throws Exception {
        String info = call("GET", "/ctfrest/foundation/v1/server", null);
        assertEquals(info, 200, status);
        assertTrue(info, info.contains("\"_type\":\"tfserver\""));
        // The health answer is compared as a whole, so any extra text fails.
        assertEquals("OK", call("GET", "/ctfrest/foundation/v1/server/health", null));
        // Only the status is checked here; the body of the 403 is ignored.
        call("GET", "/ctfrest/foundation/v1/users", null);
        assertEquals("listing users needs a login", 403, status);
    }

    @Test
    public void tokenEndpointPublishesItsKeyAndRefusesAnUnknownClient() throws Exception {
        String keyset = call("GET", "/oauth/auth/token/keyset", null);
        assertEquals(keyset, 200, status);
        assertTrue(keyset, keyset.contains("\"kty\":\"RSA\"") && keyset.contains("\"alg\":\"RS256\""));
        // The request carries no Authorization header naming a client, and the endpoint answers
        // 401 with invalid_client instead of checking the password.
        String token = call("POST", "/oauth/auth/token", "grant_type=password&username=admin&password=x", FORM);
        assertEquals(401, status);
        assertTrue(token, token.contains("\"error\":\"invalid_client\""));
    }

    @Test
    public void openIdProviderShowsItsLoginAndRefusesWrongCredentialsAndUnknownRedirects() throws Exception {
        String login = call("GET", "/oauth/oidc/login?client_id=x&response_type=code&scope=openid", null);
        assertEquals(login, 200, status);
        // The page echoes the request URL-encoded as returnToUrl, keeping client_id and
        // response_type but not scope, so ':' becomes %3A, '/' %2F, '?' %3F, '=' %3D and '&' %26.
        assertTrue(login, login.contains("name=\"returnToUrl\" value=\"" + java.net.URLEncoder.encode(
                BASE + "/oauth/oidc/login?client_id=x&response_type=code", StandardCharsets.UTF_8)));
        String refused = call("POST", "/oauth/oidc/login",
                "username=admin&password=wrong&returnToUrl=%3Fclient_id%3Dx", FORM);
        // A refused login answers with a status below 400 and the error text inside the page.
        assertTrue(refused, status < 400 && refused.contains("Invalid Login."));
        // An unknown client has no registered redirect, so the authorize page shows this error
        // text.
        assertTrue(call("GET", "/oauth/oidc/authorize?client_id=x&response_type=code", null)
                .contains("Redirect url is invalid."));
    }
}
