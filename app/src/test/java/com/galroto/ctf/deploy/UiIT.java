package com.galroto.ctf.deploy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import org.junit.Test;

/**
 * The browser UI under /sf as a browser drives it (U1 login, home page and logout; the permalink /sf/go/<id>; every
 * Struts module), with the session and the _xsrftoken cookie kept between the requests of one test.
 */
public class UiIT {

    private static final String BASE = "http://localhost:" + (8080 + JobsIT.OFFSET);

    private final Map<String, String> mCookies = new LinkedHashMap<String, String>();

    private int mStatus;

    private String mLocation;

    /** GET, or POST of the form fields (name, value, name, value...); no redirect is followed. */
    private String call(String path, String... form) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(BASE + path).openConnection();
        c.setInstanceFollowRedirects(false);
        StringBuilder cookies = new StringBuilder();
        for (Map.Entry<String, String> cookie : mCookies.entrySet()) {
            cookies.append(cookies.length() == 0 ? "" : "; ").append(cookie.getKey()).append('=').append(cookie.getValue());
        }
        c.setRequestProperty("Cookie", cookies.toString());
        if (form.length > 0) {
            StringBuilder body = new StringBuilder();
            for (int i = 0; i < form.length; i += 2) {
                body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
            }
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        mStatus = c.getResponseCode();
        mLocation = c.getHeaderField("Location");
        for (Map.Entry<String, java.util.List<String>> header : c.getHeaderFields().entrySet()) {
            if ("Set-Cookie".equalsIgnoreCase(header.getKey())) {
                for (String cookie : header.getValue()) {
                    String pair = cookie.split(";", 2)[0];
                    mCookies.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
                }
            }
        }
        try (InputStream in = mStatus < 400 ? c.getInputStream() : c.getErrorStream()) {
            return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String text(String bundle, String key, Object... args) {
        String pattern = ResourceBundle.getBundle("strings/" + bundle, Locale.ENGLISH).getString(key);
        return new java.text.MessageFormat(pattern, Locale.ENGLISH).format(args);
    }

    /** The login page, then a post of its form with the session's token. */
    private String login(String username, String password) throws IOException {
        String page = call("/sf/sfmain/do/login");
        assertEquals(page, 200, mStatus);
        assertTrue(page, page.contains("id=\"localLogin\""));
        return call("/sf/sfmain/do/login", "_xsrftoken", mCookies.get("_xsrftoken"), "username", username,
            "password", password, "sfsubmit", "login");
    }

    private static String scmadminPassword() throws IOException {
        return new String(Files.readAllBytes(Paths.get("target/scmadmin.password")), StandardCharsets.UTF_8).trim();
    }

    @Test
    public void theSuperUserLogsInToTheHomePageAndLogsOutToTheLoginPage() throws Exception {
        call("/sf/");
        assertEquals(302, mStatus);
        assertTrue(mLocation, mLocation.endsWith("/sf/sfmain/do/login"));
        login("scmadmin", scmadminPassword());
        assertEquals(302, mStatus);
        assertTrue(mLocation, mLocation.endsWith("/sf/sfmain/do/home"));
        String home = call("/sf/sfmain/do/home");
        assertEquals(home, 200, mStatus);
        assertTrue(home, home.contains("<title>" + text("sfmain", "index.pagetitle") + "</title>"));
        assertTrue(home, home.contains(text("common", "header.logged_in_as", "scmadmin")) && home.contains("id=\"logout\""));
        assertTrue(home, home.contains(text("sfmain", "home.welcome", text("common", "sourceforge.name"))));
        call("/sf/sfmain/do/logout");
        assertEquals(302, mStatus);
        assertTrue(mLocation, mLocation.endsWith("/sf/sfmain/do/login"));
        String again = call("/sf/sfmain/do/home");
        assertFalse(again, again.contains("id=\"logout\""));
    }

    @Test
    public void aWrongPasswordShowsTheInvalidLoginMessage() throws Exception {
        String page = login("scmadmin", "wrong");
        assertEquals(page, 200, mStatus);
        assertTrue(page, page.contains(text("sfmain", "error.invalid-login")));
        assertTrue(page, page.contains("value=\"scmadmin\""));
    }

    @Test
    public void anEmptyUserNameShowsTheValidationMessage() throws Exception {
        String page = login("", "x");
        assertEquals(page, 200, mStatus);
        assertTrue(page, page.contains(text("sfmain", "errors.required", text("sfmain", "sfmain.prompt.username"))));
    }

    @Test
    public void aPostWithoutTheTokenFieldIsRefusedWith403() throws Exception {
        call("/sf/sfmain/do/login");
        String page = call("/sf/sfmain/do/login", "username", "scmadmin", "password", scmadminPassword(), "sfsubmit", "login");
        assertEquals(page, 403, mStatus);
        assertTrue(page, page.contains(text("common", "error.403.title")));
        call("/sf/sfmain/do/home");
        assertFalse("not logged in", call("/sf/sfmain/do/home").contains("id=\"logout\""));
    }

    @Test
    public void aPermalinkToNoObjectAnswersThe404Page() throws Exception {
        login("scmadmin", scmadminPassword());
        String page = call("/sf/go/artf999999");
        assertEquals(page, 404, mStatus);
        assertTrue(page, page.contains("<title>" + text("common", "error.404.title") + "</title>"));
    }

    @Test
    public void everyModuleAnswersThroughItsOwnStrutsConfig() throws Exception {
        String[] actions = {"sfmain/do/home", "global/do/viewUser", "rbac/do/listAllMyPermissions",
            "page/do/deletePage", "pluggable/do/listPluggableApplications",
            "linkedapplication/do/selectSiteLinkedApplications", "categorization/do/deleteCategory",
            "news/do/viewNewsPost", "search/do/search", "teams/do/viewTeam", "projectboards/do/viewPlanningBoard",
            "datamart/do/projectMetrics", "tracker/do/viewArtifact",
            "docman/do/deleteDocumentFolderConfirm", "taskmgr/do/listTasks", "discussion/do/listForums",
            "planning/do/getStatusFieldValuesJSON", "frs/do/viewRelease", "wiki/do/viewPage",
            "scm/do/handleReplicaRequests", "sfce/do/checkConfiguration"};
        for (String action : actions) {
            String page = call("/sf/" + action);
            assertTrue(action + ": " + mStatus + " " + page, mStatus == 200 || mStatus == 404);
            assertTrue(action + ": " + page, page.contains("id=\"menuBar\""));
        }
    }
}
