/*
 * Drives the site's browser pages at BASE over plain HTTP, as a browser would, and checks the HTML
 * against texts from the English resource bundles. Each request goes through call, which sends the
 * cookies gathered so far and posts form fields when given. It records the status and Location in
 * fields that each test reads right after the call, and merges any Set-Cookie values into the jar.
 * login first fetches the login page so the server hands out the _xsrftoken cookie, and post adds
 * that token to every form a logged-in test sends. newProject and newTracker build fresh objects
 * for the tests that need data.
 */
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
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import org.junit.Test;

/**
 * The browser UI under /sf as a browser drives it (login, home page and logout; the permalink /sf/go/<id>; every
 * Struts module; across modules the button bars, the 404 page, stale saves and duplicate names), with the session and
 * the _xsrftoken cookie kept between the requests of one test.
 */
public class UiIT {

    /**
     * Shares JobsIT's port offset, so both test classes reach the same server.
     */
    private static final String BASE = "http://localhost:" + (8080 + JobsIT.OFFSET);

    /**
     * Cookie jar, name to value, for one test instance; JUnit 4 makes a new instance per test, so
     * each test starts with no session. A later Set-Cookie of the same name replaces the value and
     * keeps its place in the insertion order.
     */
    private final Map<String, String> mCookies = new LinkedHashMap<String, String>();

    /**
     * Status of the latest call; the next call overwrites it.
     */
    private int mStatus;

    /**
     * Location header of the latest call, or null when the response had none.
     */
    private String mLocation;

    /** GET, or POST of the form fields (name, value, name, value...); no redirect is followed. */
    private String call(String path, String... form) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(BASE + path).openConnection();
        // Redirects are not followed, so tests can assert the 302 and its target themselves.
        c.setInstanceFollowRedirects(false);
        StringBuilder cookies = new StringBuilder();
        for (Map.Entry<String, String> cookie : mCookies.entrySet()) {
            // Joins the jar as "name=value; name=value"; with an empty jar an empty Cookie header
            // is still sent.
            cookies.append(cookies.length() == 0 ? "" : "; ").append(cookie.getKey()).append('=').append(cookie.getValue());
        }
        c.setRequestProperty("Cookie", cookies.toString());
        // With no form fields the request stays a GET.
        if (form.length > 0) {
            StringBuilder body = new StringBuilder();
            for (int i = 0; i < form.length; i += 2) {
                // Fields come in name, value pairs, so an odd count throws on form[i + 1]. Only
                // values are encoded: ("title", "Project a") gives "title=Project+a".
                body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
            }
            c.setRequestMethod("POST");
            // Gives the post the page's own URL as Referer, as a browser submitting that page
            // would.
            c.setRequestProperty("Referer", BASE + path);
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        // getResponseCode sends the request and waits for the answer, so the form body must be
        // fully written before this line.
        mStatus = c.getResponseCode();
        mLocation = c.getHeaderField("Location");
        for (Map.Entry<String, java.util.List<String>> header : c.getHeaderFields().entrySet()) {
            if ("Set-Cookie".equalsIgnoreCase(header.getKey())) {
                for (String cookie : header.getValue()) {
                    // Keeps only the name=value part before the first ';', dropping attributes
                    // such as Path or Expires. A cookie the server expires is therefore still
                    // stored with its new value.
                    String pair = cookie.split(";", 2)[0];
                    // Splits at the first '=', so a value that itself contains '=' stays whole.
                    mCookies.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
                }
            }
        }
        // From 400 upwards the body is read from the error stream, which can be null; that case
        // yields "".
        try (InputStream in = mStatus < 400 ? c.getInputStream() : c.getErrorStream()) {
            return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String text(String bundle, String key, Object... args) {
        // Expected texts come from the bundles the pages use, so the assertions follow the wording
        // rather than copying it.
        String pattern = ResourceBundle.getBundle("strings/" + bundle, Locale.ENGLISH).getString(key);
        // Fills {0}, {1}... with args; for example, text("common", "header.logged_in_as",
        // "scmadmin") puts the user name into that message.
        return new java.text.MessageFormat(pattern, Locale.ENGLISH).format(args);
    }

    /** The login page, then a post of its form with the session's token. */
    private String login(String username, String password) throws IOException {
        // The GET both checks that the local login form is shown and leaves the _xsrftoken cookie
        // in the jar for the post.
        String page = call("/sf/sfmain/do/login");
        assertEquals(page, 200, mStatus);
        assertTrue(page, page.contains("id=\"localLogin\""));
        // Echoes the cookie's token as a form field; the post's body is returned and mStatus tells
        // success (302) from a re-shown form (200).
        return call("/sf/sfmain/do/login", "_xsrftoken", mCookies.get("_xsrftoken"), "username", username,
            "password", password, "sfsubmit", "login");
    }

    private static String scmadminPassword() throws IOException {
        // Reads the password file found under target at run time; trim removes a trailing newline.
        return new String(Files.readAllBytes(Paths.get("target/scmadmin.password")), StandardCharsets.UTF_8).trim();
    }

    /** POST of a form of the logged-in session: the fields (name, value...) and the session's token. */
    private String post(String path, String... fields) throws IOException {
        // Copies the caller's pairs and appends the token pair last, so the caller's array is left
        // as it was.
        String[] form = Arrays.copyOf(fields, fields.length + 2);
        form[fields.length] = "_xsrftoken";
        form[fields.length + 1] = mCookies.get("_xsrftoken");
        return call(path, form);
    }

    /** A new project made on the create-project page by the logged-in super user; its path. */
    private String newProject() throws IOException {
        // A base-36 nanoTime suffix keeps names unique across runs against the same server.
        String name = "ui" + Long.toString(System.nanoTime(), 36);
        post("/sf/sfmain/do/createProject", "projectName", name, "title", "Project " + name, "description", "d",
            "templateId", "", "sfsubmit", "Create");
        // A 302 means the project was created; a re-shown form would return 200.
        assertEquals(302, mStatus);
        // The path is built from the project name by the "projects." naming rule rather than read
        // from the response.
        return "projects." + name;
    }

    /** The tracker "Bugs" made on the create-tracker page of the project; its path. */
    private String newTracker(String project) throws IOException {
        post("/sf/tracker/do/createTracker/" + project + "/tracker", "trackerTitle", "Bugs", "trackerDescription", "b",
            "sfsubmit", "Save");
        assertEquals(302, mStatus);
        // The path comes from the title "Bugs", lower-cased after "tracker.".
        return project + "/tracker.bugs";
    }

    @Test
    public void theSuperUserLogsInToTheHomePageAndLogsOutToTheLoginPage() throws Exception {
        // A visitor at the site root is sent to the login page.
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
        // After logout the same session cookies no longer give a logged-in page.
        String again = call("/sf/sfmain/do/home");
        assertFalse(again, again.contains("id=\"logout\""));
    }

    @Test
    public void aLoginGoesToAReturnUrlOfThisSiteOnlyAndElseToTheHomePage() throws Exception {
        call("/sf/sfmain/do/login");
        call("/sf/sfmain/do/login", "_xsrftoken", mCookies.get("_xsrftoken"), "username", "scmadmin", "password",
            scmadminPassword(), "returnToUrl", "http://example.com/", "sfsubmit", "login");
        assertEquals(302, mStatus);
        assertTrue(mLocation, mLocation.endsWith("/sf/sfmain/do/home"));
        // The session is now logged in, so the login page redirects straight to a return URL of
        // this site.
        call("/sf/sfmain/do/login?returnToUrl=" + URLEncoder.encode(BASE + "/sf/sfmain/do/myProjects", "UTF-8"));
        assertEquals(BASE + "/sf/sfmain/do/myProjects", mLocation);
    }

    @Test
    public void aWrongPasswordShowsTheInvalidLoginMessage() throws Exception {
        String page = login("scmadmin", "wrong");
        assertEquals(page, 200, mStatus);
        assertTrue(page, page.contains(text("sfmain", "error.invalid-login")));
        // The form comes back with the user name still filled in.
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
        // The _xsrftoken cookie is present from the GET, but the token field is missing from the
        // body.
        String page = call("/sf/sfmain/do/login", "username", "scmadmin", "password", scmadminPassword(), "sfsubmit", "login");
        assertEquals(page, 403, mStatus);
        assertTrue(page, page.contains(text("common", "error.403.title")));
        call("/sf/sfmain/do/home");
        // The refused post must not have logged the session in.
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
        // One action per module; many need an object id, so a 404 page is accepted as long as it
        // is rendered with the site's menu bar.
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

    /** A new session's first request, the login post, is redirected without ;jsessionid. */
    @Test
    public void theFirstLoginPostOfANewSessionLeadsToTheHomePage() throws Exception {
        // The token is made up by the client and never issued by the server; the test expects the
        // login to succeed when the cookie and the field match.
        mCookies.put("_xsrftoken", Long.toString(System.nanoTime(), 36));
        call("/sf/sfmain/do/login", "_xsrftoken", mCookies.get("_xsrftoken"), "username", "scmadmin",
            "password", scmadminPassword(), "sfsubmit", "login");
        // An exact match, so a ";jsessionid=" in the redirect fails the test.
        assertEquals(BASE + "/sf/sfmain/do/home", mLocation);
        assertTrue(call("/sf/sfmain/do/home").contains("id=\"logout\""));
    }

    /** The project and the admin button bars show their tooltips from the common bundle. */
    @Test
    public void theButtonBarsShowTheirTooltips() throws Exception {
        login("scmadmin", scmadminPassword());
        // Two pages are joined so that one assertion covers both button bars.
        String pages = call("/sf/sfmain/do/viewProject/" + newProject()) + call("/sf/sfmain/do/listUsersAdmin");
        assertTrue(pages, pages.contains("title=\"" + text("common", "btn.projectHome.text") + "\"")
            && pages.contains("title=\"" + text("common", "btn.adminUsers.text") + "\""));
        // A message key missing from the bundle would show up as "???" in the page.
        assertFalse(pages, pages.contains("???"));
    }

    /** An unknown project in a page URL gives a visitor the login form and a user the 404 page. */
    @Test
    public void anUnknownProjectInAPageUrlAnswersThe404Page() throws Exception {
        // A unique name that no project has; a visitor gets the permission page with the login
        // form instead of a 404.
        String path = "/sf/sfmain/do/editProject/projects.nosuch" + Long.toString(System.nanoTime(), 36);
        String visitor = call(path);
        assertTrue(visitor, visitor.contains("<title>" + text("common", "error.permission-denied.title") + "</title>")
            && visitor.contains("id=\"localLogin\""));
        login("scmadmin", scmadminPassword());
        String page = call(path);
        assertEquals(page, 404, mStatus);
        assertTrue(page, page.contains("<title>" + text("common", "error.404.title") + "</title>"));
    }

    /** A save of an artifact from an old version shows the version page and changes nothing. */
    @Test
    public void aStaleSaveOfAnArtifactIsNotApplied() throws Exception {
        login("scmadmin", scmadminPassword());
        String tracker = newTracker(newProject());
        String unit = call("/sf/tracker/do/createArtifact/" + tracker)
            .replaceFirst("(?s).*name=\"estimatedEffortUnit\" value=\"([^\"]*)\".*", "$1");
        post("/sf/tracker/do/createArtifact/" + tracker, "estimatedEffortUnit", unit, "remainingEffortUnit", unit,
            "title", "Crash", "description", "d", "status", "Open", "priority", "2", "sfsubmit", "SaveAndView");
        // The artifact's page path is cut from the redirect, between "/sf/" and the query string,
        // so the Location must contain a '?'.
        String artifact = mLocation.substring(mLocation.indexOf("/sf/"), mLocation.indexOf('?'));
        String form = call(artifact);
        // Version and assigned user are read once and reused for both saves below.
        String version = form.replaceFirst("(?s).*name=\"version\" value=\"(\\d+)\".*", "$1");
        String user = form.replaceFirst("(?s).*name=\"assignedUser\" value=\"([^\"]*)\".*", "$1");
        post(artifact, "version", version, "assignedUser", user, "status", "Pending", "priority", "2", "comment", "",
            "sfsubmit", "Save");
        assertEquals(302, mStatus);
        // The second save sends the same, now old, version with different values.
        String stale = post(artifact, "version", version, "assignedUser", user, "status", "Closed", "priority", "1",
            "comment", "", "sfsubmit", "Save");
        assertTrue(stale, stale.contains("<title>" + text("common", "error.version-mismatch.title") + "</title>"));
        String view = call(artifact);
        // The page still shows the first save's status and priority, so the stale save changed
        // nothing.
        assertTrue(view, view.contains("<option value=\"Pending\" selected>") && view.contains("<option value=\"2\" selected>"));
    }

    /** A duplicate project name, project group title or field name brings the form back with its message. */
    @Test
    public void aDuplicateNameBringsTheFormBackWithItsMessage() throws Exception {
        login("scmadmin", scmadminPassword());
        String project = newProject();
        // Strips the "projects." prefix back to the bare project name.
        String name = project.substring("projects.".length());
        String again = post("/sf/sfmain/do/createProject", "projectName", name, "title", "Other title", "description", "d",
            "templateId", "", "sfsubmit", "Create");
        assertTrue(again, again.contains(text("sfmain", "error.project-already-exists", project)));
        String group = "Group " + name;
        // The first post creates the group and the second repeats it; only the second response is
        // kept and checked.
        for (int i = 0; i < 2; i++) {
            again = post("/sf/sfmain/do/createProjectGroup", "title", group, "description", "d", "sfsubmit", "Create");
        }
        assertTrue(again, again.contains(text("sfmain", "error.projectgroup-already-exists", group)));
        // Each pair names the module, which is also the bundle holding its message, and the object
        // path that receives the field.
        for (String[] field : new String[][] {{"tracker", newTracker(project)}, {"docman", project + "/docman.root"}}) {
            for (int i = 0; i < 2; i++) {
                again = post("/sf/" + field[0] + "/do/createField/" + field[1], "name", "Severity", "displayType", "TEXT",
                    "displayWidth", "30", "displayLines", "1", "displayLinesMultiselect", "1", "parentField", "none",
                    "displayOnCreate", "true", "sfsubmit", "Save");
            }
            // The duplicate re-renders the form with 200 instead of redirecting.
            assertEquals(again, 200, mStatus);
            assertTrue(again, again.contains(text(field[0], "errors.field-already-exists", "Severity"))
                && again.contains("name=\"name\" value=\"Severity\""));
        }
    }
}
