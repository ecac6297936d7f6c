/*
 * Probes a freshly started server from outside. One test reads the server log for the job
 * scheduling lines; the other two speak HTTP through call. call keeps one static cookie store, so
 * the session cookie set by a login goes out with the later requests of the same run. It also
 * leaves the response code in the static status field, so each test reads status right after the
 * call it checks, before the next call replaces it. The generated scmadmin password and the OAuth
 * client secret are read from files under target/, which must exist before these tests run.
 */
package com.galroto.ctf.deploy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

import org.junit.Test;

/**
 * The started program as its start-up leaves it: every Quartz job that the services' start schedules is scheduled, the
 * first super user scmadmin logs in with the password bin/start made for this install, and with a token of the
 * identity provider creates two projects that then list, while a project without a title is refused.
 */
public class StartUpIT {

    /**
     * The port is 8080 shifted by JobsIT.OFFSET, built the same way in TrackerUiIT, so both
     * classes address the same server.
     */
    private static final String BASE = "http://localhost:" + (8080 + JobsIT.OFFSET);

    /**
     * Shared by every call of the class and kept across its tests; a CookieManager made without
     * arguments holds cookies in memory and by default accepts only those from the server that
     * answered.
     */
    private static final CookieManager COOKIES = new CookieManager();

    /**
     * Response code of the most recent call, overwritten by each one, so it describes only the
     * request just made.
     */
    private static int status;

    /**
     * Sends one request and answers its body as UTF-8 text, or "" when no body stream exists. A
     * body is written only when given, and a token only when given, as a Bearer Authorization
     * header. Cookies stored for this URL are sent first, and the answer's cookies are stored
     * after it arrives.
     */
    private static String call(String method, String path, String body, String contentType, String token)
            throws Exception {
        URL url = new URL(BASE + path);
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setRequestMethod(method);
        // Every request carries a Referer under /sf/ of the same server.
        c.setRequestProperty("Referer", BASE + "/sf/");
        if (token != null) {
            c.setRequestProperty("Authorization", "Bearer " + token);
        }
        // One Cookie header is added for each cookie the shared store holds for this exact URI.
        COOKIES.getCookieStore().get(url.toURI()).forEach(cookie -> c.addRequestProperty("Cookie", cookie.toString()));
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // getResponseCode sends the request and waits for the answer; the answer's Set-Cookie
        // headers can only be stored after that.
        status = c.getResponseCode();
        COOKIES.put(url.toURI(), c.getHeaderFields());
        // Answers from 400 up carry their body on the error stream, which may be null, hence the
        // empty-string case.
        try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
            return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String scmadminPassword() throws IOException {
        // trim drops a trailing newline of the file, which would otherwise be posted as part of
        // the password.
        return new String(Files.readAllBytes(Paths.get("target/scmadmin.password")), StandardCharsets.UTF_8).trim();
    }

    @Test
    public void startUpSchedulesEveryJobOfTheServices() throws Exception {
        // The log path is resolved under the wildfly.home system property, which the build must
        // pass; without it Paths.get gets a null first part and throws.
        String log = new String(Files.readAllBytes(Paths.get(System.getProperty("wildfly.home"),
                "standalone/log/wildfly/server.log")), StandardCharsets.UTF_8);
        for (String job : new String[] {"UserSessionCleanupJob", "expiredLicenseJob", "passwordCheckJob",
                "ctfUpdateVersionJob", "snapshotPlanningFolderStatsJob", "overdueTaskJob", "taskStatisticsJob",
                "artifactStatisticsJob", "documentStatisticsJob", "frsStatisticsJob", "projectActivityStatsJob",
                "purgeRecentAccessMaxEntriesJob", "purgeRecentAccessMaxAgeAndMaxEntriesJob", "cleanMntrSubscJob",
                "messageDigestJob"}) {
            // Each job is asserted on its own, with its name as the message, so a failure names
            // the job whose scheduling line is missing.
            assertTrue(job, log.contains("Scheduling " + job + " with cron expression"));
        }
    }

    @Test
    public void theFirstSuperUserLogsInWithTheInstallsPassword() throws Exception {
        String json = "application/json";
        // The wrong password goes first, while no session exists yet; the right one must then
        // answer LoginOk.
        String refused = call("POST", "/sf/ctf-api/main/login",
                "{\"username\":\"scmadmin\",\"password\":\"wrong\"}", json, null);
        assertTrue(refused, refused.contains("\"type\":\"LoginFail\""));
        String login = call("POST", "/sf/ctf-api/main/login",
                "{\"username\":\"scmadmin\",\"password\":\"" + scmadminPassword() + "\"}", json, null);
        assertTrue(login, login.contains("\"type\":\"LoginOk\""));
        // whoAmI is sent without a token: only the session cookie stored by the login identifies
        // the caller, so it must come after the successful login.
        String me = call("POST", "/sf/ctf-api/users/whoAmI", null, json, null);
        assertTrue(me, me.contains("\"username\":\"scmadmin\"") && me.contains("\"siteAdmin\":true"));
    }

    @Test
    public void theSuperUserCreatesProjectsThatListAndAnUntitledOneIsRefused() throws Exception {
        Properties secrets = new Properties();
        try (InputStream in = new FileInputStream("target/oauth-client-secrets.properties")) {
            secrets.load(in);
        }
        // Password grant at the token endpoint, posted as a form; the api-client secret and the
        // install's password are read fresh from the target files.
        String answer = call("POST", "/oauth/auth/token", "grant_type=password&client_id=api-client&client_secret="
                + secrets.getProperty("api-client") + "&username=scmadmin&password=" + scmadminPassword()
                + "&scope=urn:ctf:services:ctf", "application/x-www-form-urlencoded", null);
        assertEquals(answer, 200, status);
        // The access_token value is cut out of the JSON by regex; replaceFirst answers the whole
        // text unchanged when the pattern does not match.
        String token = answer.replaceFirst(".*\"access_token\":\"([^\"]+)\".*", "$1");

        // Base-36 milliseconds give a short lowercase suffix that differs between runs, so
        // projects left by an earlier run against the same server do not collide.
        String suffix = Long.toString(System.currentTimeMillis(), 36);
        for (String name : new String[] {"one" + suffix, "two" + suffix}) {
            String project = call("POST", "/ctfrest/foundation/v1/projects", "{\"title\":\"Project " + name
                    + "\",\"description\":\"made by the start-up test\",\"name\":\"" + name + "\"}",
                    "application/json", token);
            // Each create must answer below 300 and report the path projects.<name> for the name
            // it was given.
            assertTrue(project, status < 300 && project.contains("\"path\":\"projects." + name + "\""));
        }
        // count=1000 asks for a page large enough to hold both new projects among whatever else
        // the server already has.
        String list = call("GET", "/ctfrest/foundation/v1/projects?count=1000", null, null, token);
        assertTrue(list, list.contains("projects.one" + suffix) && list.contains("projects.two" + suffix));

        // Title and name are both empty; the refusal must be a 400 with invalidParameter naming
        // title.
        String refused = call("POST", "/ctfrest/foundation/v1/projects",
                "{\"title\":\"\",\"description\":\"x\",\"name\":\"\"}", "application/json", token);
        assertEquals(refused, 400, status);
        assertTrue(refused, refused.contains("\"code\":\"invalidParameter\"") && refused.contains("\"parameter\":\"title\""));
    }
}
