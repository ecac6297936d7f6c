/*
 * Drives the tracker, planning and team pages over plain HTTP the way a browser would, but without
 * one. call sends a GET or posts a form, keeps the session's cookies in mCookies, never follows a
 * redirect, and leaves the answer's status and Location in mStatus and mLocation for the test to
 * check or to follow. Each test builds its own project through the REST API with newProject, which
 * keeps the OAuth token in mToken and the project id in mProjectId. It then logs scmadmin in
 * through the login form and works the pages, echoing the _xsrftoken cookie as a form field in
 * every post. Expected messages are read from the same resource bundles through text rather than
 * written out. mStatus, mLocation and the cookies hold only the latest answer, so each check or
 * follow must come right after the call it is about.
 */
package com.galroto.ctf.deploy;

import static com.galroto.ctf.deploy.BrowserUiSession.href;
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

import java.io.FileInputStream;
import java.util.Properties;
import org.junit.Test;

/**
 * The tracker module in the browser, in a project made through the REST API: create, edit, clone, clone across
 * projects and delete trackers on the trackers admin page; the trackers home lists them, and the teams; create and clone
 * artifacts; the artifact list, its filter and selection; view, edit, print an artifact and its JSON
 * helpers; import from csv and its template; the list's columns; cut and paste into the other tracker; the tracker charts; attachments; dependencies; mass update and the list's in-line edit; search, saved searches and filters; fields, workflow and layout; and units.
 */
public class TrackerUiIT {

    /**
     * Same server address as StartUpIT: port 8080 shifted by JobsIT.OFFSET.
     */
    private static final String BASE = "http://localhost:" + (8080 + JobsIT.OFFSET);

    /**
     * Session cookies by name, in the order first received; a later Set-Cookie of the same name
     * replaces the value in place. Tests clear the map to drop the session before logging in as
     * someone else.
     */
    private final Map<String, String> mCookies = new LinkedHashMap<String, String>();

    /**
     * Status of the latest call or upload; rest, jsonCommand and the hand-built requests do not
     * set it.
     */
    private int mStatus;

    /**
     * Location header of the latest call or upload, null when that answer had none; follow and
     * several tests read it instead of following.
     */
    private String mLocation;

    /** The REST token and the id of the project that newProject made last. */
    private String mToken;
    /**
     * The planning-folder and team REST paths take this id, while the /sf pages address the
     * project by its path.
     */
    private String mProjectId;

    /** The id of the planning folder that plannedArtifacts made last. */
    private String mPlanId;

    /** The session's cookies as one Cookie header. */
    private String cookies() {
        // Joins the pairs as name=value separated by "; ": JSESSIONID=a and then _xsrftoken=b give
        // "JSESSIONID=a; _xsrftoken=b". An empty map gives an empty header value.
        StringBuilder cookies = new StringBuilder();
        for (Map.Entry<String, String> cookie : mCookies.entrySet()) {
            cookies.append(cookies.length() == 0 ? "" : "; ").append(cookie.getKey()).append('=').append(cookie.getValue());
        }
        return cookies.toString();
    }

    /** GET, or POST of the form fields (name, value, name, value...); no redirect is followed. */
    private String call(String path, String... form) throws IOException {
        // The path is appended to BASE, so it must be an absolute path such as /sf/..., never a
        // full URL; follow strips the host from a Location for this reason.
        HttpURLConnection c = (HttpURLConnection) new URL(BASE + path).openConnection();
        // Redirects stay unfollowed so a test can assert the 302 and read where it points; follow
        // takes that step when wanted.
        c.setInstanceFollowRedirects(false);
        c.setRequestProperty("Cookie", cookies());
        // form holds name, value pairs and must have an even length, since each name reads the
        // element after it; with no pairs the request stays a GET.
        if (form.length > 0) {
            StringBuilder body = new StringBuilder();
            for (int i = 0; i < form.length; i += 2) {
                // Only values are URL-encoded. Names such as _filter!!text!!title or value(dmmyA)
                // go out as written, and a value "a b&c" becomes "a+b%26c". Repeated names are all
                // posted, which is how a multiselect sends several values.
                body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
            }
            c.setRequestMethod("POST");
            // The Referer is the very page being posted to, as when a browser submits that page's
            // own form.
            c.setRequestProperty("Referer", BASE + path);
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        // getResponseCode sends the request; status and Location are recorded before the cookies
        // are taken and the body is read.
        mStatus = c.getResponseCode();
        mLocation = c.getHeaderField("Location");
        for (Map.Entry<String, java.util.List<String>> header : c.getHeaderFields().entrySet()) {
            // Header names are compared ignoring case. Each Set-Cookie keeps only its first
            // name=value part, so attributes such as Path are dropped.
            if ("Set-Cookie".equalsIgnoreCase(header.getKey())) {
                for (String cookie : header.getValue()) {
                    String pair = cookie.split(";", 2)[0];
                    // The split is at the first '=', so a value holding '=' stays whole: "k=a=b"
                    // stores k with the value "a=b".
                    mCookies.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
                }
            }
        }
        // Bodies of answers from 400 up are on the error stream, which may be null; "" is answered
        // then.
        try (InputStream in = mStatus < 400 ? c.getInputStream() : c.getErrorStream()) {
            return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Reads key from the English strings/<bundle> resource bundle and fills its {0}, {1}...
     * placeholders with args through MessageFormat, so expected texts match what the server shows
     * in English. A missing key throws MissingResourceException. Numbers are formatted for the
     * English locale, so 1000 would read "1,000".
     */
    private static String text(String bundle, String key, Object... args) {
        String pattern = ResourceBundle.getBundle("strings/" + bundle, Locale.ENGLISH).getString(key);
        return new java.text.MessageFormat(pattern, Locale.ENGLISH).format(args);
    }

    /** The login page, then a post of its form with the session's token. */
    private String login(String username, String password) throws IOException {
        // The GET proves the local login form is offered and lets the server set the _xsrftoken
        // cookie that the post echoes. The post's answer is returned unfollowed; folderPageAsAdmin
        // expects a 302 from a successful login.
        String page = call("/sf/sfmain/do/login");
        assertEquals(page, 200, mStatus);
        assertTrue(page, page.contains("id=\"localLogin\""));
        return call("/sf/sfmain/do/login", "_xsrftoken", mCookies.get("_xsrftoken"), "username", username,
            "password", password, "sfsubmit", "login");
    }

    private static String scmadminPassword() throws IOException {
        // trim drops a trailing newline of the file, which would otherwise be posted as part of
        // the password.
        return new String(Files.readAllBytes(Paths.get("target/scmadmin.password")), StandardCharsets.UTF_8).trim();
    }

    /** A new project made by scmadmin through the REST API; answers its path. */
    private String newProject() throws IOException {
        // The api-client OAuth secret is read again from the build's target folder on each call.
        Properties secrets = new Properties();
        try (InputStream in = new FileInputStream("target/oauth-client-secrets.properties")) {
            secrets.load(in);
        }
        // The password-grant token is kept in mToken for later REST calls; its value is cut out of
        // the JSON answer by regex.
        String token = mToken = rest("POST", "/oauth/auth/token", "grant_type=password&client_id=api-client&client_secret="
                + secrets.getProperty("api-client") + "&username=scmadmin&password=" + scmadminPassword()
                + "&scope=urn:ctf:services:ctf", "application/x-www-form-urlencoded", null)
                .replaceFirst(".*\"access_token\":\"([^\"]+)\".*", "$1");
        // trk plus base-36 nanoTime gives a fresh lowercase name on every call, so no two tests
        // share a project; its path becomes projects.<name>.
        String name = "trk" + Long.toString(System.nanoTime(), 36);
        String project = rest("POST", "/ctfrest/foundation/v1/projects", "{\"title\":\"Tracker project " + name
                + "\",\"description\":\"tracker UI test\",\"name\":\"" + name + "\"}", "application/json", token);
        assertTrue(project, project.contains("\"path\":\"projects." + name + "\""));
        // The lazy .*? keeps the first "id":"proj<digits>" of the answer, the project's own id.
        mProjectId = project.replaceFirst(".*?\"id\":\"(proj[0-9]+)\".*", "$1");
        return "projects." + name;
    }

    /** A REST request with the body (none if null) of the type; answers the response's body. */
    private static String rest(String method, String path, String body, String type, String token) throws IOException {
        // Sends no cookies: only the Bearer token identifies the caller, so it works apart from
        // the page session. Content-Type is set even when no body goes out, and error answers are
        // read from the error stream.
        HttpURLConnection c = (HttpURLConnection) new URL(BASE + path).openConnection();
        c.setRequestMethod(method);
        if (token != null) {
            c.setRequestProperty("Authorization", "Bearer " + token);
        }
        c.setRequestProperty("Content-Type", type);
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The page the last answer redirected to. */
    private String follow() throws IOException {
        return call(mLocation.substring(mLocation.indexOf("/sf/")));
    }

    /** A new project with the tracker "Bugs", and scmadmin logged in; answers the project's path. */
    private String projectWithBugsTracker() throws IOException {
        // The project is made through REST before the login, since newProject needs only a token;
        // createTracker then needs the logged-in session.
        String project = newProject();
        login("scmadmin", scmadminPassword());
        createTracker(project, "Bugs");
        return project;
    }

    /**
     * Opens the create-tracker page, posts it with the title, asserts the redirect and answers the
     * page it leads to. Tests read that page as the trackers admin page, which lists the trackers
     * and their objid links.
     */
    private String createTracker(String project, String title) throws IOException {
        // The page must open with 200 for the logged-in user before anything is posted to it.
        String form = call("/sf/tracker/do/createTracker/" + project + "/tracker");
        assertEquals(form, 200, mStatus);
        call("/sf/tracker/do/createTracker/" + project + "/tracker", "_xsrftoken", mCookies.get("_xsrftoken"),
            "trackerTitle", title, "trackerDescription", "about " + title, "sfsubmit", "Save");
        assertEquals(302, mStatus);
        return follow();
    }

    /**
     * Creates a second tracker, renames Bugs to Defects on its edit page, sees a clone with an
     * empty title refused, and checks that the trackers home and an artifact list's navigation
     * show both trackers in order.
     */
    @Test
    public void trackersAreCreatedAndEditedAndListedOnTheTrackersHome() throws Exception {
        String project = projectWithBugsTracker();
        // Features is made after Bugs, so the admin page that createTracker answers lists both.
        String admin = createTracker(project, "Features");
        assertTrue(admin, admin.contains(text("tracker", "create.tracker.message.success")));
        assertTrue(admin, admin.contains(">Bugs<") && admin.contains(">Features<"));

        // The admin page's form is posted with the tracker's path and the edit button, which
        // redirects to that tracker's edit page. tracker.bugs is the path that the title Bugs was
        // given.
        call("/sf/tracker/do/adminTrackers/" + project, "_xsrftoken", mCookies.get("_xsrftoken"),
            "selectedTracker", "tracker.bugs", "sfsubmit", "edit");
        assertEquals(302, mStatus);
        String edit = follow();
        assertTrue(edit, edit.contains("value=\"Bugs\""));
        // version and the chosen unit are posted back as the edit page gave them; another test
        // shows that an outdated version is refused.
        String version = edit.replaceFirst("(?s).*name=\"version\" value=\"([^\"]*)\".*", "$1");
        // The leading .* is greedy, so the last option marked selected on the page is taken; (?s)
        // lets .* run across lines.
        String unit = edit.replaceFirst("(?s).*<option value=\"([^\"]*)\" selected.*", "$1");
        call("/sf/tracker/do/editTracker/" + project + "/tracker.bugs", "_xsrftoken", mCookies.get("_xsrftoken"),
            "title", "Defects", "description", "renamed", "version", version, "trackerUnitId", unit, "sfsubmit", "Save");
        // A saved edit redirects, and the page it leads to must show the new title and the edit
        // message.
        assertEquals(302, mStatus);
        String edited = follow();
        assertTrue(edited, edited.contains(">Defects<") && edited.contains(text("tracker", "edit_tracker.message.edit.success")));

        // The greedy .* takes the last objid=tracker link on the page. When a pattern like this
        // does not match, replaceFirst answers the whole page unchanged, and the next step fails
        // on it.
        String source = edited.replaceFirst("(?s).*objid=(tracker[0-9]+)\">.*", "$1");
        // A clone with an empty title comes back as a page carrying the empty-title error rather
        // than a redirect.
        String empty = call("/sf/tracker/do/cloneTracker/" + project + "/tracker", "_xsrftoken", mCookies.get("_xsrftoken"),
            "sourceTrackerId", source, "trackerTitle", "", "sfsubmit", "Save");
        assertTrue(empty, empty.contains(text("tracker", "error.clone.tracker.empty_title")));

        // rootTracker=true opens the project's trackers home, which must also carry the team
        // summary.
        String home = call("/sf/tracker/do/listTrackers/" + project + "?rootTracker=true");
        assertEquals(home, 200, mStatus);
        assertTrue(home, home.contains(">Defects<") && home.contains(">Features<") && home.contains("id=\"teamSummary\""));
        String nav = call("/sf/tracker/do/listArtifacts/" + project + "/tracker.features");
        // The navigation of the Features list must show Defects before Features.
        assertTrue(nav, nav.matches("(?s).*<ul id=\"trackerNav\">.*>Defects</a>.*>Features</a>.*"));
    }

    /**
     * A title of 255 characters is refused with the bundle's length message; the answer is the
     * re-rendered page with 200, not a redirect.
     */
    @Test
    public void aTrackerTitleOf255CharactersIsRefusedWithTheCodesMessage() throws Exception {
        String project = newProject();
        login("scmadmin", scmadminPassword());
        // No GET comes first here, because the _xsrftoken cookie from the login is already in
        // mCookies.
        String page = call("/sf/tracker/do/createTracker/" + project + "/tracker", "_xsrftoken", mCookies.get("_xsrftoken"),
            "trackerTitle", "t".repeat(255), "sfsubmit", "Save");
        assertEquals(page, 200, mStatus);
        assertTrue(page, page.contains(text("tracker", "create.tracker.title.length.error")));
    }

    /** The content of a page between the layout's content division and its footer. */
    private static String content(String page) {
        // Cuts the page from the content division to its end, so titles that also appear in
        // navigation or headers before it are not counted. A page without that division makes
        // substring throw.
        return page.substring(page.indexOf("<div id=\"content\">"));
    }

    /**
     * An empty title is refused, then the artifact is created, and a clone made through the clone
     * page appears next to it in the list.
     */
    @Test
    public void artifactsAreCreatedAndClonedAndAnEmptyTitleIsRefused() throws Exception {
        String project = projectWithBugsTracker();
        String tracker = "/sf/tracker/do/createArtifact/" + project + "/tracker.bugs";
        String form = call(tracker);
        // The effort unit that the form offers is read from its hidden field and posted for both
        // effort fields.
        String unit = form.replaceFirst("(?s).*name=\"estimatedEffortUnit\" value=\"([^\"]*)\".*", "$1");
        // title is the last pair, so the second post only replaces the last element.
        String[] fields = {"_xsrftoken", mCookies.get("_xsrftoken"), "estimatedEffortUnit", unit, "remainingEffortUnit", unit,
            "status", "Open", "priority", "2", "description", "first", "sfsubmit", "Save", "title", ""};
        String empty = call(tracker, fields);
        // The expected text is the required-field message filled with the bundle's label for the
        // title.
        assertTrue(empty, empty.contains(text("tracker", "errors.required", text("tracker", "Artifact.title"))));

        // Same fields posted again, now with a title.
        fields[fields.length - 1] = "Crash on start";
        call(tracker, fields);
        assertEquals(302, mStatus);
        String list = follow();
        assertTrue(list, list.contains(text("tracker", "create.artifact.message.success")) && list.contains(">Crash on start<"));

        // The source id comes from the list's clone link, the last one on the page because of the
        // greedy .*.
        String source = list.replaceFirst("(?s).*/cloneArtifact/[^?]*\\?artifactId=(artf[0-9]+)\".*", "$1");
        String clone = call("/sf/tracker/do/cloneArtifact/" + project + "/tracker.bugs?artifactId=" + source);
        // The clone page is prefilled with the source's title and carries sourceArtfKey set to the
        // source id.
        assertTrue(clone, clone.contains("value=\"Crash on start\"") && clone.contains("name=\"sourceArtfKey\" value=\"" + source));
        // Posting the create form with sourceArtfKey makes the clone; the content of the list it
        // leads to must show both titles.
        call(tracker, "_xsrftoken", mCookies.get("_xsrftoken"), "estimatedEffortUnit", unit, "remainingEffortUnit", unit,
            "status", "Open", "priority", "2", "description", "first", "sfsubmit", "Save", "title", "Crash on start again",
            "sourceArtfKey", source);
        assertEquals(302, mStatus);
        String both = content(follow());
        assertTrue(both, both.contains(">Crash on start<") && both.contains(">Crash on start again<"));
    }

    /** A member whose role may only view the tracker is offered no clone link on an artifact's page. */
    @Test
    public void anArtifactsPageOffersNoCloneToAUserWhoMayOnlyViewTheTracker() throws Exception {
        String project = projectWithBugsTracker();
        String list = createArtifact(project + "/tracker.bugs", "Seen only");
        // The artifact page's address ends with the last _listItem id of the list.
        String artifact = "/sf/tracker/do/viewArtifact/" + project + "/tracker.bugs/"
            + list.replaceFirst("(?s).*name=\"_listItem\" value=\"(artf[0-9]+)\".*", "$1");
        // scmadmin, who made the project, is offered the clone link.
        assertTrue(call(artifact).contains("id=\"cloneArtifact\""));
        // createUser answers the username, whose password the later login builds as Passw0rd! plus
        // that name.
        JsonApiIT.logIn();
        String user = JsonApiIT.createUser("rd");
        try {
            // Creates the role Readers; its id is taken from the Location of the redirect this
            // post answers with.
            call("/sf/rbac/do/createRole/" + project, "_xsrftoken", mCookies.get("_xsrftoken"), "title", "Readers", "description", "d",
                "sfsubmit", "Save");
            String role = mLocation.replaceAll(".*roleid=(role\\d+).*", "$1");
            // The role is edited so that it holds only the permission posted as _listItem.
            call("/sf/rbac/do/editRole/" + project, "_xsrftoken", mCookies.get("_xsrftoken"), "roleid", role, "fgpSettingMaxIndex", "-1",
                "sfsubmit", "Edit", "_listItem", "tracker_view__wildcard__wildcard");
            // The user joins the role through REST with scmadmin's token, which needs no page
            // session.
            rest("PUT", "/ctfrest/foundation/v1/projects/" + project + "/roles/" + role + "/members/" + user, null, "application/json", mToken);
            // Dropping the cookies ends scmadmin's session, so the next login starts a session of
            // the new user.
            mCookies.clear();
            login(user, "Passw0rd!" + user);
            String view = call(artifact);
            // The member must still see the artifact, but without the clone link.
            assertTrue(view, view.contains("Seen only") && !view.contains("id=\"cloneArtifact\""));
        } finally {
            // The user is removed even when an assertion above fails.
            JsonApiIT.remove(user);
        }
    }

    /**
     * Clones a tracker of one project into another in the two steps of the cross-project clone,
     * after an unknown source id is refused, then deletes the copy from the target's admin page.
     */
    @Test
    public void aTrackerOfAnotherProjectIsClonedAndThenDeleted() throws Exception {
        String source = newProject();
        String target = newProject();
        login("scmadmin", scmadminPassword());
        String admin = createTracker(source, "Bugs");
        String trackerId = admin.replaceFirst("(?s).*objid=(tracker[0-9]+)\">.*", "$1");
        String clone = "/sf/tracker/do/cloneTrackerAcrossProject/" + target + "/tracker";
        // The clone page is opened before it is posted to.
        call(clone);
        // tracker0 is an id that no tracker has, so the first step must answer the source-id
        // error.
        String unknown = call(clone, "_xsrftoken", mCookies.get("_xsrftoken"), "sourceTrackerId", "tracker0", "sfsubmit", "next");
        assertTrue(unknown, unknown.contains(text("tracker", "clone.tracker.source.id.error")));
        // A known source id redirects to the details step, which carries that id as a hidden
        // field.
        call(clone, "_xsrftoken", mCookies.get("_xsrftoken"), "sourceTrackerId", trackerId, "sfsubmit", "next");
        assertEquals(302, mStatus);
        String details = follow();
        assertTrue(details, details.contains("name=\"sourceTrackerId\" value=\"" + trackerId + "\""));
        // The details step saves the copy under the title Imported and answers the success page
        // itself.
        String done = call("/sf/tracker/do/cloneTrackerAcrossProjectDetails/" + target + "/tracker", "_xsrftoken",
            mCookies.get("_xsrftoken"), "sourceTrackerId", trackerId, "trackerTitle", "Imported", "sfsubmit", "Save");
        assertTrue(done, done.contains(text("tracker", "clone.tracker.message.success")));

        String targetAdmin = call("/sf/tracker/do/adminTrackers/" + target);
        assertTrue(targetAdmin, targetAdmin.contains(">Imported<"));
        // The copy's id is the last tracker _listItem value on the target's admin page, and
        // Imported is its only tracker.
        String copy = targetAdmin.replaceFirst("(?s).*name=\"_listItem\" value=\"(tracker[0-9]+)\".*", "$1");
        // Deletion goes through selectTrackers with the copy ticked and _submitterURL set to the
        // admin page; the redirect leads back to a page without Imported.
        call("/sf/tracker/do/selectTrackers/" + target + "/tracker", "_xsrftoken", mCookies.get("_xsrftoken"),
            "_listItem", copy, "_submitterURL", "/tracker/do/adminTrackers/" + target + "/tracker", "sfsubmit", "delete");
        assertEquals(302, mStatus);
        String deleted = follow();
        assertTrue(deleted, deleted.contains(text("tracker", "delete.tracker.message.success")) && !deleted.contains(">Imported<"));
    }

    /**
     * Creates a unit Days after a nameless one is refused, then renames it to Workdays with
     * multiplier 7.
     */
    @Test
    public void unitsAreCreatedAndEditedAndANamelessUnitIsRefused() throws Exception {
        String project = newProject();
        login("scmadmin", scmadminPassword());
        String admin = createTracker(project, "Bugs");
        // The base unit is the last unit id listed on the admin page, taken through the greedy .*.
        String base = admin.replaceFirst("(?s).*name=\"_listItem\" value=\"(unit[0-9]+)\".*", "$1");
        // The addUnit button answers the unit form, checked for its unitName input.
        String add = call("/sf/tracker/do/adminTrackerUnits/" + project + "/tracker", "_xsrftoken", mCookies.get("_xsrftoken"),
            "sfsubmit", "addUnit");
        assertTrue(add, add.contains("name=\"unitName\""));
        String units = "/sf/tracker/do/adminEditUnits/" + project;
        // An empty unitId makes the save a create; the empty name must bring the required-name
        // error.
        String nameless = call(units, "_xsrftoken", mCookies.get("_xsrftoken"), "unitId", "", "unitName", "",
            "baseUnit", base, "baseUnitMultiplier", "8", "sfsubmit", "Save");
        assertTrue(nameless, nameless.contains(text("tracker", "error.UnitNameRequired")));
        call(units, "_xsrftoken", mCookies.get("_xsrftoken"), "unitId", "", "unitName", "Days", "baseUnit", base,
            "baseUnitMultiplier", "8", "sfsubmit", "Save");
        assertEquals(302, mStatus);
        String created = follow();
        assertTrue(created, created.contains(text("tracker", "create.tracker.unit.message.success")));
        // The new unit's id is the value in the row labelled Days.
        String days = created.replaceFirst("(?s).*value=\"(unit[0-9]+)\"></td><td>Days<.*", "$1");

        // Posting with that unitId edits the same unit; the list must then show Workdays and a
        // cell starting with 7.
        call(units, "_xsrftoken", mCookies.get("_xsrftoken"), "unitId", days, "unitName", "Workdays", "baseUnit", base,
            "baseUnitMultiplier", "7", "sfsubmit", "Save");
        assertEquals(302, mStatus);
        String edited = follow();
        assertTrue(edited, edited.matches("(?s).*>Workdays</td>\\s*<td>7 .*"));
    }

    /** A new artifact of the tracker made through its create form; answers the artifact list the form leads to. */
    private String createArtifact(String trackerPath, String title) throws IOException {
        String create = "/sf/tracker/do/createArtifact/" + trackerPath;
        // The effort unit that the form offers is posted back for both effort fields, as in every
        // create in this class.
        String unit = call(create).replaceFirst("(?s).*name=\"estimatedEffortUnit\" value=\"([^\"]*)\".*", "$1");
        call(create, "_xsrftoken", mCookies.get("_xsrftoken"), "estimatedEffortUnit", unit, "remainingEffortUnit", unit,
            "status", "Open", "priority", "2", "description", "about " + title, "sfsubmit", "Save", "title", title);
        // A create answers a redirect; following it gives the tracker's artifact list, from which
        // callers read ids.
        assertEquals(302, mStatus);
        return follow();
    }

    /**
     * Saves an artifact's status and priority from its page, sees an edit with an outdated version
     * refused, edits title and description, prints it, and calls its JSON helper addresses.
     */
    @Test
    public void anArtifactIsViewedEditedAndPrintedAndItsJsonHelpersAnswer() throws Exception {
        String project = projectWithBugsTracker();
        String list = createArtifact(project + "/tracker.bugs", "Slow page");
        // The id is the last path segment of the last viewArtifact link.
        String id = list.replaceFirst("(?s).*/viewArtifact/[^\"]*/(artf[0-9]+)\">.*", "$1");
        String artifact = project + "/tracker.bugs/" + id;
        String view = call("/sf/tracker/do/viewArtifact/" + artifact);
        assertTrue(view, view.contains("Slow page") && view.contains("<option value=\"Open\" selected>") && view.contains("id=\"cloneArtifact\""));
        // version goes back with each save; the save just below makes this value outdated.
        String version = view.replaceFirst("(?s).*name=\"version\" value=\"([0-9]+)\".*", "$1");
        String user = view.replaceFirst("(?s).*name=\"assignedUser\" value=\"([^\"]*)\".*", "$1");
        // A save posts to the view page's own address and redirects.
        call("/sf/tracker/do/viewArtifact/" + artifact, "_xsrftoken", mCookies.get("_xsrftoken"), "version", version,
            "assignedUser", user, "status", "Closed", "priority", "3", "comment", "fixed", "sfsubmit", "Save");
        assertEquals(302, mStatus);
        String saved = call("/sf/tracker/do/viewArtifact/" + artifact);
        assertTrue(saved, saved.contains("<option value=\"Closed\" selected>") && saved.contains("<option value=\"3\" selected>"));

        // This edit reuses the version read before the save above, which changed it, so it must
        // not redirect.
        String stale = call("/sf/tracker/do/editArtifact/" + artifact, "_xsrftoken", mCookies.get("_xsrftoken"), "version",
            version, "title", "Very slow page", "description", "seconds", "sfsubmit", "Save");
        assertTrue(stale, mStatus != 302);
        // The edit page is opened again for the current version and the tracker type.
        String edit = call("/sf/tracker/do/editArtifact/" + artifact);
        version = edit.replaceFirst("(?s).*name=\"version\" value=\"([0-9]+)\".*", "$1");
        String tracker = edit.replaceFirst("(?s).*name=\"trackerType\" value=\"([^\"]*)\".*", "$1");
        call("/sf/tracker/do/editArtifact/" + artifact, "_xsrftoken", mCookies.get("_xsrftoken"), "version", version,
            "trackerType", tracker, "title", "Very slow page", "description", "seconds", "sfsubmit", "Save");
        assertEquals(302, mStatus);
        String print = call("/sf/tracker/do/printArtifact/" + artifact);
        assertTrue(print, print.contains("Very slow page") && print.contains("<td>Closed</td>"));

        // The description, points, effort, regex tester, hidden fields for a move to Closed, and
        // comment helpers each answer JSON, checked by a fragment.
        assertTrue(call("/sf/tracker/do/viewArtifactDescriptionJSON/" + artifact).contains("\"descriptionPart\":\"seconds\""));
        assertTrue(call("/sf/tracker/do/calculatePoints/" + artifact).contains("{\"sumPoints\":[{\"points\":0}]}"));
        assertTrue(call("/sf/tracker/do/calculateEffortFields/" + artifact).contains("\"estimatedEffort\":0"));
        // pattern=a%2Bb is "a+b" once decoded; on "xaab" its leftmost match starts at the first a
        // and takes "aab".
        assertTrue(call("/sf/tracker/do/regexTester/" + project + "?pattern=a%2Bb&testString=xaab").contains("{\"match\":\"aab\"}"));
        assertTrue(call("/sf/tracker/do/getHiddenFields/" + project + "/tracker.bugs?toStatus=Closed&artifactId=" + id)
            .contains("\"visibleFields\":["));
        // cmnt0 is an id that no comment has, so the answer's action is error.
        assertTrue(call("/sf/tracker/do/viewArtifactCommentJSON/" + artifact + "?cmntId=cmnt0").contains("\"action\":\"error\""));
    }

    /**
     * Filters the list by title and removes the filter, then uses the list form's selection: edit
     * with nothing ticked brings an error, one ticked opens it, and one deleted leaves one row.
     */
    @Test
    public void theArtifactListIsFilteredAndItsSelectionOpensOrDeletesArtifacts() throws Exception {
        String project = projectWithBugsTracker();
        String tracker = project + "/tracker.bugs";
        createArtifact(tracker, "Login fails");
        String list = createArtifact(tracker, "Logout fails");
        // With two artifacts, the two groups capture the two _listItem values in page order.
        String[] ids = list.replaceFirst("(?s).*name=\"_listItem\" value=\"(artf[0-9]+)\".*name=\"_listItem\" value=\"(artf[0-9]+)\".*", "$1 $2").split(" ");
        // The filter field name _filter!!text!!title goes out unencoded, and _filterApply is the
        // button pressed.
        String filtered = call("/sf/tracker/do/listArtifacts/" + tracker, "_xsrftoken", mCookies.get("_xsrftoken"),
            "_filter!!text!!title", "Logout", "sfsubmit", "_filterApply");
        assertTrue(filtered, filtered.contains(">Logout fails<") && !filtered.contains(">Login fails<"));
        String all = call("/sf/tracker/do/listArtifacts/" + tracker, "_xsrftoken", mCookies.get("_xsrftoken"), "sfsubmit", "_filterRemove");
        assertTrue(all, all.contains(">Logout fails<") && all.contains(">Login fails<"));

        String select = "/sf/tracker/do/selectArtifacts/" + tracker;
        // Edit with nothing ticked redirects; the post's answer is replaced by the page followed,
        // which carries the error.
        String none = call(select, "_xsrftoken", mCookies.get("_xsrftoken"), "_submitterURL", "/tracker/do/listArtifacts/" + tracker,
            "sfsubmit", "edit");
        none = follow();
        assertTrue(none, none.contains(text("tracker", "error.singleArtifactNotSelected")));
        // Edit with one ticked artifact redirects to its view page; only the Location is checked,
        // nothing is followed.
        call(select, "_xsrftoken", mCookies.get("_xsrftoken"), "_submitterURL", "/tracker/do/listArtifacts/" + tracker,
            "_listItem", ids[0], "sfsubmit", "edit");
        assertTrue(mLocation, mLocation.contains("/sf/tracker/do/viewArtifact/" + tracker + "/" + ids[0]));
        call(select, "_xsrftoken", mCookies.get("_xsrftoken"), "_submitterURL", "/tracker/do/listArtifacts/" + tracker,
            "_listItem", ids[1], "sfsubmit", "delete");
        String rest = content(follow());
        // split("_listItem").length == 2 means the marker occurs once in the content, e.g.
        // "a_listItemb" splits into two parts, so one row is left.
        assertTrue(rest, rest.contains(text("tracker", "delete.artifact.message.success", 1)) && rest.split("_listItem").length == 2);
    }

    /**
     * Mass-updates both artifacts and reads the progress page, then updates both across trackers
     * and checks every row's new priority.
     */
    @Test
    public void twoArtifactsAreUpdatedTogetherAndTheProgressPageEnds() throws Exception {
        String project = projectWithBugsTracker();
        String tracker = project + "/tracker.bugs";
        createArtifact(tracker, "Login fails");
        String list = createArtifact(tracker, "Logout fails");
        // dataListKey identifies the list as viewed; it is posted with no item ticked.
        String key = list.replaceFirst("(?s).*name=\"dataListKey\" value=\"([^\"]+)\".*", "$1");
        call("/sf/tracker/do/selectArtifacts/" + tracker, "_xsrftoken", mCookies.get("_xsrftoken"), "_submitterURL",
            "/tracker/do/listArtifacts/" + tracker, "dataListKey", key, "sfsubmit", "massUpdate");
        String form = follow();
        assertTrue(form, form.contains(text("tracker", "mass_update.counts", 0, 2)));
        // The value that the form gives group is reused for each field that the update must leave
        // as it is.
        String unchanged = form.replaceFirst("(?s).*name=\"group\" value=\"([^\"]+)\".*", "$1");
        // progressGuid ties this update to the progress page read after it.
        String progress = form.replaceFirst("(?s).*name=\"progressGuid\" value=\"([^\"]+)\".*", "$1");
        call("/sf/tracker/do/massUpdateArtifacts/" + tracker, "_xsrftoken", mCookies.get("_xsrftoken"), "viewedArtifactList", key,
            "progressGuid", progress, "group", unchanged, "category", unchanged, "customer", unchanged, "reportedInRelease",
            unchanged, "resolvedInRelease", unchanged, "sourceList", "viewedList", "status", "Pending", "priority", "5",
            "assignedUser", "nobody", "comment", "triaged", "sfsubmit", "Save");
        assertEquals(302, mStatus);
        // The progress page is read once, right after the redirect, and must already show the
        // finished counts.
        String done = call("/sf/tracker/do/massUpdateArtifactsProgress/" + tracker + "?progressGuid=" + progress);
        assertTrue(done, done.contains(text("tracker", "mass_update.progress", 100, 2, 0)) && done.contains(text("tracker", "mass_update.done")));
        String updated = content(call("/sf/tracker/do/listArtifacts/" + tracker));
        // Occurrences are counted as split parts minus one: two matching cells give three parts,
        // so the result is 2.
        assertEquals(updated, 2, updated.split("<td data-field=\"priority\">5</td>").length - 1);
        assertEquals(updated, 2, updated.split("<td data-field=\"status\">Pending</td>").length - 1);

        String[] ids = updated.replaceFirst("(?s).*name=\"_listItem\" value=\"(artf[0-9]+)\".*name=\"_listItem\" value=\"(artf[0-9]+)\".*", "$1 $2").split(" ");
        // This time both ids are ticked explicitly, for the cross-tracker update.
        call("/sf/tracker/do/selectArtifacts/" + tracker, "_xsrftoken", mCookies.get("_xsrftoken"), "_submitterURL",
            "/tracker/do/listArtifacts/" + tracker, "_listItem", ids[0], "_listItem", ids[1], "sfsubmit", "massUpdateCrossTracker");
        String cross = follow();
        assertTrue(cross, cross.contains(text("tracker", "mass_update.crossTracker", 2)));
        // selectedArtifactList and progressGuid are copied from the cross-tracker form; only
        // priority changes, to 1.
        call("/sf/tracker/do/massUpdateCrossTrackerArtifacts/" + tracker, "_xsrftoken", mCookies.get("_xsrftoken"),
            "selectedArtifactList", cross.replaceFirst("(?s).*name=\"selectedArtifactList\" value=\"(\\w+)\".*", "$1"),
            "progressGuid", cross.replaceFirst("(?s).*name=\"progressGuid\" value=\"(\\w+)\".*", "$1"), "status", unchanged,
            "group", unchanged, "category", unchanged, "customer", unchanged, "reportedInRelease", unchanged,
            "resolvedInRelease", unchanged, "priority", "1", "assignedUser", unchanged, "comment", "", "sfsubmit", "Save");
        // The list is read directly, not through the progress page.
        String crossUpdated = content(call("/sf/tracker/do/listArtifacts/" + tracker));
        assertEquals(crossUpdated, 2, crossUpdated.split("<td data-field=\"priority\">1</td>").length - 1);
    }

    /**
     * Posts an in-line edit of two list rows as JSON, as the list's script sends it, and checks
     * the progress answer and each row's values.
     */
    @Test
    public void anInLineEditOfTheListChangesTwoArtifactsAndItsProgressEnds() throws Exception {
        String tracker = projectWithBugsTracker() + "/tracker.bugs";
        createArtifact(tracker, "Login fails");
        String list = createArtifact(tracker, "Logout fails");
        assertTrue(list, list.contains("id=\"inLineEdit\""));
        String[] ids = list.replaceFirst("(?s).*name=\"_listItem\" value=\"(artf[0-9]+)\".*name=\"_listItem\" value=\"(artf[0-9]+)\".*", "$1 $2").split(" ");
        // The guid is made up by the test from the milliseconds, so its progress must start at 0.
        String guid = "?progressGuid=inline" + System.currentTimeMillis();
        String progress = "/sf/tracker/do/massUpdateArtifactsInLineEditProgress/" + tracker + guid;
        assertEquals("{\"progress\":0}", call(progress));
        // Sent by hand rather than through call, since the body is JSON and not form pairs.
        HttpURLConnection c = (HttpURLConnection) new URL(BASE + "/sf/tracker/do/massUpdateArtifactsInLineEdit/" + tracker + guid).openConnection();
        c.setInstanceFollowRedirects(false);
        c.setRequestProperty("Cookie", cookies());
        c.setRequestProperty("Referer", BASE + "/sf/tracker/do/listArtifacts/" + tracker);
        c.setRequestProperty("Content-Type", "text/plain;charset=UTF-8");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            // Maps each artifact id to a list of one-field objects keyed by the column name plus
            // _head: the first artifact gets a new title and status, the second priority 4.
            out.write(("{\"" + ids[0] + "\":[{\"title_head\":\"Login fails badly\"},{\"status_head\":\"Pending\"}],\""
                + ids[1] + "\":[{\"priority_head\":\"4\"}]}").getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(302, c.getResponseCode());
        String done = call(progress);
        assertTrue(done, done.contains("\"progress\":100"));
        // The updateMessage key from the progress answer goes in as _message, so the list shows
        // the save message for 2 artifacts.
        String updated = content(call("/sf/tracker/do/listArtifacts/" + tracker + "?_message="
            + done.replaceFirst(".*\"updateMessage\":\"(\\w+)\".*", "$1")));
        // [^\n]* keeps each match within one line, so priority, title and status are checked in
        // the same row; the second artifact keeps Open.
        assertTrue(updated, updated.contains(text("tracker", "view.artifacts.save.message.success", 2))
            && updated.matches("(?s).*<td data-field=\"priority\">2</td><td>[^\n]*<span data-field=\"title\">Login fails badly</span>[^\n]*"
                + "<td data-field=\"status\">Pending</td>.*")
            && updated.matches("(?s).*<td data-field=\"priority\">4</td><td>[^\n]*<span data-field=\"title\">Logout fails</span>[^\n]*"
                + "<td data-field=\"status\">Open</td>.*"));
    }

    /**
     * A body that is not JSON leaves the progress of its guid at 0.
     */
    @Test
    public void anInLineEditWhoseBodyIsNotJsonIsNotReportedAsDone() throws Exception {
        String tracker = projectWithBugsTracker() + "/tracker.bugs";
        String guid = "?progressGuid=inline" + System.currentTimeMillis();
        String progress = "/sf/tracker/do/massUpdateArtifactsInLineEditProgress/" + tracker + guid;
        assertEquals("{\"progress\":0}", call(progress));
        HttpURLConnection c = (HttpURLConnection) new URL(BASE + "/sf/tracker/do/massUpdateArtifactsInLineEdit/" + tracker + guid).openConnection();
        c.setInstanceFollowRedirects(false);
        c.setRequestProperty("Cookie", cookies());
        c.setRequestProperty("Referer", BASE + "/sf/tracker/do/listArtifacts/" + tracker);
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write("not json".getBytes(StandardCharsets.UTF_8));
        }
        // Only the request is sent; its answer is not checked, only the progress afterwards.
        c.getResponseCode();
        assertEquals("{\"progress\":0}", call(progress));
    }

    /**
     * Creates a required text field after it is refused for being hidden on create, edits it, adds
     * a section separator, and gives Open a transition to Closed.
     */
    @Test
    public void aFieldIsCreatedAndEditedATransitionAddedAndTheLayoutGetsASeparator() throws Exception {
        String tracker = projectWithBugsTracker() + "/tracker.bugs";
        String[] field = {"_xsrftoken", mCookies.get("_xsrftoken"), "displayType", "TEXT", "displayLinesMultiselect", "1",
            "name", "Browser", "displayWidth", "30", "displayLines", "1", "required", "true", "defaultTextValue", "firefox",
            "sfsubmit", "Save"};
        // A required field that is not shown on create is refused with the bundle's message.
        String hidden = call("/sf/tracker/do/createField/" + tracker, field);
        assertTrue(hidden, hidden.contains(text("tracker", "error.invalid.requiredAndHiddenOnCreate")));
        // The same fields plus displayOnCreate=true in the two added slots.
        String[] shown = java.util.Arrays.copyOf(field, field.length + 2);
        shown[field.length] = "displayOnCreate";
        shown[field.length + 1] = "true";
        call("/sf/tracker/do/createField/" + tracker, shown);
        assertEquals(302, mStatus);
        String admin = follow();
        assertTrue(admin, admin.contains(text("tracker", "create.field.message.success")));
        // The field's id is the value in the row whose cell reads Browser.
        String id = admin.replaceFirst("(?s).*value=\"(fild[0-9]+)\"></td>\\s*<td>Browser<.*", "$1");

        String edit = call("/sf/tracker/do/editField/" + tracker + "?fieldid=" + id);
        String version = edit.replaceFirst("(?s).*name=\"version\" value=\"([0-9]+)\".*", "$1");
        // originalName names the field as stored and name its new name; the version comes from the
        // edit page.
        call("/sf/tracker/do/editField/" + tracker, "_xsrftoken", mCookies.get("_xsrftoken"), "originalName", "Browser",
            "version", version, "parentField", "none", "name", "Web browser", "displayWidth", "40", "displayLines", "1",
            "required", "true", "displayOnCreate", "true", "defaultTextValue", "chrome", "sfsubmit", "save");
        assertEquals(302, mStatus);
        admin = follow();
        assertTrue(admin, admin.contains(text("tracker", "edit.field.message.success")) && admin.contains("<td>Web browser</td>"));

        // layoutSize and trackerKey are hidden values of the admin page, posted with the separator
        // form.
        String layoutSize = admin.replaceFirst("(?s).*name=\"layoutSize\" value=\"([0-9]+)\".*", "$1");
        String trackerId = admin.replaceFirst("(?s).*name=\"trackerKey\" value=\"([^\"]+)\".*", "$1");
        call("/sf/tracker/do/separatorPopup/" + tracker, "_xsrftoken", mCookies.get("_xsrftoken"), "trackerKey", trackerId,
            "layoutSize", layoutSize, "separatorType", "sectionSeparator", "separatorLabel", "Details", "sfsubmit", "create");
        // The separator popup answers its own page with 200 rather than redirecting.
        assertEquals(200, mStatus);

        // Each status's selectedStatus value is taken from the row labelled with that status.
        String open = admin.replaceFirst("(?s).*name=\"selectedStatus\" value=\"([^\"]+)\"></td><td>Open<.*", "$1");
        String closed = admin.replaceFirst("(?s).*name=\"selectedStatus\" value=\"([^\"]+)\"></td><td>Closed<.*", "$1");
        call("/sf/tracker/do/adminTracker/" + tracker, "_xsrftoken", mCookies.get("_xsrftoken"), "selectedStatus", open,
            "sfsubmit", "EditTransition");
        String transitions = follow();
        assertTrue(transitions, transitions.contains("<option value=\"" + closed + "\">Closed</option>"));
        // The transition form's keys carry the target status value in parentheses; for Closed,
        // roles is set to *1 and rolesOrNone to empty.
        call("/sf/tracker/do/editTransition/" + tracker, "_xsrftoken", mCookies.get("_xsrftoken"), "fromVal", open,
            "rolesOrNone(" + closed + ")", "", "roles(" + closed + ")", "*1", "sfsubmit", "save");
        assertEquals(302, mStatus);
        String saved = content(follow());
        // The saved page must show the success message, the Open to Closed row and the Details
        // separator link.
        assertTrue(saved, saved.contains(text("tracker", "set.transition.roles.message.success"))
            && saved.matches("(?s).*<td>Open</td>\\s*<td>Closed .*") && saved.contains(">Details</a></td>"));
    }

    /**
     * Two dropdown values given the same display order on the edit page are both still there after
     * saving.
     */
    @Test
    public void twoValuesGivenTheSameDisplayOrderOnTheEditFieldPageAreBothKept() throws Exception {
        String tracker = projectWithBugsTracker() + "/tracker.bugs";
        // dmmyA and dmmyB are the keys of new value rows on the create form.
        String severity = createField(tracker, "Severity", "displayType", "DROPDOWN", "value(dmmyA)", "Minor", "displayOrder(dmmyA)", "1",
            "value(dmmyB)", "Major", "displayOrder(dmmyB)", "2");
        String edit = call("/sf/tracker/do/editField/" + tracker + "?fieldid=" + severity);
        // After saving, each value has its own key, read from the value(...) input that holds it.
        String minor = edit.replaceFirst("(?s).*name=\"value\\((\\w+)\\)\" value=\"Minor\".*", "$1");
        String major = edit.replaceFirst("(?s).*name=\"value\\((\\w+)\\)\" value=\"Major\".*", "$1");
        call("/sf/tracker/do/editField/" + tracker, "_xsrftoken", mCookies.get("_xsrftoken"), "originalName", "Severity", "version",
            edit.replaceFirst("(?s).*name=\"version\" value=\"([0-9]+)\".*", "$1"), "parentField", "none", "name", "Severity",
            "value(" + minor + ")", "Minor", "displayOrder(" + minor + ")", "1", "value(" + major + ")", "Major", "displayOrder(" + major + ")", "1",
            "sfsubmit", "save");
        assertEquals(302, mStatus);
        edit = call("/sf/tracker/do/editField/" + tracker + "?fieldid=" + severity);
        assertTrue(edit, edit.contains("value=\"Minor\"") && edit.contains("value=\"Major\""));
    }

    /** A custom field of the tracker made on its admin page (its name, then the form's other fields); answers its id. */
    private String createField(String tracker, String name, String... form) throws IOException {
        // Grows the caller's pairs by 14 slots and fills those with seven default pairs after
        // them; 4 given strings give 18, the defaults at positions 4 to 17. A name the caller also
        // gives, such as parentField, is then posted twice, the caller's value first.
        String[] fields = java.util.Arrays.copyOf(form, form.length + 14);
        System.arraycopy(new String[] {"_xsrftoken", mCookies.get("_xsrftoken"), "name", name, "displayWidth", "20", "displayLines", "1",
            "displayLinesMultiselect", "1", "parentField", "none", "sfsubmit", "Save"}, 0, fields, form.length, 14);
        call("/sf/tracker/do/createField/" + tracker, fields);
        // The id is the value in the row labelled with the name; the name enters the regex
        // unquoted, so it must hold no regex metacharacters.
        return follow().replaceFirst("(?s).*value=\"(fild[0-9]+)\"></td>\\s*<td>" + name + "<.*", "$1");
    }

    /**
     * Creates three custom fields, two shown on create, fills those on the create page, and
     * changes all three on the artifact's page.
     */
    @Test
    public void customFieldsAreFilledOnTheCreatePageAndChangedOnTheArtifactsPageWhichAlsoShowsTheOneHiddenOnCreate() throws Exception {
        String tracker = projectWithBugsTracker() + "/tracker.bugs";
        String browser = createField(tracker, "Browser", "displayType", "TEXT", "displayOnCreate", "true");
        String severity = createField(tracker, "Severity", "displayType", "DROPDOWN", "displayOnCreate", "true", "value(dmmyA)", "Minor",
            "displayOrder(dmmyA)", "1", "value(dmmyB)", "Major", "displayOrder(dmmyB)", "2");
        // Cause is not shown on create, so the create form must not mention its id.
        String cause = createField(tracker, "Cause", "displayType", "TEXT");
        String create = "/sf/tracker/do/createArtifact/" + tracker;
        String form = call(create);
        // A text field's input is named flexFieldValue(id), a dropdown's select flexFields(id).
        assertTrue(form, form.contains("name=\"flexFieldValue(" + browser + ")\"") && form.contains("<select name=\"flexFields(" + severity + ")\">")
            && !form.contains(cause));
        String unit = form.replaceFirst("(?s).*name=\"estimatedEffortUnit\" value=\"([^\"]*)\".*", "$1");
        call(create, "_xsrftoken", mCookies.get("_xsrftoken"), "estimatedEffortUnit", unit, "remainingEffortUnit", unit, "status", "Open",
            "priority", "2", "description", "d", "title", "Crash in Firefox", "flexFieldValue(" + browser + ")", "firefox",
            "flexFields(" + severity + ")", "Major", "sfsubmit", "SaveAndView");
        // SaveAndView redirects to the artifact's page with a query; the path from /sf/ up to the
        // ? is where saves are posted.
        String artifact = mLocation.substring(mLocation.indexOf("/sf/"), mLocation.indexOf('?'));
        String view = follow();
        assertTrue(view, view.contains("value=\"firefox\"") && view.contains("<option value=\"Major\" selected>")
            && view.contains("name=\"flexFieldValue(" + cause + ")\""));
        // The artifact's page does show Cause, so its value can be set here.
        call(artifact, "_xsrftoken", mCookies.get("_xsrftoken"), "version", view.replaceFirst("(?s).*name=\"version\" value=\"([0-9]+)\".*", "$1"),
            "assignedUser", view.replaceFirst("(?s).*name=\"assignedUser\" value=\"([^\"]*)\".*", "$1"), "status", "Open", "priority", "2",
            "comment", "", "flexFieldValue(" + browser + ")", "chrome", "flexFields(" + severity + ")", "Minor",
            "flexFieldValue(" + cause + ")", "stale cache", "sfsubmit", "Save");
        assertEquals(302, mStatus);
        view = call(artifact);
        assertTrue(view, view.contains("value=\"chrome\"") && view.contains("<option value=\"Minor\" selected>") && view.contains("value=\"stale cache\""));
    }

    /**
     * Creates dropdown, multiselect and user fields and an artifact that uses them, then checks
     * the print page and the chosen list columns show the values by name.
     */
    @Test
    public void theCreateFieldPageOffersTypesAndValueRowsTheEditPageKeepsTheValuesAndThePrintPageAndTheListShowThem() throws Exception {
        String tracker = projectWithBugsTracker() + "/tracker.bugs";
        String page = call("/sf/tracker/do/createField/" + tracker);
        // The \1 backreference requires the displayOrder input to belong to the same empty dmmy
        // row as the value input before it.
        assertTrue(page, page.contains("<option value=\"MULTISELECT\">")
            && page.matches("(?s).*name=\"value\\((dmmy\\w+)\\)\" value=\"\">.*name=\"displayOrder\\(\\1\\)\" value=\"1\".*"));
        String severity = createField(tracker, "Severity", "displayType", "DROPDOWN", "displayOnCreate", "true", "value(dmmyA)", "Minor",
            "displayOrder(dmmyA)", "1", "value(dmmyB)", "Major", "displayOrder(dmmyB)", "2");
        String platforms = createField(tracker, "Platforms", "displayType", "MULTISELECT", "displayOnCreate", "true", "value(dmmyA)", "Linux",
            "displayOrder(dmmyA)", "1", "value(dmmyB)", "Mac", "displayOrder(dmmyB)", "2");
        String tester = createField(tracker, "Tester", "displayType", "USER", "displayOnCreate", "true", "userFilter", "user_all");
        assertTrue(call("/sf/tracker/do/editField/" + tracker + "?fieldid=" + severity).contains("value=\"Major\""));
        // scmadmin's user id is read through REST with the saved token, to post as the user
        // field's value.
        HttpURLConnection user = (HttpURLConnection) new URL(BASE + "/ctfrest/foundation/v1/users/by-username/scmadmin").openConnection();
        user.setRequestProperty("Authorization", "Bearer " + mToken);
        String userId = new String(user.getInputStream().readAllBytes(), StandardCharsets.UTF_8).replaceFirst(".*?\"id\":\"([^\"]+)\".*", "$1");
        String create = "/sf/tracker/do/createArtifact/" + tracker;
        String unit = call(create).replaceFirst("(?s).*name=\"estimatedEffortUnit\" value=\"([^\"]*)\".*", "$1");
        // The multiselect gets two values by posting its name twice.
        call(create, "_xsrftoken", mCookies.get("_xsrftoken"), "estimatedEffortUnit", unit, "remainingEffortUnit", unit, "status", "Open",
            "priority", "2", "description", "d", "title", "Crash on start", "flexFields(" + severity + ")", "Major",
            "flexFields(" + platforms + ")", "Linux", "flexFields(" + platforms + ")", "Mac", "flexFieldValue(" + tester + ")", userId,
            "sfsubmit", "SaveAndView");
        // The print address is the redirect's view address with viewArtifact replaced by
        // printArtifact.
        String print = call(mLocation.substring(mLocation.indexOf("/sf/"), mLocation.indexOf('?')).replace("/viewArtifact/", "/printArtifact/"));
        assertTrue(print, print.matches("(?s).*<th>Severity</th><td>\\s*Major\\s*</td>.*<th>Platforms</th><td>\\s*Linux, Mac\\s*</td>"
            + ".*<th>Tester</th><td>\\s*SCM Administrator\\s*</td>.*"));
        // Each state pair names one column to show, in order.
        call("/sf/tracker/do/selectTrackerColumns/" + tracker, "_xsrftoken", mCookies.get("_xsrftoken"), "contextPath", "", "state", "id",
            "state", "fv0", "state", "multiselect-Platforms", "state", "user-Tester", "sfsubmit", "Apply");
        // Sort links are removed from the headers so they compare as plain text.
        String list = withoutSortLinks(call("/sf/tracker/do/listArtifacts/" + tracker));
        assertTrue(list, list.contains("<th>Severity</th><th>Platforms</th><th>Tester</th>")
            && list.contains("<td>Major</td><td>Linux, Mac</td><td>SCM Administrator</td>"));
    }

    /**
     * Renaming OS to the taken name Browser re-renders the edit page with 200, the duplicate-name
     * message, and OS still as originalName.
     */
    @Test
    public void renamingAFieldToATakenNameIsRefusedWithTheCodesMessageNamingIt() throws Exception {
        String tracker = projectWithBugsTracker() + "/tracker.bugs";
        createField(tracker, "Browser", "displayType", "TEXT");
        String os = createField(tracker, "OS", "displayType", "TEXT");
        String version = call("/sf/tracker/do/editField/" + tracker + "?fieldid=" + os).replaceFirst("(?s).*name=\"version\" value=\"([0-9]+)\".*", "$1");
        String page = call("/sf/tracker/do/editField/" + tracker, "_xsrftoken", mCookies.get("_xsrftoken"), "originalName", "OS",
            "version", version, "parentField", "none", "name", "Browser", "displayWidth", "30", "displayLines", "1", "sfsubmit", "save");
        assertEquals(page, 200, mStatus);
        assertTrue(page, page.contains(text("tracker", "errors.field-already-exists", "Browser")) && page.contains("name=\"originalName\" value=\"OS\""));
    }

    /**
     * A required dropdown with a default is emptied on create and refused with the required-field
     * message, keeping the typed title; the page also has a user field with no defaults.
     */
    @Test
    public void anEmptiedRequiredCustomFieldIsRefusedWithTheCodesMessageOnACreatePageThatHasAUserFieldWithoutDefaults() throws Exception {
        String tracker = projectWithBugsTracker() + "/tracker.bugs";
        // defaultValueId dmmyA makes Linux the default, which the create form must preselect.
        String platform = createField(tracker, "Platform", "displayType", "DROPDOWN", "displayOnCreate", "true", "required", "true",
            "value(dmmyA)", "Linux", "displayOrder(dmmyA)", "1", "defaultValueId", "dmmyA");
        String tester = createField(tracker, "Tester", "displayType", "USER", "displayOnCreate", "true", "userFilter", "user_all");
        String create = "/sf/tracker/do/createArtifact/" + tracker;
        String form = call(create);
        assertTrue(form, form.contains("<option value=\"Linux\" selected>") && form.contains("name=\"flexFieldValue(" + tester + ")\""));
        String unit = form.replaceFirst("(?s).*name=\"estimatedEffortUnit\" value=\"([^\"]*)\".*", "$1");
        String refused = call(create, "_xsrftoken", mCookies.get("_xsrftoken"), "estimatedEffortUnit", unit, "remainingEffortUnit", unit,
            "status", "Open", "priority", "2", "description", "d", "title", "No platform", "flexFields(" + platform + ")", "", "sfsubmit", "Save");
        assertTrue(refused, refused.contains(text("tracker", "error.field.required")) && refused.contains("value=\"No platform\""));
    }

    /**
     * Makes a child artifact through the dependencies tab's form; the parent's page then lists it
     * among its children.
     */
    @Test
    public void aNewChildArtifactIsCreatedFromTheDependenciesTab() throws Exception {
        String tracker = projectWithBugsTracker() + "/tracker.bugs";
        String id = createArtifact(tracker, "Parent one").replaceFirst("(?s).*name=\"_listItem\" value=\"(artf[0-9]+)\".*", "$1");
        // The AddChildArtifact button redirects to a create form that posts to
        // createArtifactDependency with NEW_DEPENDENCY_CHILD.
        call("/sf/tracker/do/createOrRemoveArtifactDependencies/" + tracker + "/" + id, "_xsrftoken", mCookies.get("_xsrftoken"),
            "sfsubmit", "AddChildArtifact");
        String form = follow();
        assertTrue(form, form.contains("do/createArtifactDependency/" + tracker) && form.contains("value=\"NEW_DEPENDENCY_CHILD\""));
        String unit = form.replaceFirst("(?s).*name=\"estimatedEffortUnit\" value=\"([^\"]*)\".*", "$1");
        call("/sf/tracker/do/createArtifactDependency/" + tracker, "_xsrftoken", mCookies.get("_xsrftoken"), "estimatedEffortUnit", unit,
            "remainingEffortUnit", unit, "status", "Open", "priority", "2", "description", "d", "title", "Child one",
            "dependentArtifactId", id, "newDependencyType", "NEW_DEPENDENCY_CHILD", "sfsubmit", "Save");
        // The save redirects to the parent through /sfmain/do/go/ and its id.
        assertTrue(mLocation, mLocation.contains("/sfmain/do/go/" + id));
        String view = call("/sf/tracker/do/viewArtifact/" + tracker + "/" + id);
        assertTrue(view, view.matches("(?s).*childrenDependencies.*<td>Child one</td>.*"));
    }

    /**
     * Adds a child dependency between two artifacts in the two steps of the add form, after one
     * added to itself is refused, and removes it again.
     */
    @Test
    public void aDependencyBetweenTwoArtifactsIsAddedAndRemoved() throws Exception {
        String tracker = projectWithBugsTracker() + "/tracker.bugs";
        createArtifact(tracker, "Login fails");
        String list = createArtifact(tracker, "Session store down");
        String[] ids = list.replaceFirst("(?s).*name=\"_listItem\" value=\"(artf[0-9]+)\".*name=\"_listItem\" value=\"(artf[0-9]+)\".*", "$1 $2").split(" ");
        String artifact = tracker + "/" + ids[0];
        String add = "/sf/tracker/do/addDependency/" + artifact;
        // The add form is opened for the children type before posting.
        call(add + "?type=children");
        // An artifact given as its own dependency is refused with the bundle's self-association
        // message.
        String self = call(add, "_xsrftoken", mCookies.get("_xsrftoken"), "type", "children", "idSource", "entry",
            "dependencyIdString", ids[0], "sfsubmit", "submitItems");
        assertTrue(self, self.contains(text("tracker", "add.dependency.error.cannotAssociateToSelf")));
        // The first step with the other id answers the description step, which carries that id as
        // dependenciesIds.
        String describe = call(add, "_xsrftoken", mCookies.get("_xsrftoken"), "type", "children", "idSource", "entry",
            "dependencyIdString", ids[1], "sfsubmit", "submitItems");
        assertTrue(describe, describe.contains("name=\"dependenciesIds\" value=\"" + ids[1] + "\""));
        // The second step saves the dependency with the description needs.
        call(add, "_xsrftoken", mCookies.get("_xsrftoken"), "type", "children", "dependenciesIds", ids[1],
            "forwardDescription", "needs", "sfsubmit", "submitDescription");
        String view = call("/sf/tracker/do/viewArtifact/" + artifact);
        assertTrue(view, view.matches("(?s).*childrenDependencies.*value=\"" + ids[1] + "\">.*<td>needs</td>.*"));

        // Removal ticks the child and returns to the artifact's page, whose content must no longer
        // show the description.
        call("/sf/tracker/do/removeArtifactDependencies/" + artifact, "_xsrftoken", mCookies.get("_xsrftoken"), "type",
            "children", "_submitterURL", "/tracker/do/viewArtifact/" + artifact, "_listItem", ids[1], "sfsubmit", "remove");
        String removed = content(follow());
        assertTrue(removed, removed.contains(text("tracker", "artifact_dependency_table.dependency.remove.success", 1))
            && !removed.contains("<td>needs</td>"));
    }

    /**
     * Runs a text search, saves it after an unnamed save is refused, reloads and deletes it; then
     * saves a list filter, reloads it by id and deletes it.
     */
    @Test
    public void aSearchAndAFilterAreSavedReloadedAndTheFilterDeleted() throws Exception {
        String tracker = projectWithBugsTracker() + "/tracker.bugs";
        createArtifact(tracker, "Printer jams");
        createArtifact(tracker, "Scanner jams");
        String search = "/sf/tracker/do/searchTracker/" + tracker;
        // The button is the last pair so the same criteria can be posted again with SaveSearch.
        String[] criteria = {"_xsrftoken", mCookies.get("_xsrftoken"), "submittedDateOption", "anyDate",
            "lastModifiedDateOption", "anyDate", "searchText", "Printer", "inAllTextFields", "true", "sfsubmit", "Search"};
        String found = call(search, criteria);
        assertTrue(found, found.contains("<td>Printer jams</td>") && !found.contains("<td>Scanner jams</td>"));
        criteria[criteria.length - 1] = "SaveSearch";
        // The save link's requestId refers to the search just run.
        String requestId = call(search, criteria).replaceFirst("(?s).*saveSearch/[^?]*\\?requestId=(\\w+).*", "$1");
        String save = "/sf/tracker/do/saveSearch/" + tracker;
        // A name of one space counts as empty.
        String unnamed = call(save, "_xsrftoken", mCookies.get("_xsrftoken"), "requestId", requestId, "searchOrFilterName", " ",
            "sfsubmit", "Save");
        assertTrue(unnamed, unnamed.contains(text("tracker", "error.save.search.empty_search_name")));
        call(save, "_xsrftoken", mCookies.get("_xsrftoken"), "requestId", requestId, "searchOrFilterName", "Printers", "sfsubmit", "Save");
        // The saved search's id is read from the search page's link labelled Printers.
        String searchId = call(search).replaceFirst("(?s).*selectedSearchId=(\\w+)\">Printers<.*", "$1");
        String reloaded = call(search + "?selectedSearchId=" + searchId);
        assertTrue(reloaded, reloaded.contains("<td>Printer jams</td>") && !reloaded.contains("<td>Scanner jams</td>"));
        // Deleting from the saved-searches list answers that list without Printers.
        String left = call("/sf/tracker/do/reloadSavedSearches/" + tracker, "_xsrftoken", mCookies.get("_xsrftoken"), "_listItem", searchId, "sfsubmit", "delete");
        assertTrue(left, left.contains("class=\"savedSearches\"") && !left.contains(">Printers<"));

        String list = "/sf/tracker/do/listArtifacts/" + tracker;
        String filtered = call(list, "_xsrftoken", mCookies.get("_xsrftoken"), "_filter!!text!!title", "Scanner", "sfsubmit", "_filterApply");
        // As with searches, the filtered list's save link carries a requestId.
        requestId = filtered.replaceFirst("(?s).*saveFilter/[^?]*\\?requestId=(\\w+).*", "$1");
        String saved = call("/sf/tracker/do/saveFilter/" + tracker, "_xsrftoken", mCookies.get("_xsrftoken"), "requestId", requestId,
            "searchOrFilterName", "Scanners", "sfsubmit", "Save");
        // The save's answer holds a link with the new filterId.
        String filterId = saved.replaceFirst("(?s).*filterId=(\\w+).*", "$1");
        // The filter is removed first, so the list reloaded by filterId shows it was stored rather
        // than still applied.
        call(list, "_xsrftoken", mCookies.get("_xsrftoken"), "sfsubmit", "_filterRemove");
        String again = call(list + "?filterId=" + filterId);
        assertTrue(again, again.contains(">Scanner jams<") && !again.contains(">Printer jams<"));
        String delete = call("/sf/tracker/do/deleteFilter/" + tracker);
        // The delete page lists the filter by id and name.
        assertTrue(delete, delete.contains("value=\"" + filterId + "\"> Scanners"));
        call("/sf/tracker/do/deleteFilter/" + tracker, "_xsrftoken", mCookies.get("_xsrftoken"), "deleteSearchOrFilterList",
            filterId, "sfsubmit", "Delete");
        // Once deleted, the delete page lists no filter at all.
        assertTrue(call("/sf/tracker/do/deleteFilter/" + tracker).contains("deleteSearchOrFilterList") == false);
    }

    /** POST of a multipart form: the fields (name, value...) and one text file under fileField (none when null). */
    private String upload(String path, String fileField, String fileName, String content, String... fields) throws IOException {
        // The nanoTime boundary varies per request; every part is separated by CRLF, as
        // multipart/form-data requires.
        String boundary = "----trackerUiIT" + System.nanoTime();
        StringBuilder body = new StringBuilder();
        // fields holds name, value pairs, each written as a part of its own.
        for (int i = 0; i < fields.length; i += 2) {
            body.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(fields[i])
                .append("\"\r\n\r\n").append(fields[i + 1]).append("\r\n");
        }
        // The file part is typed text/plain and written from a String, so only text content can be
        // sent this way.
        if (fileField != null) {
            body.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(fileField)
                .append("\"; filename=\"").append(fileName).append("\"\r\nContent-Type: text/plain\r\n\r\n").append(content)
                .append("\r\n");
        }
        // The closing boundary ends with -- after the last part.
        body.append("--").append(boundary).append("--\r\n");
        HttpURLConnection c = (HttpURLConnection) new URL(BASE + path).openConnection();
        c.setRequestMethod("POST");
        c.setRequestProperty("Cookie", cookies());
        c.setRequestProperty("Referer", BASE + path);
        c.setInstanceFollowRedirects(false);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // As in call, status and Location are kept and no redirect is followed, but no Set-Cookie
        // of the answer is stored.
        mStatus = c.getResponseCode();
        mLocation = c.getHeaderField("Location");
        try (InputStream in = mStatus < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Adds an attachment in the popup after a post without a file is refused, uploads another for
     * the next save, saves with its key, downloads one, and checks that an unknown attachment id
     * gives 404.
     */
    @Test
    public void attachmentsAreAddedInThePopupAndUploadedTogetherForTheNextSave() throws Exception {
        String tracker = projectWithBugsTracker() + "/tracker.bugs";
        String list = createArtifact(tracker, "Crash on save");
        String artifact = tracker + "/" + list.replaceFirst("(?s).*name=\"_listItem\" value=\"(artf[0-9]+)\".*", "$1");
        String popup = "/sf/tracker/do/addAttachment/" + artifact;
        call(popup);
        // A null file field sends only the form fields, which must bring the required-attachment
        // message.
        String none = upload(popup, null, null, null, "_xsrftoken", mCookies.get("_xsrftoken"), "comment", "log", "sfsubmit", "Save");
        assertTrue(none, none.contains(text("tracker", "errors.required", "Attachment")));
        String added = upload(popup, "file[0]", "crash.log", "stack", "_xsrftoken", mCookies.get("_xsrftoken"), "comment", "log",
            "sfsubmit", "Save");
        assertTrue(added, added.contains("id=\"attachmentResult\""));

        // The multiple-upload answer is JSON with an attachmentsKey, which the next save of the
        // artifact's page posts as attachmentsId.
        String uploaded = upload("/sf/tracker/do/uploadMultipleAttachments/" + artifact, "file[0]", "trace.txt", "trace",
            "_xsrftoken", mCookies.get("_xsrftoken"), "sfsubmit", "Save");
        assertTrue(uploaded, uploaded.matches("\\{.*\"attachmentsKey\":\"\\w+\".*"));
        String key = uploaded.replaceFirst(".*\"attachmentsKey\":\"(\\w+)\".*", "$1");
        String view = call("/sf/tracker/do/viewArtifact/" + artifact);
        call("/sf/tracker/do/viewArtifact/" + artifact, "_xsrftoken", mCookies.get("_xsrftoken"), "version",
            view.replaceFirst("(?s).*name=\"version\" value=\"([0-9]+)\".*", "$1"), "assignedUser",
            view.replaceFirst("(?s).*name=\"assignedUser\" value=\"([^\"]*)\".*", "$1"), "status", "Open", "priority", "2",
            "attachmentsId", key, "comment", "", "sfsubmit", "Save");
        assertEquals(302, mStatus);
        assertTrue(follow().contains(text("tracker", "view.artifact.save.message.success")));
        // The attachments link must count (2), the popup's file and the uploaded one; its page
        // links each file for download.
        String attachments = call(call("/sf/tracker/do/viewArtifact/" + artifact)
            .replaceFirst("(?s).*<a id=\"attachments\" href=\"([^\"]+)\">[^<]*\\(2\\)<.*", "$1"));
        // The download address is rebuilt with its /sf prefix for call.
        String download = attachments.replaceFirst("(?s).*href=\"/sf(/sfmain/do/downloadAttachment/[^\"]+)\">crash.log<.*", "/sf$1");
        assertEquals("stack", call(download));
        // Replacing the id query with atch0, an id no attachment has, must answer 404.
        call(download.replaceFirst("id=\\w+", "id=atch0"));
        assertEquals(404, mStatus);
    }

    /** Sets the site's prohibited file types (comma separated extensions, empty for none) through the REST API. */
    private void prohibitFileTypes(String types) throws Exception {
        // PATCH goes through java.net.http because HttpURLConnection does not accept PATCH as a
        // request method. The types go into the JSON as given, and If-Match carries W/"0".
        java.net.http.HttpResponse<String> answer = java.net.http.HttpClient.newHttpClient().send(java.net.http.HttpRequest
            .newBuilder(java.net.URI.create(BASE + "/ctfrest/foundation/v1/appconfiguration")).method("PATCH",
                java.net.http.HttpRequest.BodyPublishers.ofString("{\"properties\":[{\"application\":\"sfmain\","
                    + "\"name\":\"prohibited_file_types\",\"value\":\"" + types + "\"}]}"))
            .header("Authorization", "Bearer " + mToken).header("If-Match", "W/\"0\"").header("Content-Type", "application/json")
            .build(), java.net.http.HttpResponse.BodyHandlers.ofString());
        // The site setting must be accepted with 204 No Content.
        assertEquals(answer.body(), 204, answer.statusCode());
    }

    /** An upload that the prohibited file types refuse is answered with an error that carries the code's message. */
    @Test
    public void anUploadOfAProhibitedFileTypeIsAnsweredWithTheCodesMessage() throws Exception {
        String tracker = projectWithBugsTracker() + "/tracker.bugs";
        String list = createArtifact(tracker, "Crash on upload");
        String artifact = tracker + "/" + list.replaceFirst("(?s).*name=\"_listItem\" value=\"(artf[0-9]+)\".*", "$1");
        call("/sf/tracker/do/viewArtifact/" + artifact);
        // The setting applies to the whole site, so the finally block sets it back to none whether
        // or not the assertions pass.
        prohibitFileTypes("exe");
        try {
            String refused = upload("/sf/tracker/do/uploadMultipleAttachments/" + artifact, "file[0]", "tool.exe", "binary",
                "_xsrftoken", mCookies.get("_xsrftoken"), "sfsubmit", "Save");
            // The refusal is a JSON answer with action error and the bundle's file error message.
            assertTrue(refused, refused.contains("\"action\":\"error\"")
                && refused.contains("\"message\":\"" + text("tracker", "attachmentPage.file.error") + "\""));
        } finally {
            prohibitFileTypes("");
        }
    }

    /** The tracker's row of the trackers home and its artifact list link its charts, whose pages link their data. */
    @Test
    public void theTrackerChartsCountTheArtifacts() throws Exception {
        String project = projectWithBugsTracker();
        String tracker = project + "/tracker.bugs";
        createArtifact(tracker, "Printer jams");
        String list = createArtifact(tracker, "Scanner jams");
        // The chart page comes from the trackers home's chartOpenVsClosed link and must link its
        // data address.
        String page = call(href(call("/sf/tracker/do/listTrackers/" + project + "?rootTracker=true"), "chartOpenVsClosed"));
        assertTrue(page, page.contains(text("tracker", "chart.title.open_vs_closed")) && page.contains("/chartOpenVsClosedData/"));
        String openVsClosed = call(href(page, "chartData"));
        // Both artifacts are Open and none Closed.
        assertTrue(openVsClosed, openVsClosed.contains("\"result\":[[\"Open\",2],[\"Closed\",0]]"));
        String byPriority = call(href(call(href(list, "chartOpenByPriority")), "chartData"));
        // createArtifact gives both artifacts priority 2; the counts array must hold 2 in its
        // second place.
        assertTrue(byPriority, byPriority.contains("\"counts\":[0,2,0,0,0,0]"));
    }

    /**
     * Copy of an artifact is refused; Cut and then Paste move it from Bugs to Features, and Bugs
     * no longer lists it.
     */
    @Test
    public void anArtifactIsCutAndPastedIntoTheOtherTracker() throws Exception {
        String project = projectWithBugsTracker();
        createTracker(project, "Features");
        String bugs = project + "/tracker.bugs";
        String id = createArtifact(bugs, "Export to pdf").replaceFirst("(?s).*name=\"_listItem\" value=\"(artf[0-9]+)\".*", "$1");
        String select = "/sf/tracker/do/selectArtifacts/" + bugs;
        call(select, "_xsrftoken", mCookies.get("_xsrftoken"), "_submitterURL", "/tracker/do/listArtifacts/" + bugs,
            "_listItem", id, "sfsubmit", "Copy");
        // Copy redirects to the list, whose content carries the not-supported message.
        assertTrue(content(follow()).contains(text("tracker", "error.copy-artifact-not-supported")));
        // Cut keeps the artifact for the paste page of the other tracker, which then offers Paste.
        call(select, "_xsrftoken", mCookies.get("_xsrftoken"), "_submitterURL", "/tracker/do/listArtifacts/" + bugs,
            "_listItem", id, "sfsubmit", "Cut");
        String paste = "/sf/tracker/do/pasteArtifacts/" + project + "/tracker.features";
        assertTrue(call(paste).contains("value=\"Paste\""));
        String done = call(paste, "_xsrftoken", mCookies.get("_xsrftoken"), "sfsubmit", "Paste");
        // The paste answer links its result, the Features list, which must show the message for 1
        // artifact and the moved id.
        String features = call(done.replaceFirst("(?s).*id=\"pasteResult\" href=\"([^\"]+)\".*", "$1"));
        assertTrue(features, features.contains(text("tracker", "paste.artifact.message.success", 1))
            && features.contains("value=\"" + id + "\""));
        assertFalse(call("/sf/tracker/do/listArtifacts/" + bugs).contains("value=\"" + id + "\""));
    }

    /**
     * The artifact list shows its columns (the default set, then the three chosen in the popup), in their order,
     * with the code's labels (the id column carries the title) and each artifact's values, e.g. its assignee.
     */
    @Test
    public void theArtifactListShowsTheColumnsChosenInThePopup() throws Exception {
        String tracker = projectWithBugsTracker() + "/tracker.bugs";
        String create = "/sf/tracker/do/createArtifact/" + tracker;
        String unit = call(create).replaceFirst("(?s).*name=\"estimatedEffortUnit\" value=\"([^\"]*)\".*", "$1");
        // The assignee is admin's user id, read from the user's page.
        call(create, "_xsrftoken", mCookies.get("_xsrftoken"), "estimatedEffortUnit", unit, "remainingEffortUnit", unit, "status", "Open",
            "priority", "2", "description", "d", "assignedUser", userId("admin"), "sfsubmit", "Save", "title", "Assigned");
        String defaults = withoutSortLinks(content(follow()));
        // The expected header: an empty cell, one cell per default column labelled from the
        // bundle, the id cell also carrying the title label after " : ", then an empty last cell.
        StringBuilder header = new StringBuilder("<tr><th></th>");
        for (String label : new String[] {"priority", "id", "assignedTo", "team", "submittedByFullname", "status", "category"}) {
            header.append("<th>").append(text("tracker", "Artifact." + label))
                .append("id".equals(label) ? " : " + text("tracker", "Artifact.title") : "").append("</th>");
        }
        assertTrue(defaults, defaults.contains(header + "<th></th></tr>") && defaults.contains("<td data-field=\"priority\">2</td><td><a href=")
            && defaults.contains(" : <span data-field=\"title\">Assigned</span></td><td>Administrator</td><td></td><td>SCM Administrator</td>"
                + "<td data-field=\"status\">Open</td><td></td>"));
        String columns = "/sf/tracker/do/selectTrackerColumns/" + tracker;
        String popup = call(columns);
        // The popup ticks status among the current columns and offers points unticked.
        assertTrue(popup, popup.contains("value=\"status\" checked> ") && popup.contains("value=\"points\"> "));
        // Apply with no state pair chooses no column and must be refused.
        String none = call(columns, "_xsrftoken", mCookies.get("_xsrftoken"), "contextPath", "", "sfsubmit", "Apply");
        assertTrue(none, none.contains(text("tracker", "error.select_columns.selectedColumns-required")));
        // Three columns chosen, in this order: id, points, status.
        call(columns, "_xsrftoken", mCookies.get("_xsrftoken"), "contextPath", "", "state", "id", "state", "points", "state", "status",
            "sfsubmit", "Apply");
        String list = withoutSortLinks(call("/sf/tracker/do/listArtifacts/" + tracker));
        assertTrue(list, list.contains("<tr><th></th><th>" + text("tracker", "Artifact.id") + " : " + text("tracker", "Artifact.title") + "</th><th>"
            + text("tracker", "Artifact.points") + "</th><th>" + text("tracker", "Artifact.status") + "</th><th></th></tr>")
            && list.contains(" : <span data-field=\"title\">Assigned</span></td><td>0</td><td data-field=\"status\">Open</td>\n"));
    }

    /**
     * Downloads the csv template, refuses a file with an unknown column, imports two artifacts
     * from csv and finds them in the list.
     */
    @Test
    public void artifactsAreImportedFromCsvAndABadColumnIsRefused() throws Exception {
        String tracker = projectWithBugsTracker() + "/tracker.bugs";
        String template = call("/sf/tracker/do/exportArtifactsTemplate/" + tracker + "?exportType=csv");
        assertTrue(template, template.startsWith("Artifact ID,Title,Description,"));
        String popup = "/sf/tracker/do/importArtifacts/" + tracker;
        call(popup);
        // Titel is no column name, so the answer re-renders the popup with an error naming it.
        String bad = upload(popup, "file", "bad.csv", "Titel,Description\r\nOne,first", "_xsrftoken", mCookies.get("_xsrftoken"),
            "sfsubmit", "Import");
        assertTrue(bad, bad.contains("Titel") && bad.contains("class=\"error\""));
        String imported = upload(popup, "file", "new.csv", "Title,Description,Status,Priority\r\nImported one,first,Open,2\r\n"
            + "Imported two,second,Open,3", "_xsrftoken", mCookies.get("_xsrftoken"), "sfsubmit", "Import");
        // An accepted import redirects to its progress page, which importResultThenList follows.
        assertEquals(imported, 302, mStatus);
        String list = importResultThenList(tracker);
        assertTrue(list, list.contains(">Imported one<") && list.contains(">Imported two<"));
    }

    /**
     * Imports an xlsx sheet whose third row is blank and checks the import reaches the row after
     * the gap.
     */
    @Test
    public void aSheetWithABlankRowIsImportedToTheEnd() throws Exception {
        String tracker = projectWithBugsTracker() + "/tracker.bugs";
        org.apache.poi.xssf.usermodel.XSSFWorkbook sheets = new org.apache.poi.xssf.usermodel.XSSFWorkbook();
        org.apache.poi.ss.usermodel.Sheet sheet = sheets.createSheet();
        // The null entry leaves the third row out of the sheet entirely.
        String[][] rows = {{"Title", "Description", "Status", "Priority"}, {"Above the gap", "first", "Open", "2"}, null,
            {"Below the gap", "third", "Open", "3"}};
        for (int r = 0; r < rows.length; r++) {
            // A row is created with its first cell and fetched for the rest; a null row gets
            // neither row nor cells.
            for (int c = 0; rows[r] != null && c < rows[r].length; c++) {
                (c == 0 ? sheet.createRow(r) : sheet.getRow(r)).createCell(c).setCellValue(rows[r][c]);
            }
        }
        java.io.ByteArrayOutputStream xlsx = new java.io.ByteArrayOutputStream();
        sheets.write(xlsx);
        String popup = "/sf/tracker/do/importArtifacts/" + tracker;
        call(popup);
        String boundary = "----trackerUiIT" + System.nanoTime();
        String part = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"";
        java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
        // The multipart body is built as bytes here because upload takes the file content as a
        // String, which cannot carry the binary xlsx.
        body.write((part + "_xsrftoken\"\r\n\r\n" + mCookies.get("_xsrftoken") + "\r\n" + part + "sfsubmit\"\r\n\r\nImport\r\n"
            + part + "file\"; filename=\"gap.xlsx\"\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(xlsx.toByteArray());
        body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        HttpURLConnection c = (HttpURLConnection) new URL(BASE + popup).openConnection();
        c.setRequestMethod("POST");
        c.setRequestProperty("Cookie", cookies());
        c.setRequestProperty("Referer", BASE + popup);
        c.setInstanceFollowRedirects(false);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toByteArray());
        }
        // This bypasses call, so mLocation is set by hand for the redirect to the progress page;
        // mStatus keeps its earlier value.
        mLocation = c.getHeaderField("Location");
        String progress = call(mLocation.substring(mLocation.indexOf("/sf/")));
        // The refresh link's &amp; is turned back into & before it is requested.
        String refresh = progress.replaceFirst("(?s).*id=\"refresh\" href=\"([^\"]+)\".*", "$1").replace("&amp;", "&");
        String result = call(refresh);
        // Polls up to 20 more times at 500 ms, about 10 seconds, until the result page appears.
        for (int i = 0; i < 20 && !result.contains("id=\"importResult\""); i++) {
            Thread.sleep(500);
            result = call(refresh);
        }
        // 4: Pass is expected for the sheet's fourth row, index 3, the one below the blank.
        assertTrue(result, result.contains("id=\"importResult\"") && result.contains("4: Pass"));
    }

    /**
     * Exports the list with a custom text field as xlsx and csv, edits the csv, imports it back so
     * the artifact changes, and exports again to see the change.
     */
    @Test
    public void anExportedListIsChangedInTheFileAndImportedBackWithACustomTextField() throws Exception {
        String tracker = projectWithBugsTracker() + "/tracker.bugs";
        // Browser is a text field shown on create; the csv must carry it as a column after Title.
        call("/sf/tracker/do/createField/" + tracker, "_xsrftoken", mCookies.get("_xsrftoken"), "displayType", "TEXT",
            "displayLinesMultiselect", "1", "name", "Browser", "displayWidth", "30", "displayLines", "1", "displayOnCreate", "true",
            "sfsubmit", "Save");
        assertEquals(302, mStatus);
        createArtifact(tracker, "Export me");
        // The export page comes from the list's export link, with &amp; unescaped.
        String export = call(call("/sf/tracker/do/listArtifacts/" + tracker)
            .replaceFirst("(?s).*id=\"exportArtifacts\" href=\"([^\"]+)\".*", "$1").replace("&amp;", "&"));
        // exportType is the last pair so the same form can be sent again for .csv.
        String[] form = {"_xsrftoken", mCookies.get("_xsrftoken"), "applicationName", "tracker", "contextPath", tracker,
            "dataListKey", export.replaceFirst("(?s).*name=\"dataListKey\" value=\"(\\w+)\".*", "$1"), "selectedFields", "id",
            "selectedFields", "title", "selectedFields", "text0", "encoding", "utf-8", "sfsubmit", "Export", "exportType", ".xlsx"};
        String action = export.replaceFirst("(?s).*<form method=\"post\" action=\"([^\"]+)\".*", "$1");
        String xlsx = call(call(action, form).replaceFirst("(?s).*id=\"downloadLink\" href=\"([^\"]+)\".*", "$1"));
        // An xlsx file is a zip archive, which starts with the bytes PK.
        assertTrue(xlsx.startsWith("PK"));
        form[form.length - 1] = ".csv";
        String csv = call(call(action, form).replaceFirst("(?s).*id=\"downloadLink\" href=\"([^\"]+)\".*", "$1"));
        // The empty Browser value shows as ,, right after the title.
        assertTrue(csv, csv.startsWith("Artifact ID,Title,Browser,") && csv.contains(",Export me,,"));
        String popup = "/sf/tracker/do/importArtifacts/" + tracker;
        call(popup);
        // The edited line sets a new title and a Browser value; with the Artifact ID column kept,
        // the list must then show the new title instead of the old one.
        upload(popup, "file", "changed.csv", csv.replace(",Export me,,", ",Changed in file,firefox,"), "_xsrftoken",
            mCookies.get("_xsrftoken"), "sfsubmit", "Import");
        assertEquals(302, mStatus);
        String list = importResultThenList(tracker);
        assertTrue(list, list.contains(">Changed in file<") && !list.contains(">Export me<"));
        assertTrue(call(call(action, form).replaceFirst("(?s).*id=\"downloadLink\" href=\"([^\"]+)\".*", "$1"))
            .contains(",Changed in file,firefox,"));
    }

    /** A project whose tracker "Bugs" holds two artifacts planned in the planning folder "Sprint 1", of which one has 5 hours
     *  and 3 points left (set by an import); answers the planning folder's path. */
    private String plannedArtifacts() throws IOException, InterruptedException {
        String tracker = projectWithBugsTracker() + "/tracker.bugs";
        // The folder spans three days before to three days after today, seven days in all, with
        // today in the middle.
        String plan = mPlanId = rest("POST", "/ctfrest/planning/v1/projects/" + mProjectId + "/planningfolders", "{\"title\":\"Sprint 1\","
            + "\"startDate\":\"" + java.time.LocalDate.now().minusDays(3) + "\",\"endDate\":\"" + java.time.LocalDate.now().plusDays(3)
            + "\"}", "application/json+v1", mToken).replaceFirst(".*\"planningFolderId\":\"(plan[0-9]+)\".*", "$1");
        for (String title : new String[] {"Plan me", "Plan me too"}) {
            String id = artifactId(createArtifact(tracker, title), title);
            // Each artifact is planned into the folder through REST with an empty body.
            rest("PUT", "/ctfrest/tracker/v1/planningfolders/" + plan + "/artifacts/" + id, "", "application/json+v1", mToken);
            // Only Plan me gets remaining effort 5 and points 3, set by an import keyed on its
            // Artifact ID.
            if (title.equals("Plan me")) {
                String popup = "/sf/tracker/do/importArtifacts/" + tracker;
                call(popup);
                upload(popup, "file", "left.csv", "Artifact ID,Remaining Effort,Points\r\n" + id + ",5,3", "_xsrftoken",
                    mCookies.get("_xsrftoken"), "sfsubmit", "Import");
                importResultThenList(tracker);
            }
        }
        // The folder path is derived from the tracker path: Sprint 1 gives planning.sprint_1.
        return tracker.replace("tracker.bugs", "planning.sprint_1");
    }

    /** plannedArtifacts, whose planning folder has the child folder "Week 1"; answers the planning folder's path. */
    private String plannedArtifactsInAFolderWithAChild() throws IOException, InterruptedException {
        String plan = plannedArtifacts();
        // Week 1 is made under the planned folder through REST, by the id kept in mPlanId.
        rest("POST", "/ctfrest/planning/v1/projects/" + mProjectId + "/planningfolders", "{\"title\":\"Week 1\",\"parentFolderId\":\""
            + mPlanId + "\"}", "application/json+v1", mToken);
        return plan;
    }

    /**
     * Both planned artifacts show in the tree, rank and list views; the rank view and the burndown
     * data are checked for the values set in plannedArtifacts.
     */
    @Test
    public void aPlanningFolderShowsItsArtifactsInTreeRankAndListViewsAndItsBurndownCountsWhatIsLeft() throws Exception {
        String plan = plannedArtifacts();
        for (String view : new String[] {"Tree", "Rank", "List"}) {
            String page = content(call("/sf/tracker/do/viewPlanningFolder" + view + "/" + plan));
            assertTrue(page, page.contains("<td>Plan me</td>") && page.contains("<td>Plan me too</td>"));
        }
        assertTrue(call("/sf/tracker/do/viewPlanningFolderRank/" + plan).matches("(?s).*<td>Plan me</td>.*<td>1000000</td>.*"));
        String burndown = call("/sf/tracker/do/chartBurndownData/" + plan);
        // The folder runs from three days ago to three days ahead, seven entries with today at
        // index 3; the remaining effort 5 and the points 3 must both sit there.
        assertTrue(burndown, burndown.contains("\"p2\":[0,0,0,5,0,0,0]") && burndown.contains("\"p2\":[0,0,0,3,0,0,0]"));
    }

    /**
     * The planning folder's tree view shows the columns chosen on selectPlanningColumns and the team's artifacts
     * those chosen on configureTeamViewColumns, in their order, labelled, with each artifact's values.
     */
    @Test
    public void thePlanningTreeViewAndTheTeamsArtifactsShowTheColumnsChosenForThem() throws Exception {
        String plan = plannedArtifacts();
        String project = plan.substring(0, plan.indexOf('/'));
        // Planning columns chosen in order: status, title, remaining effort.
        call("/sf/tracker/do/selectPlanningColumns/" + plan, "_xsrftoken", mCookies.get("_xsrftoken"), "contextPath", "", "state", "status",
            "state", "title", "state", "remainingEffort", "sfsubmit", "Apply");
        String tree = call("/sf/tracker/do/viewPlanningFolderTree/" + plan);
        // Plan me shows the remaining effort 5 from the import, Plan me too 0.
        assertTrue(tree, tree.contains("<tr><th>" + text("tracker", "Artifact.status") + "</th><th>" + text("tracker", "Artifact.title") + "</th><th>"
            + text("tracker", "Artifact.remainingEffort") + "</th></tr>") && tree.contains("<tr><td>Open</td><td>Plan me</td><td>5</td></tr>")
            && tree.contains("<tr><td>Open</td><td>Plan me too</td><td>0</td></tr>"));
        // The tracker id comes from the admin page's objid link, for the REST create below.
        String trackerId = call("/sf/tracker/do/adminTrackers/" + project + "/tracker").replaceFirst("(?s).*objid=(tracker[0-9]+)\">.*", "$1");
        String team = rest("POST", "/ctfrest/team/v1/projects/" + mProjectId + "/teams", "{\"title\":\"Core\",\"description\":\"core\"}",
            "application/json+v1", mToken).replaceFirst(".*\"teamId\":\"(team[0-9]+)\".*", "$1");
        // An artifact of team Core is made through REST for the team view.
        rest("POST", "/ctfrest/tracker/v1/teams/" + team + "/artifacts", "{\"title\":\"Core work\",\"description\":\"d\",\"status\":\"Open\","
            + "\"priority\":3,\"trackerId\":\"" + trackerId + "\"}", "application/json+v1", mToken);
        // configureTeamViewColumns chooses team, title and priority, in that order, for this team.
        call("/sf/tracker/do/configureTeamViewColumns/" + project, "_xsrftoken", mCookies.get("_xsrftoken"), "teamId", team, "contextPath", "",
            "state", "teamTitle", "state", "title", "state", "priority", "sfsubmit", "Apply");
        String artifacts = call("/sf/teams/do/viewTeam/" + project + "?teamId=" + team);
        assertTrue(artifacts, artifacts.contains("<tr><th>" + text("tracker", "Artifact.team") + "</th><th>" + text("tracker", "Artifact.title")
            + "</th><th>" + text("tracker", "Artifact.priority") + "</th></tr>") && artifacts.contains("<td>Core</td><td>Core work</td><td>3</td></tr>"));
    }

    /**
     * The trackers home summarises the planning folder and links its children; the artifact list
     * navigates to it; both planning pickers list it, and the team picker answers its tree.
     */
    @Test
    public void theTrackerPagesNavigateThePlanningFoldersAndTheirPickersListThem() throws Exception {
        String plan = plannedArtifactsInAFolderWithAChild();
        String project = plan.substring(0, plan.indexOf('/'));
        String home = content(call("/sf/tracker/do/listTrackers/" + project + "?rootTracker=true"));
        // Sprint 1's summary row shows 2 and 0 and then a cell starting with 5.
        assertTrue(home, home.matches("(?s).*id=\"planningFolderSummary\".*>Sprint 1</a>.*<td>2</td><td>0</td><td>5 .*")
            && home.contains("id=\"teamNav\""));
        // The summary's children link is followed for Week 1.
        String children = home.replaceFirst("(?s).*class=\"children\" href=\"([^\"]+)\".*", "$1").replace("&amp;", "&");
        assertTrue(call(children).contains(">Week 1</a>"));
        assertTrue(call("/sf/tracker/do/listArtifacts/" + project + "/tracker.bugs")
            .matches("(?s).*id=\"planningFolderNav\".*/planning/do/viewPlanningFolder/" + plan + "\".*"));
        // Each picker of the tracker must link the folder through its own action.
        for (String picker : new String[] {"planningFolderPopup", "planForPopup"}) {
            assertTrue(call("/sf/tracker/do/" + picker + "/" + project + "/tracker.bugs").contains("/" + picker + "/" + plan));
        }
        assertTrue(call("/sf/tracker/do/teamSelectionPopup/" + project + "/tracker.bugs").contains("id=\"pickerTree\""));
    }

    /**
     * Makes a team with a child team and an artifact in each through REST; the trackers home shows
     * the team in its navigation and summary, whose children link leads to the child's row.
     */
    @Test
    public void theTrackersHomeShowsTeamsWithTheirArtifactsInTheTeamNavigationAndSummaryRows() throws Exception {
        String project = newProject();
        login("scmadmin", scmadminPassword());
        String trackerId = createTracker(project, "Bugs").replaceFirst("(?s).*objid=(tracker[0-9]+)\">.*", "$1");
        String teams = "/ctfrest/team/v1/projects/" + mProjectId + "/teams";
        String team = rest("POST", teams, "{\"title\":\"Core\",\"description\":\"core\",\"memberUserNames\":[\"admin\"]}",
            "application/json+v1", mToken).replaceFirst(".*\"teamId\":\"(team[0-9]+)\".*", "$1");
        String child = rest("POST", teams, "{\"title\":\"Core UI\",\"description\":\"ui\",\"parentTeamId\":\"" + team + "\"}",
            "application/json+v1", mToken).replaceFirst(".*\"teamId\":\"(team[0-9]+)\".*", "$1");
        // Each pair is a team id and the priority of its artifact.
        for (String[] work : new String[][] {{team, "1"}, {child, "2"}}) {
            rest("POST", "/ctfrest/tracker/v1/teams/" + work[0] + "/artifacts", "{\"title\":\"Work of " + work[0] + "\",\"description\":\"d\","
                + "\"status\":\"Open\",\"priority\":" + work[1] + ",\"trackerId\":\"" + trackerId + "\"}", "application/json+v1", mToken);
        }
        String home = content(call("/sf/tracker/do/listTrackers/" + project + "?rootTracker=true"));
        assertTrue(home, home.matches("(?s).*id=\"teamNav\".*viewTeam/" + project + "\\?teamId=" + team + "\">.*&nbsp;Core</a>.*"));
        // The Core row has a + children link, then the cells 0 and 1.
        assertTrue(home, home.matches("(?s).*id=\"teamSummary\".*<td>Core\\s*<a class=\"children\" [^>]*>\\+</a></td><td>0</td><td>1</td>.*"));
        // The greedy .* takes the last children link after the team summary.
        String children = home.replaceFirst("(?s).*id=\"teamSummary\".*class=\"children\" href=\"([^\"]+)\".*", "$1").replace("&amp;", "&");
        assertTrue(call(children).matches("(?s).*<td>Core UI\\s*</td><td>0</td><td>0</td><td>1</td>.*"));
        assertTrue(call("/sf/teams/do/viewTeam/" + project + "?teamId=" + team).contains("Work of " + team));
    }

    /**
     * A sorted list's settings are saved under a name; an empty or absent name is refused, and the
     * same name in another case asks to overwrite, which keeps the preference id.
     */
    @Test
    public void aSortedListsColumnsAreSavedAsANamedViewPreferenceAndATakenNameIsOverwrittenOnlyWhenConfirmed() throws Exception {
        String tracker = projectWithBugsTracker() + "/tracker.bugs";
        // The list is first opened sorted by title, 25 to a page, so the save has a sorted view to
        // keep.
        call("/sf/tracker/do/listArtifacts/" + tracker + "?_sortby=title&_sorder=asc&_pagesize=25");
        String save = "/sf/tracker/do/saveFolderPreference/" + tracker;
        call(save);
        // An empty name and an absent name both bring the empty-name error.
        assertTrue(call(save, "_xsrftoken", mCookies.get("_xsrftoken"), "preferenceName", "", "sfsubmit", "Save")
            .contains(text("tracker", "trackerPreferenceNamePopUp.preferenceName.empty.error")));
        assertTrue(call(save, "_xsrftoken", mCookies.get("_xsrftoken"), "sfsubmit", "Save")
            .contains(text("tracker", "trackerPreferenceNamePopUp.preferenceName.empty.error")));
        String saved = call(save, "_xsrftoken", mCookies.get("_xsrftoken"), "preferenceName", "Mine", "sfsubmit", "Save");
        String preference = saved.replaceFirst("(?s).*id=\"parentURL\" href=\"[^\"]*folderPreferenceId=(\\w+)\".*", "$1");
        // The new preference's id starts with tkpf.
        assertTrue(saved, preference.startsWith("tkpf"));
        // mine differs from Mine only in case and must bring the overwrite prompt.
        assertTrue(call(save, "_xsrftoken", mCookies.get("_xsrftoken"), "preferenceName", "mine", "sfsubmit", "Save")
            .contains("id=\"overwrite\""));
        // Overwrite with overwritePreference=true answers the link to the same preference id.
        assertTrue(call(save, "_xsrftoken", mCookies.get("_xsrftoken"), "preferenceName", "mine", "overwritePreference", "true",
            "sfsubmit", "Overwrite").contains("folderPreferenceId=" + preference + "\""));
    }

    /** Follows an import to its progress page and the result page it links to; answers the tracker's artifact list. */
    private String importResultThenList(String tracker) throws IOException, InterruptedException {
        // Follows the import redirect to the progress page, then polls its refresh link up to 20
        // more times at 500 ms until the result appears; no row may fail.
        String progress = call(mLocation.substring(mLocation.indexOf("/sf/")));
        String refresh = progress.replaceFirst("(?s).*id=\"refresh\" href=\"([^\"]+)\".*", "$1").replace("&amp;", "&");
        String result = call(refresh);
        for (int i = 0; i < 20 && !result.contains("id=\"importResult\""); i++) {
            Thread.sleep(500);
            result = call(refresh);
        }
        assertTrue(result, result.contains("id=\"importResult\"") && !result.contains(": Fail"));
        // The list is loaded fresh once the import has ended.
        return call("/sf/tracker/do/listArtifacts/" + tracker);
    }

    /**
     * A refused create of a tracker and of an artifact comes back with the values typed and its
     * lists filled, and the artifact is created once titled.
     */
    @Test
    public void aCreateFormThatTheValidatorRefusesComesBackWithItsListsAndTheValuesTyped() throws Exception {
        String project = projectWithBugsTracker();
        String page = call("/sf/tracker/do/createTracker/" + project + "/tracker", "_xsrftoken", mCookies.get("_xsrftoken"),
            "trackerTitle", "", "trackerDescription", "typed", "sfsubmit", "Save");
        // The re-rendered tracker form still offers units and keeps the description typed.
        assertTrue(page, page.contains(text("tracker", "errors.required", text("tracker", "tracker.title")))
            && page.contains(">typed</textarea>") && page.contains("<select name=\"trackerUnitId\"><option value=\"unit"));
        String create = "/sf/tracker/do/createArtifact/" + project + "/tracker.bugs";
        String unit = call(create).replaceFirst("(?s).*name=\"estimatedEffortUnit\" value=\"([^\"]*)\".*", "$1");
        String[] fields = {"_xsrftoken", mCookies.get("_xsrftoken"), "estimatedEffortUnit", unit, "remainingEffortUnit", unit,
            "status", "Pending", "priority", "1", "description", "typed", "sfsubmit", "Save", "title", ""};
        page = call(create, fields);
        // Pending stays selected while Open is still offered.
        assertTrue(page, page.contains(text("tracker", "errors.required", text("tracker", "Artifact.title")))
            && page.contains("<option value=\"Open\">") && page.contains("<option value=\"Pending\" selected>")
            && page.contains(">typed</textarea>"));
        // Only the title changes for the second post.
        fields[fields.length - 1] = "Typed again";
        call(create, fields);
        assertEquals(302, mStatus);
        assertTrue(follow().contains(">Typed again<"));
    }

    /** A JSON team command as the teams tab's script (common/js/sf.js) posts it in the session; its answer. */
    private String teamCommand(String command, String json) throws IOException {
        // Team commands are JSON commands under team/.
        return jsonCommand("team/" + command, json);
    }

    /** A JSON command as the pages' script (jsonCommand of common/js/sf.js) posts it in the session; its answer. */
    private String jsonCommand(String command, String json) throws IOException {
        // Posts the JSON with the session cookie to /sf/ctf-api/ plus the command. No error stream
        // is read, so an answer from 400 up makes getInputStream throw IOException.
        HttpURLConnection c = (HttpURLConnection) new URL(BASE + "/sf/ctf-api/" + command).openConnection();
        c.setRequestProperty("Cookie", cookies());
        c.setRequestProperty("Referer", BASE + "/sf/");
        c.setRequestProperty("Content-Type", "application/json");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * The teams tab's icons call only functions of the layout's script, which post the team commands:
     * two first teams under team-root of the tab's project and a sub-team (an empty name is refused: InvalidTeamName),
     * the members after one is added, a rename that keeps them, a delete (a team with a sub-team: ChildPresent); the tab's
     * tree shows each, a sub-team when navigateTree opens its parent.
     */
    @Test
    public void theTeamsTabCreatesRenamesListsAndDeletesTeamsThroughTheJsonTeamCommands() throws Exception {
        String project = newProject();
        login("scmadmin", scmadminPassword());
        String tab = "/sf/tracker/do/listTrackers/" + project + "/tracker";
        String page = call(tab);
        // The tab must carry its project and offer a sub-team under team-root.
        assertTrue(page, page.contains("<div id=\"teamNav\" data-project=\"" + project + "\">") && page.contains("createSubTeam(event,'team-root'"));
        String[] ids = new String[3];
        // Alpha and Beta go under team-root; Alpha UI has a null parent, replaced by the id of
        // Alpha, which is made first.
        String[][] teams = {{"Alpha", "team-root"}, {"Beta", "team-root"}, {"Alpha UI", null}};
        for (int i = 0; i < 3; i++) {
            String created = teamCommand("createTeam", "{\"name\":\"" + teams[i][0] + "\",\"projectPath\":\"" + project
                + "\",\"parentTeamId\":\"" + (teams[i][1] == null ? ids[0] : teams[i][1]) + "\"}");
            assertTrue(created, created.contains("\"TeamCreatedOk\""));
            ids[i] = created.replaceFirst("(?s).*\"teamId\":\"(team[0-9]+)\".*", "$1");
        }
        // An empty name is refused as InvalidTeamName.
        assertTrue(teamCommand("createTeam", "{\"name\":\"\",\"projectPath\":\"" + project + "\",\"parentTeamId\":\"team-root\"}")
            .contains("\"InvalidTeamName\""));
        page = call(tab);
        // undefinedCalls must find no function that the tab calls and the two scripts lack, shown
        // as the empty list [].
        assertEquals(page, "[]", BrowserUiSession.undefinedCalls(page, call("/sf/common/js/sf.js") + call("/sf/common/js/jquery.min.js")).toString());
        // Alpha UI is not listed until its parent is opened.
        assertTrue(page, page.contains("&nbsp;Alpha</a>") && page.contains("&nbsp;Beta</a>") && !page.contains("&nbsp;Alpha UI</a>"));
        // navigateTree for Alpha with 1 gives the address that opens it, whose answer lists Alpha
        // UI.
        assertTrue(call(BrowserUiSession.navigateTree(page, "Alpha", 1)).contains("&nbsp;Alpha UI</a>"));

        // editTeam needs the team's current version, read through getTeamData before each edit.
        String version = teamCommand("getTeamData", "{\"teamId\":\"" + ids[0] + "\"}").replaceFirst("(?s).*\"version\":(\\d+).*", "$1");
        assertTrue(teamCommand("editTeam", "{\"teamId\":\"" + ids[0] + "\",\"name\":\"Alpha\",\"version\":" + version
            + ",\"teamOwnerUserName\":\"admin\",\"memberUserNames\":[\"admin\"]}").contains("\"TeamUpdatedOk\""));
        String members = teamCommand("viewTeamMembers", "{\"teamId\":\"" + ids[0] + "\"}");
        assertTrue(members, members.contains("\"username\":\"admin\"") && members.contains("\"userName\":\"admin\""));
        version = teamCommand("getTeamData", "{\"teamId\":\"" + ids[0] + "\"}").replaceFirst("(?s).*\"version\":(\\d+).*", "$1");
        // The rename to Alpha Core sends the same owner and members, which must be listed exactly
        // as before.
        assertTrue(teamCommand("editTeam", "{\"teamId\":\"" + ids[0] + "\",\"name\":\"Alpha Core\",\"description\":null,\"version\":"
            + version + ",\"teamOwnerUserName\":\"admin\",\"memberUserNames\":[\"admin\"]}").contains("\"TeamUpdatedOk\""));
        assertEquals(members, teamCommand("viewTeamMembers", "{\"teamId\":\"" + ids[0] + "\"}"));

        // Alpha still has Alpha UI under it, so its delete is refused with ChildPresent; Beta has
        // no child and is deleted.
        assertTrue(teamCommand("deleteTeam", "\"" + ids[0] + "\"").contains("\"ChildPresent\""));
        assertTrue(teamCommand("deleteTeam", "\"" + ids[1] + "\"").contains("\"TeamDeletedOk\""));
        page = call(tab);
        assertTrue(page, page.contains("&nbsp;Alpha Core</a>") && !page.contains("&nbsp;Beta</a>"));
    }

    /**
     * The planning folders' tree calls only functions of the layout's script, which ask navigateTree for a
     * folder with or without its children (a child's child when that opens too).
     */
    @Test
    public void thePlanningFolderTreeOpensAndClosesAFolderInPlaceThroughNavigateTree() throws Exception {
        String project = newProject();
        login("scmadmin", scmadminPassword());
        String parent = null;
        // Each folder is made under the one before: Release 1, Sprint 1 under it, Week 1 under
        // Sprint 1.
        for (String title : new String[] {"Release 1", "Sprint 1", "Week 1"}) {
            parent = rest("POST", "/ctfrest/planning/v1/projects/" + mProjectId + "/planningfolders", "{\"title\":\"" + title + "\""
                + (parent == null ? "" : ",\"parentFolderId\":\"" + parent + "\"") + "}", "application/json+v1", mToken)
                .replaceFirst("(?s).*?\"planningFolderId\":\"(plan[0-9]+)\".*", "$1");
        }
        String page = call("/sf/planning/do/viewPlanningFolder/" + project + "/planning.release_1");
        // The folder page calls no function that sf.js lacks.
        assertEquals(page, "[]", BrowserUiSession.undefinedCalls(page, call("/sf/common/js/sf.js")).toString());
        String release = call(BrowserUiSession.navigateTree(page, "Release 1", 1));
        // Opening Release 1 shows Sprint 1 but not yet Week 1.
        assertTrue(release, release.contains("&nbsp;Sprint 1</a>") && !release.contains("&nbsp;Week 1</a>"));
        // Opening Sprint 1 from that answer shows Week 1.
        assertTrue(call(BrowserUiSession.navigateTree(release, "Sprint 1", 1)).contains("&nbsp;Week 1</a>"));
        // navigateTree with 0 closes Release 1: the answer offers expandNode again and no longer
        // lists Sprint 1.
        String closed = call(BrowserUiSession.navigateTree(release, "Release 1", 0));
        assertTrue(closed, closed.contains("expandNode('") && !closed.contains("&nbsp;Sprint 1</a>"));
    }

    /** The id of the user of the name, from the user's page. */
    private String userId(String username) throws IOException {
        // Takes the text of the userId span on the user's page; the whole page stays when there is
        // none.
        return call("/sf/global/do/viewUser/" + username).replaceAll("(?s).*<span id=\"userId\">([^<]+)</span>.*", "$1");
    }

    /**
     * The artifact's assignee is chosen with the user picker (single choice) beside it on the create page and
     * changed the same way on the artifact's page, which shows the assignee's name.
     */
    @Test
    public void theAssigneeIsChosenWithTheUserPickerOnCreateAndChangedOnTheArtifactsPage() throws Exception {
        String tracker = projectWithBugsTracker() + "/tracker.bugs";
        String admin = userId("admin");
        String scmadmin = userId("scmadmin");
        String create = "/sf/tracker/do/createArtifact/" + tracker;
        String form = call(create);
        // The picker address for assignedUser comes from the create form.
        String picker = BrowserUiSession.pickerUrl(form, "assignedUser");
        assertTrue(call(picker), mStatus == 200);
        // OK with one user found hands back the form name, the element name and the id, as
        // handedBack reads them.
        String done = call(picker, "_xsrftoken", mCookies.get("_xsrftoken"), "foundSingle", admin, "sfsubmit", "ok");
        assertEquals(done, "artifactForm assignedUser " + admin, BrowserUiSession.handedBack(done));
        String unit = form.replaceFirst("(?s).*name=\"estimatedEffortUnit\" value=\"([^\"]*)\".*", "$1");
        call(create, "_xsrftoken", mCookies.get("_xsrftoken"), "estimatedEffortUnit", unit, "remainingEffortUnit", unit, "status", "Open",
            "priority", "2", "description", "d", "assignedUser", admin, "sfsubmit", "SaveAndView", "title", "Assigned");
        assertEquals(302, mStatus);
        // The artifact path is the part of the Location after /viewArtifact/ up to the query.
        String artifact = mLocation.replaceFirst(".*/viewArtifact/([^?]+).*", "$1");
        String view = follow();
        // The page shows the assignee's full name in a read-only input.
        assertTrue(view, view.contains("name=\"_FullName_assignedUser\" readonly value=\"Administrator\""));
        assertTrue(view, BrowserUiSession.pickerUrl(view, "assignedUser").startsWith("/sf/sfmain/do/userPicker/"));
        String version = view.replaceFirst("(?s).*name=\"version\" value=\"([0-9]+)\".*", "$1");
        // Changing the assignee posts scmadmin's id in assignedUser.
        call("/sf/tracker/do/viewArtifact/" + artifact, "_xsrftoken", mCookies.get("_xsrftoken"), "version", version,
            "assignedUser", scmadmin, "status", "Open", "priority", "2", "comment", "", "sfsubmit", "Save");
        assertEquals(302, mStatus);
        view = call("/sf/tracker/do/viewArtifact/" + artifact);
        assertTrue(view, view.contains("name=\"_FullName_assignedUser\" readonly value=\"SCM Administrator\""));
    }

    /**
     * The default users of a USER field come from the user picker (several) on its create and edit pages; with
     * nobody ticked a required field is refused with the code's message, with one it is saved and the artifact's field
     * offers the picker too.
     */
    @Test
    public void aRequiredUserFieldTakesItsDefaultUserFromThePickerOnItsEditPage() throws Exception {
        String tracker = projectWithBugsTracker() + "/tracker.bugs";
        String admin = userId("admin");
        // The create-field page offers the defaultUserValue input.
        assertTrue(call("/sf/tracker/do/createField/" + tracker).contains("name=\"defaultUserValue\""));
        String field = createField(tracker, "Owners", "displayType", "USER", "displayOnCreate", "true", "userFilter", "user_all");
        String edit = call("/sf/tracker/do/editField/" + tracker + "?fieldid=" + field);
        String picker = BrowserUiSession.pickerUrl(edit, "defaultUserValue");
        String first = call(picker);
        // The picker writes chosen ids into userids by script and offers no foundMultiple list.
        assertTrue(first, first.contains("f.userids.value = v;") && !first.contains("name=\"foundMultiple\""));
        // OK with no ids hands back an empty value for defaultUserValue.
        String none = call(picker, "_xsrftoken", mCookies.get("_xsrftoken"), "userids", "", "sfsubmit", "ok");
        assertEquals(none, "fieldForm defaultUserValue ", BrowserUiSession.handedBack(none));
        String version = edit.replaceFirst("(?s).*name=\"version\" value=\"([0-9]+)\".*", "$1");
        // defaultUserValue is the last pair, so the second save only replaces it.
        String[] save = {"_xsrftoken", mCookies.get("_xsrftoken"), "originalName", "Owners", "version", version, "displayType", "USER",
            "parentField", "none", "name", "Owners", "displayWidth", "20", "displayLines", "1", "required", "true", "displayOnCreate", "true",
            "userFilter", "user_all", "sfsubmit", "save", "defaultUserValue", ""};
        // A required user field without a default user is refused.
        String refused = call("/sf/tracker/do/editField/" + tracker, save);
        assertTrue(refused, refused.contains(text("tracker", "errors.invalid-default-field-value")));
        String done = call(picker, "_xsrftoken", mCookies.get("_xsrftoken"), "userids", admin, "sfsubmit", "ok");
        assertEquals(done, "fieldForm defaultUserValue " + admin, BrowserUiSession.handedBack(done));
        save[save.length - 1] = admin;
        call("/sf/tracker/do/editField/" + tracker, save);
        assertEquals(302, mStatus);
        edit = call("/sf/tracker/do/editField/" + tracker + "?fieldid=" + field);
        // Both the default user and the required tick are kept.
        assertTrue(edit, edit.contains("name=\"defaultUserValue\" value=\"" + admin + "\"") && edit.contains("name=\"required\" value=\"true\" checked"));
        String form = call("/sf/tracker/do/createArtifact/" + tracker);
        assertTrue(form, BrowserUiSession.pickerUrl(form, "flexFieldValue(" + field + ")").startsWith("/sf/sfmain/do/userPicker/"));
    }

    @Test
    public void aCreateFieldRefusedForItsNameComesBackWithItsValueRowsAndTheParentFields() throws Exception {
        String tracker = projectWithBugsTracker() + "/tracker.bugs";
        String severity = createField(tracker, "Severity", "displayType", "DROPDOWN", "displayOnCreate", "true", "value(dmmyA)", "Minor",
            "displayOrder(dmmyA)", "1", "value(dmmyB)", "Major", "displayOrder(dmmyB)", "2");
        // An empty name refuses the create; the page must keep both typed value rows and offer
        // Severity as a parent field.
        String page = call("/sf/tracker/do/createField/" + tracker, "_xsrftoken", mCookies.get("_xsrftoken"), "name", "",
            "displayType", "DROPDOWN", "displayWidth", "20", "displayLines", "1", "displayLinesMultiselect", "1", "parentField", "none",
            "value(dmmyA)", "Kernel", "displayOrder(dmmyA)", "1", "value(dmmyB)", "Screen", "displayOrder(dmmyB)", "2", "sfsubmit", "Save");
        assertTrue(page, page.contains(text("tracker", "errors.required", text("tracker", "admin_tracker.field")))
            && page.contains("name=\"value(dmmyA)\" value=\"Kernel\"") && page.contains("name=\"value(dmmyB)\" value=\"Screen\"")
            && page.contains("<option value=\"" + severity + "\">Severity</option>"));
    }

    @Test
    public void anEditedFieldWithoutANameGetsTheMessageOfTheCreatePage() throws Exception {
        String tracker = projectWithBugsTracker() + "/tracker.bugs";
        String edit = call("/sf/tracker/do/editField/" + tracker + "?fieldid=" + createField(tracker, "Cause", "displayType", "TEXT"));
        // The edit posts an empty name and must get the create page's required message, with the
        // field still named by originalName.
        String page = call("/sf/tracker/do/editField/" + tracker, "_xsrftoken", mCookies.get("_xsrftoken"), "originalName", "Cause",
            "version", edit.replaceFirst("(?s).*name=\"version\" value=\"([0-9]+)\".*", "$1"), "parentField", "none", "name", "",
            "displayWidth", "30", "displayLines", "1", "sfsubmit", "save");
        assertEquals(page, 200, mStatus);
        assertTrue(page, page.contains(text("tracker", "errors.required", text("tracker", "admin_tracker.field")))
            && page.contains("name=\"originalName\" value=\"Cause\""));
    }

    @Test
    public void aChildValueThatItsParentValueDoesNotAllowIsRefusedNamingTheFieldThenTheValue() throws Exception {
        String tracker = projectWithBugsTracker() + "/tracker.bugs";
        String severity = createField(tracker, "Severity", "displayType", "DROPDOWN", "displayOnCreate", "true", "value(dmmyA)", "Minor",
            "displayOrder(dmmyA)", "1", "value(dmmyB)", "Major", "displayOrder(dmmyB)", "2");
        // Major's value id is read from the field values JSON, where its name comes just before
        // its id.
        String major = call("/sf/tracker/do/getFieldValuesJSON/" + tracker + "?fromTrackerField=true&fieldid=" + severity)
            .replaceFirst(".*\"name\":\"Major\",\"id\":\"(\\w+)\".*", "$1");
        // Component is a child of Severity whose one value Kernel is allowed only under Major.
        String component = createField(tracker, "Component", "parentField", severity, "displayType", "DROPDOWN", "displayOnCreate", "true",
            "value(dmmyA)", "Kernel", "displayOrder(dmmyA)", "1", "parentValues(dmmyA)", major);
        String create = "/sf/tracker/do/createArtifact/" + tracker;
        String unit = call(create).replaceFirst("(?s).*name=\"estimatedEffortUnit\" value=\"([^\"]*)\".*", "$1");
        String page = call(create, "_xsrftoken", mCookies.get("_xsrftoken"), "estimatedEffortUnit", unit, "remainingEffortUnit", unit,
            "status", "Open", "priority", "2", "description", "d", "title", "Panic", "flexFields(" + severity + ")", "Minor",
            "flexFields(" + component + ")", "Kernel", "sfsubmit", "Save");
        // Minor with Kernel breaks that rule; the message is expected in English as written.
        assertTrue(page, page.contains("The value of Severity is not valid: Invalid parent-child hierarchy"));
    }

    /**
     * The teams tab holds a text for each answer type that the team commands refuse with, which its script shows
     * instead of the type's name: an empty name, a duplicate name and the delete of a team with a sub-team among them.
     */
    @Test
    public void theTeamsTabHasATextForEachRefusalOfTheTeamCommands() throws Exception {
        String project = newProject();
        login("scmadmin", scmadminPassword());
        // A suffix that completes a createTeam JSON under team-root after a name:
        // "{\"name\":\"Core" + root gives
        // {"name":"Core","projectPath":...,"parentTeamId":"team-root"}.
        String root = "\",\"projectPath\":\"" + project + "\",\"parentTeamId\":\"team-root\"}";
        String core = teamCommand("createTeam", "{\"name\":\"Core" + root).replaceFirst("(?s).*\"teamId\":\"(team[0-9]+)\".*", "$1");
        teamCommand("createTeam", "{\"name\":\"UI\",\"projectPath\":\"" + project + "\",\"parentTeamId\":\"" + core + "\"}");
        // The first entry puts no name before the suffix, an empty name; the second repeats Core;
        // the third deletes Core, which has UI under it.
        String[][] refused = {{teamCommand("createTeam", "{\"name\":\"" + root), "InvalidTeamName"},
            {teamCommand("createTeam", "{\"name\":\"Core" + root), "DuplicateTeamName"},
            {teamCommand("deleteTeam", "\"" + core + "\""), "ChildPresent"}};
        String page = call("/sf/tracker/do/listTrackers/" + project + "/tracker");
        // For each refusal, the answer names its type and the tab holds a hidden div of that id
        // with the teams bundle's text.
        for (String[] answer : refused) {
            assertTrue(answer[0], answer[0].contains("\"" + answer[1] + "\""));
            assertTrue(page, page.contains("<div hidden id=\"" + answer[1] + "\">" + text("teams", "team.answer." + answer[1]) + "</div>"));
        }
        // Other answer types have texts too; InvalidTeam and InvalidTeamException share one
        // message.
        for (String type : new String[] {"InvalidProject", "InvalidTeamNameLength", "InvalidTeamMember", "Error"}) {
            assertTrue(page, page.contains("<div hidden id=\"" + type + "\">" + text("teams", "team.answer." + type) + "</div>"));
        }
        for (String type : new String[] {"InvalidTeam", "InvalidTeamException"}) {
            assertTrue(page, page.contains("<div hidden id=\"" + type + "\">" + text("teams", "invalid.team.message.error") + "</div>"));
        }
    }

    /** The picker's OK with nobody ticked hands back no ids, and its page then leaves the opener's field as it was. */
    @Test
    public void thePickersOkWithNobodyTickedLeavesTheOpenersFieldAsItWas() throws Exception {
        String form = call("/sf/tracker/do/createArtifact/" + projectWithBugsTracker() + "/tracker.bugs");
        // OK is posted with no userids field at all.
        String done = call(BrowserUiSession.pickerUrl(form, "assignedUser"), "_xsrftoken", mCookies.get("_xsrftoken"), "sfsubmit", "ok");
        assertEquals(done, "artifactForm assignedUser ", BrowserUiSession.handedBack(done));
        // The page's script copies ids to the opener only when userids has a value, so the
        // opener's field stays as it was.
        assertTrue(done, done.contains("if (o && o.elements[d.elementName.value] && d.userids.value) {"));
    }

    /** The artifact's page shows a USER field's users by name, their ids going with the form. */
    @Test
    public void aUserFieldShowsItsUsersByNameOnTheArtifactsPage() throws Exception {
        String tracker = projectWithBugsTracker() + "/tracker.bugs";
        // Two user ids joined by a comma fill the user field.
        String users = userId("admin") + "," + userId("scmadmin");
        String field = createField(tracker, "Reviewers", "displayType", "USER", "displayOnCreate", "true", "userFilter", "user_all");
        String create = "/sf/tracker/do/createArtifact/" + tracker;
        String unit = call(create).replaceFirst("(?s).*name=\"estimatedEffortUnit\" value=\"([^\"]*)\".*", "$1");
        call(create, "_xsrftoken", mCookies.get("_xsrftoken"), "estimatedEffortUnit", unit, "remainingEffortUnit", unit, "status", "Open",
            "priority", "2", "description", "d", "title", "Reviewed", "flexFieldValue(" + field + ")", users, "sfsubmit", "SaveAndView");
        String view = follow();
        // The read-only input shows both full names joined by a comma; the hidden input keeps the
        // ids.
        assertTrue(view, view.contains("name=\"_FullName_flexFieldValue(" + field + ")\" readonly value=\"Administrator, SCM Administrator\"")
            && view.contains("<input type=\"hidden\" name=\"flexFieldValue(" + field + ")\" value=\"" + users + "\">"));
    }

    /** The planning folder page's status filter labels its two values with the planning bundle's words. */
    @Test
    public void thePlanningFoldersStatusFilterOffersWords() throws Exception {
        String project = newProject();
        login("scmadmin", scmadminPassword());
        // The folder is made through its own create form, its path becoming planning.sprint_a.
        call("/sf/planning/do/createPlanningFolder/" + project + "/planning", "_xsrftoken", mCookies.get("_xsrftoken"), "name", "Sprint A",
            "description", "d", "type", "Standard", "status", "Not Started", "startDate", "", "endDate", "", "capacity", "40",
            "pointsCapacity", "", "trackerUnitId", "", "burndownViewMode", "EFFORT", "releasePath", "", "sfsubmit", "Save");
        String page = call("/sf/planning/do/viewPlanningFolder/" + project + "/planning.sprint_a");
        for (String value : new String[] {"FILTER_ACTIVE", "SHOW_ALL"}) {
            // FILTER_ACTIVE must be the selected option; both labels come from the planning
            // bundle.
            assertTrue(page, page.contains("<option value=\"" + value + "\"" + ("FILTER_ACTIVE".equals(value) ? " selected" : "") + ">"
                + text("planning", "planning.statusFilter." + value) + "</option>"));
        }
    }

    /** The page without the sort links of its headers. */
    private static String withoutSortLinks(String page) {
        // Removes every sort link of the list headers; .*? keeps each removal within one link.
        return page.replaceAll("<a ng-bindable=\"\" class=\"widgets-parse-sort-links sort-link\"[^>]*>.*?</a>", "");
    }

    /** The titles of the artifact list's rows, in their order. */
    private static java.util.List<String> titlesOf(String list) {
        // Titles of the list rows, read from their title spans.
        return titlesOf(list, "<span data-field=\"title\">([^<]+)</span>");
    }

    /** The titles that the pattern's group finds in the page, in their order. */
    private static java.util.List<String> titlesOf(String page, String pattern) {
        // Collects group 1 of every match, in page order.
        java.util.List<String> titles = new java.util.ArrayList<String>();
        java.util.regex.Matcher title = java.util.regex.Pattern.compile(pattern).matcher(page);
        while (title.find()) {
            titles.add(title.group(1));
        }
        return titles;
    }

    /**
     * The 20 artifacts of a tracker are listed 15 to a page, "Page 1 of 2", and the list's own link leads
     * to page 2 with the other 5; the title header's link sorts them by title, one way and then the other, in the order
     * that the code computes, which page 2 keeps. (The page size, a preference that another test sets, is asked for.)
     * The title, drawn in the id column, stays in the sort under the priority clicked next (priorities
     * 1 to 3): both pages are ordered by priority, then title descending, so every artifact shows once, and page 2's
     * title header still marks the title as the second sort column, descending, and offers ascending.
     */
    @Test
    public void theArtifactListPagesThroughItsOwnLinkAndItsTitleHeaderSortsItBothWays() throws Exception {
        // i*7%20 visits 0 to 19 once each, since 7 and 20 share no factor: 0, 7, 14, 1, 8 and on,
        // so the titles are created out of title order.
        java.util.List<String> titles = new java.util.ArrayList<String>();
        for (int i = 0; i < 20; i++) {
            titles.add(String.format("Bug %02d", i * 7 % 20));
        }
        // bugsTrackerWith gives the i-th title priority i%3+1; the page size is asked for in the
        // URL.
        String list = call("/sf/tracker/do/listArtifacts/" + bugsTrackerWith(titles) + "?_pagesize=15");
        // 20 items at 15 a page make 2 pages.
        assertTrue(list, list.contains(text("common", "common.page.xofy", 1, 2) + text("common", "common.page.xofy.items", 20)));
        java.util.Set<String> shown = new java.util.HashSet<String>(titlesOf(list));
        // The list's right page link leads to page 2 with the other 5.
        String second = call(href(list, "pageNav_right"));
        assertTrue(second, second.contains(text("common", "common.page.xofy", 2, 2)) && titlesOf(second).size() == 5);
        shown.addAll(titlesOf(second));
        // The two pages together show each of the 20 titles.
        assertEquals(new java.util.HashSet<String>(titles), shown);
        java.util.Set<Boolean> orders = new java.util.HashSet<Boolean>();
        for (int click = 0; click < 2; click++) {
            // Each click takes the title header's link from the list last loaded, which turns the
            // order round; the expected list is sorted and then reversed when the link asks for
            // desc.
            String sort = href(list, "_sort_artifactList_title");
            java.util.List<String> expected = new java.util.ArrayList<String>(titles);
            java.util.Collections.sort(expected);
            if (sort.contains("desc")) {
                java.util.Collections.reverse(expected);
            }
            orders.add(sort.contains("desc"));
            list = call(sort);
            // The first 15 of the expected order must be page 1 and the last 5 page 2.
            assertEquals(expected.subList(0, 15), titlesOf(list));
            assertEquals(expected.subList(15, 20), titlesOf(call(href(list, "pageNav_right"))));
        }
        // Both directions must have come up across the two clicks.
        assertEquals(2, orders.size());
        String sort = href(list, "_sort_artifactList_priority");
        java.util.List<String> expected = new java.util.ArrayList<String>(titles);
        // A title's priority is its creation index %3 + 1; Bug 07 was made second, index 1, so it
        // has priority 2.
        java.util.Comparator<String> byPriority = java.util.Comparator.comparing(title -> titles.indexOf(title) % 3 + 1);
        // Priority in the header link's direction, then titles descending.
        expected.sort((sort.contains("desc") ? byPriority.reversed() : byPriority).thenComparing(java.util.Comparator.reverseOrder()));
        list = call(sort);
        assertEquals(expected.subList(0, 15), titlesOf(list));
        second = call(href(list, "pageNav_right"));
        assertEquals(expected.subList(15, 20), titlesOf(second));
        // Page 2's title header still marks the title with a 2 and offers ascending.
        assertTrue(second, second.matches("(?s).*id='_sort_artifactList_title' href='[^']*'><sup class=\"sorting\">2</sup>.*")
            && href(second, "_sort_artifactList_title").endsWith("_sorder=artifactList%28asc%29"));
    }

    /**
     * In a new login, the tree view that a planning folder's row of the trackers home links shows its
     * artifacts (the planning tree, which no page of the login has built, is built); an unknown planning folder on the
     * tree, rank and list views is the 404 page; every link of the planning folder page answers, its Child folders the
     * child folder, and the project's other tools still answer with the folder cut to the clipboard.
     */
    @Test
    public void thePlanningFolderViewsAnswerFirstInALoginAnUnknownFolderIsNotFoundAndNoLinkOfItsPageFails() throws Exception {
        String plan = plannedArtifactsInAFolderWithAChild();
        String project = plan.substring(0, plan.indexOf('/'));
        // Cookies are dropped to start a new login, so nothing the earlier pages built lives in
        // the session.
        mCookies.clear();
        login("scmadmin", scmadminPassword());
        String tree = call(href(call("/sf/tracker/do/listTrackers/" + project + "?rootTracker=true"), "treeView"));
        assertTrue(tree, tree.contains("<td>Plan me</td>") && tree.contains("<td>Plan me too</td>") && !tree.contains("[Exception in:"));
        for (String view : new String[] {"Tree", "Rank", "List"}) {
            // An unknown folder on each view must be 404 with the bundle's not-found text.
            String unknown = call("/sf/tracker/do/viewPlanningFolder" + view + "/" + project + "/planning.unknown");
            assertTrue(view + unknown, mStatus == 404 && unknown.contains(text("common", "error.404.message")));
        }
        String page = content(call("/sf/planning/do/viewPlanningFolder/" + plan));
        // Every /sf link in the folder page's content is requested; each must answer below 500
        // without the exception marker.
        java.util.regex.Matcher link = java.util.regex.Pattern.compile("href=\"(/sf/[^\"]+)\"").matcher(page);
        while (link.find()) {
            String target = call(link.group(1).replace("&amp;", "&"));
            assertTrue(link.group(1) + ": " + mStatus + " " + target, mStatus < 500 && !target.contains("[Exception in:"));
        }
        assertTrue(call(href(page, "listChildren")).contains(">Week 1</a>"));
        // with the folder that its Cut put on the clipboard, the other tools' pages still answer
        String whole = call("/sf/planning/do/viewPlanningFolder/" + plan);
        // Cut puts the folder on the clipboard; the repositories link is then followed through
        // every redirect.
        call(href(whole, "cutPlanningFolder"));
        String repositories = call(href(whole, "scm"));
        while (mStatus == 302) {
            // Locations here are absolute, so the scheme and host are stripped before call.
            repositories = call(mLocation.replaceFirst("^http://[^/]+", ""));
        }
        assertEquals(repositories, 200, mStatus);
    }

    /** The fields that the planning folder form posts as a browser fills it: the name typed, the rest as the form offers them. */
    private String[] planningFolderForm(String form, String name) {
        // The status is the first option of the status select and the unit the form's hidden
        // trackerUnitId; dates and capacities go empty.
        return new String[] {"_xsrftoken", mCookies.get("_xsrftoken"), "name", name, "description", "d", "type", "Standard", "status",
            form.replaceFirst("(?s).*<select name=\"status\"><option value=\"([^\"]*)\".*", "$1"), "startDate", "", "endDate", "",
            "capacity", "", "pointsCapacity", "", "trackerUnitId", form.replaceFirst("(?s).*name=\"trackerUnitId\" value=\"([^\"]*)\".*", "$1"),
            "burndownViewMode", "EFFORT", "releasePath", "", "sfsubmit", "Save"};
    }

    /** The page that the last answer's redirects lead to. */
    private String followAll() throws IOException {
        // Follows redirects until an answer is not a 302; each step uses the previous answer's
        // Location.
        String page = follow();
        while (mStatus == 302) {
            page = follow();
        }
        return page;
    }

    /**
     * The trackers page offers the create form of a top-level planning folder (an empty name refused with
     * the code's message) and links each planning folder's own page, whose create form makes a child folder.
     */
    @Test
    public void theTrackersPageMakesATopLevelPlanningFolderAndLinksItsPageWhichMakesAChild() throws Exception {
        String project = projectWithBugsTracker();
        // The create link of a top-level folder is taken from the trackers home.
        String create = href(call("/sf/tracker/do/listTrackers/" + project + "?rootTracker=true"), "createPlanningFolder");
        String form = call(create);
        assertTrue(form, mStatus == 200 && form.contains("id=\"planningFolderForm\""));
        // An empty name is refused with the planning bundle's required message.
        String empty = call(create, planningFolderForm(form, ""));
        assertTrue(empty, empty.contains(text("planning", "errors.required", text("planning", "planning.name"))));
        call(create, planningFolderForm(form, "Release 1"));
        String folders = followAll();
        assertTrue(folders, folders.contains(text("planning", "message.planning.folder.created.success")) && folders.contains(">Release 1</a>"));
        // The folder's own page comes from its folderPage link.
        String page = call(href(folders, "folderPage"));
        assertTrue(page, page.contains("Release 1</h2>"));
        // The folder page's create link makes a child of that folder.
        String child = href(page, "createPlanningFolder");
        call(child, planningFolderForm(call(child), "Week 1"));
        page = follow();
        assertTrue(page, page.contains(text("planning", "message.planning.folder.created.success")) && page.contains("Release 1</h2>"));
        assertTrue(call(href(page, "listChildren")).contains(">Week 1</a>"));
    }

    /**
     * On the trackers page a planning folder's + (the layout's script, defined) asks for its children's
     * rows, each with the folder's row id and its index, and a child's own + for the rows under that child.
     */
    @Test
    public void thePlanningTablesPlusAnswersTheChildRowsUnderItsRowId() throws Exception {
        // The trackers page opened on its planning folders tab at the root.
        String trackers = "/sf/tracker/do/listTrackers/" + projectWithBugsTracker() + "/tracker?selectedTab=planningFolders&rootPf=true";
        String create = href(call(trackers), "createPlanningFolder");
        call(create, planningFolderForm(call(create), "Release 1"));
        String page = call(href(followAll(), "folderPage"));
        // Each title is made under the folder page last reached: Sprint 1 under Release 1, then
        // Week 1 under Sprint 1.
        for (String title : new String[] {"Sprint 1", "Week 1"}) {
            String child = href(page, "createPlanningFolder");
            call(child, planningFolderForm(call(child), title));
            // After the save, the current folder's children list leads to the new child's page.
            page = call(href(call(href(follow(), "listChildren")), "folderPage"));
        }
        String folders = call(trackers);
        // The page calls showChildRows, and sf.js defines it.
        assertTrue(folders, folders.contains("showChildRows(")
            && !BrowserUiSession.undefinedCalls(folders, call("/sf/common/js/sf.js")).contains("showChildRows"));
        // The row id of the Release 1 row.
        String row = folders.replaceFirst("(?s).*<tr id=\"([^\"]+)\"><td><a [^>]+>Release 1</a>.*", "$1");
        String sprint = call(href(folders, "children"));
        // Sprint 1's row gets the parent's row id plus _0, its index, and has its own children
        // link.
        assertTrue(sprint, sprint.matches("(?s).*<tr id=\"" + row + "_0\"><td><a [^>]+>Sprint 1</a>\\s*<a class=\"children\".*"));
        // Week 1 under Sprint 1 gets _0_0.
        assertTrue(call(href(sprint, "children")).matches("(?s).*<tr id=\"" + row + "_0_0\"><td><a [^>]+>Week 1</a>.*"));
    }

    /**
     * Once a tracker's artifact list was visited, the planning root of the navigation that the list shows
     * leads to the planning folders of the trackers page, not back to that tracker.
     */
    @Test
    public void theNavigationsPlanningRootLeadsToThePlanningFoldersAfterATrackerWasVisited() throws Exception {
        String plan = plannedArtifacts();
        String project = plan.substring(0, plan.indexOf('/'));
        String list = call("/sf/tracker/do/listArtifacts/" + project + "/tracker.bugs");
        // Pattern.quote keeps the project path's dots literal; the root link's address must hold
        // rootPf=true.
        java.util.regex.Matcher root = java.util.regex.Pattern.compile("(?s)id=\"planningFolderNav\".*? href=\"(/sf/tracker/do/listTrackers/"
            + java.util.regex.Pattern.quote(project) + "/tracker\\?[^\"]*rootPf=true[^\"]*)\"").matcher(list);
        assertTrue(list, root.find());
        // The address is HTML-unescaped before it is requested.
        String folders = call(org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(root.group(1)));
        assertTrue(mStatus + " " + mLocation + folders, mStatus == 200
            && folders.matches("(?s).*id=\"planningFolderSummary\".*>Sprint 1</a>.*"));
    }

    /**
     * As admin after its first sign-in (which sets the site mode that the planning settings need; its
     * password set through the password reset by mail), a planning folder's page leads to the planning settings, whose Save
     * refused for an emptied value shows the rows as posted, and the next Save of that form saves them.
     */
    @Test
    public void thePlanningSettingsAreSavedAfterASaveWasRefused() throws Exception {
        // folderPageAsAdmin signs admin in, which the planning settings need.
        String page = folderPageAsAdmin();
        String settings = href(page, "adminPlanningFolders");
        String rows = call(settings);
        assertTrue(rows, rows.contains("id=\"adminPlanningFoldersForm\""));
        // The In Progress row is emptied; the refusal must keep the rows as posted, with no row
        // lacking its key.
        String refused = call(settings, settingsForm(rows, "In Progress", ""));
        assertTrue(refused, refused.contains(text("planning", "error.empty.field.value")) && !refused.contains("name=\"value()\"")
            && refused.matches("(?s).*value=\"Not Started\">.*value=\"\">.*value=\"Closed\">.*"));
        // The refused page's emptied row is typed over with Doing and saved.
        String saved = call(settings, settingsForm(refused, "", "Doing"));
        assertTrue(saved, saved.contains(text("planning", "project_admin_planning_folder.save_successfully"))
            && saved.matches("(?s).*value=\"Not Started\">.*value=\"Doing\">.*value=\"Closed\">.*") && !saved.contains("In Progress"));
    }

    /**
     * As admin after its first sign-in, the planning settings offer "Add value", whose row (a "dmmy" key,
     * the page's class choice, its display order after the last row) is refused while empty and, typed over, is saved, read
     * back and offered in the Status list of a planning folder's edit page.
     */
    @Test
    public void thePlanningSettingsAddAValueThatAFoldersEditPageOffers() throws Exception {
        String page = folderPageAsAdmin();
        String settings = href(page, "adminPlanningFolders");
        String rows = call(settings);
        assertTrue(rows, rows.contains("id=\"addValue\"") && rows.contains("'dmmy' + new Date().getTime()")
            && rows.contains("<select name=\"valueClass(' + key + ')\"><option>Visible</option><option>Hidden</option></select>"));
        // The current rows as posted, nothing typed over.
        java.util.List<String> form = new java.util.ArrayList<String>(java.util.Arrays.asList(settingsForm(rows, null, null)));
        // A new row as the Add value script makes it: a dmmy key, order 4 after the last, an empty
        // value and Hidden.
        form.addAll(java.util.Arrays.asList("displayOrder(dmmy1)", "4", "value(dmmy1)", "", "valueClass(dmmy1)", "Hidden"));
        String refused = call(settings, form.toArray(new String[0]));
        assertTrue(refused, refused.contains(text("planning", "error.empty.field.value")));
        // The new row, empty on the refused page, is typed over with Blocked.
        String saved = call(settings, settingsForm(refused, "", "Blocked"));
        assertTrue(saved, saved.contains(text("planning", "project_admin_planning_folder.save_successfully"))
            && saved.matches("(?s).*value=\"Closed\">.*value=\"Blocked\">\\s*</td>\\s*<td><select[^>]*><option>Visible</option><option selected>Hidden</option>.*"));
        String edit = call(href(page, "editPlanningFolder"));
        assertTrue(edit, edit.contains("<option value=\"Blocked\">Blocked</option>"));
    }

    /**
     * The page of a new project's planning folder "Sprint 1", as admin after its first sign-in (which sets the site mode that
     * the planning settings need; its password set through the password reset by mail).
     */
    private String folderPageAsAdmin() throws Exception {
        String project = newProject();
        rest("POST", "/ctfrest/planning/v1/projects/" + mProjectId + "/planningfolders", "{\"title\":\"Sprint 1\"}", "application/json+v1", mToken);
        // Five digits from nanoTime make a password that differs between runs: 123456789 gives
        // Plan56789x, and 42 gives Plan00042x.
        String password = String.format("Plan%05dx", System.nanoTime() % 100000);
        SfmainAccountsUiIT.resetPasswordByMail("admin", "admin@localhost", password);
        mCookies.clear();
        login("admin", password);
        // A successful login redirects.
        assertEquals(302, mStatus);
        return call(href(call("/sf/tracker/do/listTrackers/" + project + "?rootTracker=true"), "folderPage"));
    }

    /**
     * The fields that the planning settings' form posts as a browser sends it: each row's display order, value and chosen
     * class, the value given (if any) typed over the one that the row shows, and the checked default.
     */
    private String[] settingsForm(String page, String value, String typed) {
        // The button and token come first; the checked default follows when the page has one.
        java.util.List<String> form = new java.util.ArrayList<String>(java.util.Arrays.asList("_xsrftoken", mCookies.get("_xsrftoken"),
            "sfsubmit", "Save"));
        java.util.regex.Matcher checked = java.util.regex.Pattern.compile("name=\"defaultValueId\" value=\"([^\"]*)\" checked>").matcher(page);
        if (checked.find()) {
            form.addAll(java.util.Arrays.asList("defaultValueId", checked.group(1)));
        }
        // Each row: its key in displayOrder(key), its order, its value input, and its selected
        // class option.
        java.util.regex.Matcher row = java.util.regex.Pattern.compile("(?s)name=\"displayOrder\\(([^)]*)\\)\" value=\"([^\"]*)\">\\s*"
            + "<input type=\"text\" name=\"value\\(\\1\\)\" value=\"([^\"]*)\">.*?<option selected>(\\w+)</option>").matcher(page);
        while (row.find()) {
            // A row whose value equals value is posted with typed instead; a null value matches no
            // row, so all rows go as shown.
            form.addAll(java.util.Arrays.asList("displayOrder(" + row.group(1) + ")", row.group(2), "value(" + row.group(1) + ")",
                row.group(3).equals(value) ? typed : row.group(3), "valueClass(" + row.group(1) + ")", row.group(4)));
        }
        // The page must have given at least one row.
        assertTrue(page, form.toString().contains("displayOrder("));
        return form.toArray(new String[0]);
    }

    /**
     * A planning folder's page offers Paste only while the clipboard holds a planning folder to paste; a
     * child folder cut on its page is pasted into another folder, whose page then offers no Paste.
     */
    @Test
    public void aPlanningFoldersPageOffersPasteOnlyForAFolderCutAndPastesIt() throws Exception {
        String plan = plannedArtifactsInAFolderWithAChild();
        String project = plan.substring(0, plan.indexOf('/'));
        // Sprint 2 is the folder pasted into; before any cut it offers no Paste.
        rest("POST", "/ctfrest/planning/v1/projects/" + mProjectId + "/planningfolders", "{\"title\":\"Sprint 2\"}", "application/json+v1", mToken);
        String other = "/sf/planning/do/viewPlanningFolder/" + project + "/planning.sprint_2";
        String page = call(other);
        assertTrue(page, page.contains("Sprint 2</h2>") && !page.contains("id=\"pastePlanningFolder\""));
        // Week 1's page is reached through Sprint 1's children list.
        String week = href(call(href(call("/sf/planning/do/viewPlanningFolder/" + plan), "listChildren")), "folderPage");
        assertTrue(week, week.endsWith("/planning.sprint_1.week_1"));
        call(href(call(week), "cutPlanningFolder"));
        // Cut confirms with the message for 1 folder.
        assertTrue(follow().contains(text("planning", "message.folder.cut.success", 1)));
        call(href(call(other), "pastePlanningFolder"));
        page = followAll();
        // After the paste, the message for 1 folder shows and Paste is offered no more.
        assertTrue(page, mStatus == 200 && page.contains(text("planning", "message.folder.paste.success", 1)) && !page.contains("id=\"pastePlanningFolder\""));
        assertTrue(call(href(page, "listChildren")).contains(">Week 1</a>"));
    }

    /**
     * The choice that the picker which the page links hands back once its tree link of the title is followed: the
     * elementName, id, title and (a planning folder's) path of the popup's OK form; the page has that element.
     */
    private String[] pick(String page, String picker, String title) throws IOException {
        // Opens the picker that the page links, finds the tree link whose text is the title, and
        // requests it.
        String popup = call(href(page, picker));
        java.util.regex.Matcher node = java.util.regex.Pattern.compile("href=\"(/sf/[^\"]+)\"><img[^>]*>&nbsp;"
            + java.util.regex.Pattern.quote(title) + "</a>").matcher(popup);
        assertTrue(popup, node.find());
        String chosen = call(node.group(1));
        String[] values = new String[4];
        String[] names = {"elementName", "id", "title", "path"};
        // elementName, id, title and path are each read from the chosen answer's inputs, null when
        // absent.
        for (int i = 0; i < names.length; i++) {
            java.util.regex.Matcher value = java.util.regex.Pattern.compile("name=\"" + names[i] + "\" value=\"([^\"]*)\"").matcher(chosen);
            values[i] = value.find() ? value.group(1) : null;
        }
        // The element named must be an input of the page that opened the picker.
        assertTrue(chosen, page.contains("name=\"" + values[0] + "\""));
        return values;
    }

    /**
     * An artifact's page plans it into a planning folder and gives it a team through the pickers it links, a
     * planning folder that the tracker requires left empty refused with the code's message; the list's Update does so for
     * two ticked artifacts; the folder's tree view then lists the three in the team.
     */
    @Test
    public void anArtifactIsPlannedAndGivenATeamThroughThePickersOfItsPageAndTwoTickedOnesThroughTheListsUpdate() throws Exception {
        String project = projectWithBugsTracker();
        String tracker = project + "/tracker.bugs";
        rest("POST", "/ctfrest/planning/v1/projects/" + mProjectId + "/planningfolders", "{\"title\":\"Sprint 1\"}", "application/json+v1", mToken);
        rest("POST", "/ctfrest/team/v1/projects/" + mProjectId + "/teams", "{\"title\":\"Core\",\"description\":\"core\"}",
            "application/json+v1", mToken);
        String artifact = "/sf/tracker/do/viewArtifact/" + tracker + "/" + artifactId(createArtifact(tracker, "Plan me"), "Plan me");
        createArtifact(tracker, "Plan us");
        String list = createArtifact(tracker, "Plan us too");
        // The built-in planningFolder field's id is read from its row on the fields page.
        String field = call("/sf/tracker/do/adminTracker/" + tracker).replaceFirst("(?s).*value=\"(fild[0-9]+)\"></td>\\s*<td>planningFolder<.*", "$1");
        String edit = call("/sf/tracker/do/editField/" + tracker + "?fieldid=" + field);
        // The field is made required and shown on create.
        call("/sf/tracker/do/editField/" + tracker, "_xsrftoken", mCookies.get("_xsrftoken"), "originalName", "planningFolder", "version",
            edit.replaceFirst("(?s).*name=\"version\" value=\"([0-9]+)\".*", "$1"), "displayType", "DROPDOWN", "parentField", "none", "name",
            "planningFolder", "displayWidth", "30", "displayLines", "1", "required", "true", "displayOnCreate", "true", "sfsubmit", "save");
        String page = call(artifact);
        // planningFolder and team are the third-last and last values, so they can be replaced once
        // picked.
        String[] form = {"_xsrftoken", mCookies.get("_xsrftoken"), "version", page.replaceFirst("(?s).*name=\"version\" value=\"([0-9]+)\".*", "$1"),
            "assignedUser", page.replaceFirst("(?s).*name=\"assignedUser\" value=\"([^\"]*)\".*", "$1"), "status", "Open", "priority", "2",
            "comment", "planned", "sfsubmit", "Save", "planningFolder", "", "team", ""};
        // A save with both empty is refused for the required field.
        assertTrue(call(artifact, form).contains(text("tracker", "view.artifact.field-validation.required.error")));
        String[] folder = pick(page, "planningFolderPicker", "Sprint 1");
        String[] team = pick(page, "teamPicker", "Core");
        // Each picker hands back its element name and the title chosen.
        assertEquals("planningFolder Sprint 1 team Core", folder[0] + " " + folder[2] + " " + team[0] + " " + team[2]);
        form[form.length - 3] = folder[1];
        form[form.length - 1] = team[1];
        call(artifact, form);
        assertEquals(302, mStatus);
        page = call(artifact);
        assertTrue(page, page.contains("name=\"_Title_planningFolder\" readonly value=\"Sprint 1\"") && page.contains("name=\"_Title_team\" readonly value=\"Core\""));

        call("/sf/tracker/do/selectArtifacts/" + tracker, "_xsrftoken", mCookies.get("_xsrftoken"), "_submitterURL", "/tracker/do/listArtifacts/"
            + tracker, "dataListKey", list.replaceFirst("(?s).*name=\"dataListKey\" value=\"([^\"]+)\".*", "$1"), "_listItem",
            artifactId(list, "Plan us"), "_listItem", artifactId(list, "Plan us too"), "sfsubmit", "massUpdate");
        String update = follow();
        String unchanged = update.replaceFirst("(?s).*name=\"group\" value=\"([^\"]+)\".*", "$1");
        folder = pick(update, "planningFolderPicker", "Sprint 1");
        team = pick(update, "teamPicker", "Core");
        String progress = update.replaceFirst("(?s).*name=\"progressGuid\" value=\"([^\"]+)\".*", "$1");
        // Posts to the form's own massUpdateArtifacts action with the selected list and the picked
        // folder and team; updatePlanningFolder and updateTeam ask for both changes.
        call(update.replaceFirst("(?s).*action=\"([^\"]+/massUpdateArtifacts/[^\"]+)\".*", "$1"), "_xsrftoken", mCookies.get("_xsrftoken"),
            "viewedArtifactList", update.replaceFirst("(?s).*name=\"viewedArtifactList\" value=\"([^\"]*)\".*", "$1"), "selectedArtifactList",
            update.replaceFirst("(?s).*name=\"selectedArtifactList\" value=\"([^\"]*)\".*", "$1"), "progressGuid", progress, "group", unchanged,
            "category", unchanged, "customer", unchanged, "reportedInRelease", unchanged, "resolvedInRelease", unchanged, "sourceList",
            "selectedList", "status", unchanged, "priority", unchanged, "assignedUser", unchanged, "updatePlanningFolder", "true", "planningFolder",
            folder[1], "assignedPlanningFolderPath", folder[3], "updateTeam", "true", "team", team[1], "comment", "", "sfsubmit", "Save");
        assertEquals(302, mStatus);
        String done = call("/sf/tracker/do/massUpdateArtifactsProgress/" + tracker + "?progressGuid=" + progress);
        assertTrue(done, done.contains(text("tracker", "mass_update.progress", 100, 2, 0)));
        // The tree view must list each of the three artifacts with Core in its third cell.
        String tree = call(href(call("/sf/tracker/do/listTrackers/" + project + "?rootTracker=true"), "treeView"));
        for (String title : new String[] {"Plan me", "Plan us", "Plan us too"}) {
            assertTrue(tree, tree.matches("(?s).*<td>" + title + "</td><td>[^<]*</td><td>Core</td>.*"));
        }
    }

    /**
     * The trackers home links the trackers admin page, whose Create Tracker makes a tracker (an empty title
     * refused with the code's message) and whose Fields and Workflow link of it leads to Create Field, which adds a field
     * listed there.
     */
    @Test
    public void theTrackersHomeLeadsToTheTrackerAdminWhereATrackerIsCreatedAndGetsAField() throws Exception {
        String project = newProject();
        login("scmadmin", scmadminPassword());
        // The admin page comes from the trackers home's link.
        String admin = call(href(call("/sf/tracker/do/listTrackers/" + project + "?rootTracker=true"), "adminTrackers"));
        String create = href(admin, "createTracker");
        call(create);
        String empty = call(create, "_xsrftoken", mCookies.get("_xsrftoken"), "trackerTitle", "", "trackerDescription", "d", "sfsubmit", "Save");
        assertTrue(empty, empty.contains(text("tracker", "errors.required", text("tracker", "tracker.title"))));
        call(create, "_xsrftoken", mCookies.get("_xsrftoken"), "trackerTitle", "Bugs", "trackerDescription", "d", "sfsubmit", "Save");
        assertEquals(302, mStatus);
        admin = follow();
        assertTrue(admin, admin.contains(text("tracker", "create.tracker.message.success")) && admin.contains(">Bugs<"));
        // The fields and workflow page is the admin link whose text is the bundle's page title.
        String fields = call(admin.replaceFirst("(?s).*href=\"([^\"]+/adminTracker/[^\"]+)\">" + text("tracker", "admin_tracker.pagetitle") + "<.*", "$1"));
        String createField = href(fields, "createField");
        call(createField);
        call(createField, "_xsrftoken", mCookies.get("_xsrftoken"), "displayType", "TEXT", "name", "Browser", "displayWidth", "20", "displayLines",
            "1", "displayLinesMultiselect", "1", "parentField", "none", "sfsubmit", "Save");
        assertEquals(302, mStatus);
        // The new field's row must show Browser.
        assertTrue(follow().matches("(?s).*value=\"fild[0-9]+\"></td>\\s*<td>Browser<.*"));
    }

    /**
     * A tracker's fields page shows a drop-down field's type and a separator's (added by its Add separator
     * form) by their labels, and so do the separator popups of the tracker and of the document root.
     */
    @Test
    public void theFieldsPageAndTheSeparatorPopupsShowTheTypesLabels() throws Exception {
        String project = projectWithBugsTracker();
        String admin = call(href(call("/sf/tracker/do/listTrackers/" + project + "?rootTracker=true"), "adminTrackers"));
        // The fields page address is found by its link text.
        String fieldsUrl = BrowserUiSession.linkTitled(admin, text("tracker", "admin_tracker.pagetitle"));
        createField(project + "/tracker.bugs", "Severity", "displayType", "DROPDOWN", "value(dmmyA)", "Minor", "displayOrder(dmmyA)", "1");
        String fields = call(fieldsUrl);
        // The first separator type that the form offers is used.
        fields = addSeparator(fields, fields.replaceFirst("(?s).*<select name=\"separatorType\"><option value=\"([^\"]+)\".*", "$1"), "Details");
        String section = text("tracker", "admin.tracker.separator_type.value.sectionSeparator");
        assertTrue(fields, fields.matches("(?s).*<td>Severity</td>\\s*<td>" + text("tracker", "field.displaytype.DROPDOWN") + "</td>.*")
            && fields.matches("(?s).*>Details</a></td>\\s*<td>" + section + "</td>.*"));
        // The Details separator's popup labels the section type beside its input.
        assertTrue(call(BrowserUiSession.linkTitled(fields, "Details")).contains("<label>" + section + " <input"));
        String docAdmin = call(href(call("/sf/docman/do/listDocuments/" + project + "/docman.root"), "adminDocument"));
        // The documents admin page's separator popup uses the docman bundle's label.
        assertTrue(call(href(docAdmin, "addSeparator")).contains("<label>" + text("docman", "admin.document.separator_type.value.sectionSeparator") + " <input"));
    }

    /** The fields page's Add separator form posted with the type and label; answers the fields page that its popup leads back to. */
    private String addSeparator(String fields, String type, String label) throws IOException {
        // Posts the fields page's Add separator form to its own action, with the page's trackerKey
        // and layoutSize, then follows the popup's result link.
        String done = call(fields.replaceFirst("(?s).*id=\"addSeparator\" method=\"post\" action=\"([^\"]+)\".*", "$1"), "_xsrftoken",
            mCookies.get("_xsrftoken"), "trackerKey", fields.replaceFirst("(?s).*name=\"trackerKey\" value=\"([^\"]+)\".*", "$1"), "layoutSize",
            fields.replaceFirst("(?s).*name=\"layoutSize\" value=\"([0-9]+)\".*", "$1"), "separatorType", type, "separatorLabel", label, "sfsubmit", "create");
        return call(href(done, "separatorResult"));
    }

    /**
     * A tracker's fields page shows the comment and attachment rows by their labels and lists two
     * separators added there; a separator's link opens its popup, where it is renamed, and the other one is deleted.
     */
    @Test
    public void theFieldsPageLinksEachSeparatorToThePopupThatRenamesItAndShowsTheCommentAndAttachmentRowsByLabel() throws Exception {
        String project = projectWithBugsTracker();
        String fieldsUrl = fieldsPageUrl(project);
        String fields = call(fieldsUrl);
        assertTrue(fields, fields.contains("<td>" + text("tracker", "Artifact.comment") + "</td>")
            && fields.contains("<td>" + text("tracker", "Artifact.attachment") + "</td>"));
        // Details is added first as a section separator, then Side as a column separator.
        fields = addSeparator(addSeparator(fields, "sectionSeparator", "Details"), "columnSeparator", "Side");
        assertTrue(fields, fields.matches("(?s).*>Details</a></td>\\s*<td>" + text("tracker", "admin.tracker.separator_type.value.sectionSeparator")
            + "</td>.*>Side</a></td>\\s*<td>" + text("tracker", "admin.tracker.separator_type.value.columnSeparator") + "</td>.*"));
        String popup = call(BrowserUiSession.linkTitled(fields, "Details"));
        // The popup's form is posted with its hidden fields plus the new label and the edit
        // button.
        String done = call(popup.replaceFirst("(?s).*<form method=\"post\" action=\"([^\"]+)\".*", "$1"),
            BrowserUiSession.withHiddenFields(popup, "separatorLabel", "Summary", "sfsubmit", "edit"));
        fields = call(href(done, "separatorResult"));
        assertTrue(fields, fields.contains(text("tracker", "admin.tracker.edit.sectionSeparator.separator.success"))
            && fields.contains(">Summary</a>") && !fields.contains(">Details</a>"));
        // Side is deleted by the value of the input in its row.
        call(fieldsUrl, "_xsrftoken", mCookies.get("_xsrftoken"), "selectedField",
            fields.replaceFirst("(?s).*value=\"([^\"]+)\"></td>\\s*<td><a class=\"editSeparator\" href=\"[^\"]+\">Side</a>.*", "$1"), "sfsubmit", "Delete");
        fields = follow();
        assertTrue(fields, fields.contains(text("tracker", "admin.tracker.delete.columnSeparator.separator.success"))
            && !fields.contains(">Side</a>") && fields.contains(">Summary</a>"));
    }

    /**
     * A section separator added before a custom field and a column separator after it show their labels in
     * that layout order on the create page (reached from the artifact list) and on the artifact's page, whose Save and view button
     * has its label; an artifact is saved from each page.
     */
    @Test
    public void theCreatePageAndTheArtifactsPageShowTheSeparatorsInTheLayoutOrder() throws Exception {
        String project = projectWithBugsTracker();
        String tracker = project + "/tracker.bugs";
        String fieldsUrl = fieldsPageUrl(project);
        // Details is added before the field exists and Side after it, so the layout runs Details,
        // the field, Side.
        addSeparator(call(fieldsUrl), "sectionSeparator", "Details");
        String browser = createField(tracker, "Browser", "displayType", "TEXT", "displayOnCreate", "true");
        addSeparator(call(fieldsUrl), "columnSeparator", "Side");
        String layout = "(?s).*<p class=\"sectionSeparator\"><strong>Details</strong></p>.*name=\"flexFieldValue\\(" + browser
            + "\\)\".*<p class=\"columnSeparator\"><strong>Side</strong></p>.*";
        String create = href(call("/sf/tracker/do/listArtifacts/" + tracker), "createArtifact");
        String form = call(create);
        assertTrue(form, form.matches(layout));
        String unit = form.replaceFirst("(?s).*name=\"estimatedEffortUnit\" value=\"([^\"]*)\".*", "$1");
        call(create, "_xsrftoken", mCookies.get("_xsrftoken"), "estimatedEffortUnit", unit, "remainingEffortUnit", unit, "status", "Open",
            "priority", "2", "description", "d", "title", "Separated", "flexFieldValue(" + browser + ")", "firefox", "sfsubmit", "SaveAndView");
        // The view address is the redirect's path without its query.
        String artifact = mLocation.substring(mLocation.indexOf("/sf/"), mLocation.indexOf('?'));
        String view = follow();
        assertTrue(view, view.matches(layout) && view.contains("value=\"firefox\"")
            && view.contains("value=\"SaveAndView\">" + text("tracker", "create_artifact.save_and_view") + "</button>"));
        // The artifact page is saved with SaveAndView and must show the same layout again.
        call(artifact, "_xsrftoken", mCookies.get("_xsrftoken"), "version", view.replaceFirst("(?s).*name=\"version\" value=\"([0-9]+)\".*", "$1"),
            "assignedUser", view.replaceFirst("(?s).*name=\"assignedUser\" value=\"([^\"]*)\".*", "$1"), "status", "Open", "priority", "2",
            "comment", "", "flexFieldValue(" + browser + ")", "chrome", "sfsubmit", "SaveAndView");
        view = follow();
        assertTrue(view, view.matches(layout) && view.contains("value=\"chrome\""));
    }

    /**
     * After a document's page with a custom drop-down field, in the same session, the create page (reached from
     * the artifact list) and the artifact's page show a section separator's label, not the document field that the document
     * renderer keeps in the session; the artifact is saved.
     */
    @Test
    public void afterADocumentsPageTheCreatePageAndTheArtifactsPageShowTheSeparatorsLabel() throws Exception {
        String project = projectWithBugsTracker();
        String tracker = project + "/tracker.bugs";
        addSeparator(call(fieldsPageUrl(project)), "sectionSeparator", "Details");
        // The documents page is reached from the project's page.
        String documents = call(href(call("/sf/sfmain/do/viewProject/" + project), "docman"));
        call(href(call(href(documents, "adminDocument")), "createField"), "_xsrftoken", mCookies.get("_xsrftoken"), "name", "Kind",
            "displayType", "DROPDOWN", "displayOnCreate", "true", "value(dmmyA)", "Guide", "displayOrder(dmmyA)", "1", "displayWidth", "20",
            "displayLines", "1", "displayLinesMultiselect", "6", "parentField", "none", "sfsubmit", "Save");
        // Kind's id is read from its row on the documents admin page.
        String kind = follow().replaceFirst("(?s).*name=\"selectedField\" value=\"(\\w+)\"></td><td>Kind<.*", "$1");
        call(href(documents, "createDocument"), "_xsrftoken", mCookies.get("_xsrftoken"), "title", "Spec", "description", "d", "status",
            "Draft", "createOption", "fromText", "textContent", "spec", "flexFields(" + kind + ")", "Guide", "sfsubmit", "SaveAndView");
        // The document's page shows Kind, which the tracker pages after it must not show.
        assertTrue(follow().contains("<th>Kind</th>"));
        String separator = "<p class=\"sectionSeparator\"><strong>Details</strong></p>";
        String create = href(call("/sf/tracker/do/listArtifacts/" + tracker), "createArtifact");
        String form = call(create);
        // The create page shows the separator and no input of the document field.
        assertTrue(form, form.contains(separator) && !form.contains("flexFields(" + kind + ")"));
        String unit = form.replaceFirst("(?s).*name=\"estimatedEffortUnit\" value=\"([^\"]*)\".*", "$1");
        call(create, "_xsrftoken", mCookies.get("_xsrftoken"), "estimatedEffortUnit", unit, "remainingEffortUnit", unit, "status", "Open",
            "priority", "2", "description", "d", "title", "Separated", "sfsubmit", "SaveAndView");
        String view = follow();
        assertTrue(view, view.contains(": Separated</h1>") && view.contains(separator) && !view.contains("flexFields(" + kind + ")"));
    }

    /** An artifact's page, reached from the tracker's list, labels its built-in category, group and customer fields by their text. */
    @Test
    public void anArtifactsPageLabelsTheBuiltInCategoryGroupAndCustomerFieldsByTheirText() throws Exception {
        String list = createArtifact(projectWithBugsTracker() + "/tracker.bugs", "Slow page");
        // The last viewArtifact link whose text starts with artf is opened.
        String view = call(list.replaceFirst("(?s).*href=\"(/sf/tracker/do/viewArtifact/[^\"]+)\">artf.*", "$1"));
        for (String field : new String[] {"category", "group", "customer"}) {
            assertTrue(view, view.contains("<p class=\"field\" id=\"field_" + field + "\">" + text("tracker", "Artifact." + field) + ": </p>"));
        }
    }

    /** The address of the fields page of the project's tracker, reached from Tracker Settings by its link. */
    private String fieldsPageUrl(String project) throws IOException {
        // From the trackers home to the admin page, then to the link whose text is the fields page
        // title.
        return BrowserUiSession.linkTitled(call(href(call("/sf/tracker/do/listTrackers/" + project + "?rootTracker=true"), "adminTrackers")),
            text("tracker", "admin_tracker.pagetitle"));
    }

    /** The id of the artifact titled so in the tracker's list page. */
    private static String artifactId(String list, String title) {
        // Finds the id in the list row titled so; the title enters the regex unquoted, so it must
        // hold no regex metacharacters.
        return list.replaceFirst("(?s).*>(artf[0-9]+)</a> : <span data-field=\"title\">" + title + "</span>.*", "$1");
    }

    /** Saves the artifact's page with the status and the comment. */
    private void saveArtifact(String artifact, String status, String comment) throws IOException {
        // Reads the page's version and assignee and saves with priority 3 and the status and
        // comment given, asserting the redirect.
        String view = call("/sf/tracker/do/viewArtifact/" + artifact);
        call("/sf/tracker/do/viewArtifact/" + artifact, "_xsrftoken", mCookies.get("_xsrftoken"), "version",
            view.replaceFirst("(?s).*name=\"version\" value=\"([0-9]+)\".*", "$1"), "assignedUser",
            view.replaceFirst("(?s).*name=\"assignedUser\" value=\"([^\"]*)\".*", "$1"), "status", status, "priority", "3",
            "comment", comment, "sfsubmit", "Save");
        assertEquals(302, mStatus);
    }

    /**
     * An artifact's page and its print page list its comments (AuditTrailController's default tab) and, on the
     * history tab, its change log with the status change; each artifact its own.
     */
    @Test
    public void anArtifactsCommentsAndStatusChangeAreListedOnItsPageAndItsPrintPage() throws Exception {
        String tracker = projectWithBugsTracker() + "/tracker.bugs";
        // Each artifact gets two comments and a move from Open to Closed; its pages must not show
        // the other artifact's comments.
        for (String title : new String[] {"Slow page", "Broken link"}) {
            String artifact = tracker + "/" + artifactId(createArtifact(tracker, title), title);
            saveArtifact(artifact, "Open", "looked at " + title);
            saveArtifact(artifact, "Closed", "fixed " + title);
            for (String page : new String[] {"viewArtifact", "printArtifact"}) {
                String comments = call("/sf/tracker/do/" + page + "/" + artifact);
                assertTrue(comments, comments.contains("<pre>looked at " + title + "</pre>") && comments.contains("<pre>fixed " + title + "</pre>")
                    && !comments.contains("Slow page".equals(title) ? "Broken link</pre>" : "Slow page</pre>"));
                String log = call("/sf/tracker/do/" + page + "/" + artifact + "?selectedTab=history");
                // The history shows the status change and the priority change from 2, given by
                // createArtifact, to 3, given by saveArtifact.
                assertTrue(log, log.contains("<td>status</td>\n      <td>Open -&gt; Closed</td>") && log.contains("<td>2 -&gt; 3</td>"));
            }
        }
    }

    /**
     * An association added from an artifact's page (its link to AddAssociationAction) to a document is listed
     * for both (main/getAssociations, which their pages' association tiles read) and removed through the document page's
     * form, back to the document.
     */
    @Test
    public void anAssociationFromAnArtifactToADocumentIsListedForBothAndRemovedFromTheDocumentsPage() throws Exception {
        String project = projectWithBugsTracker();
        String id = artifactId(createArtifact(project + "/tracker.bugs", "Slow page"), "Slow page");
        call("/sf/docman/do/createDocument/" + project + "/docman.root", "_xsrftoken", mCookies.get("_xsrftoken"), "title", "Spec",
            "description", "d", "status", "Draft", "createOption", "fromText", "textContent", "spec", "sfsubmit", "SaveAndView");
        // The document path is the Location's part after /viewDocumentProperties/; its last
        // segment is the document id.
        String document = mLocation.replaceFirst(".*/viewDocumentProperties/([^?]+).*", "$1");
        String doc = document.substring(document.lastIndexOf('/') + 1);
        String add = "/sf/sfmain/do/addAssociation?objid=" + id;
        // The artifact's page links addAssociation with the artifact id.
        assertTrue(call("/sf/tracker/do/viewArtifact/" + project + "/tracker.bugs/" + id).contains("<a id=\"addAssociation\" href=\"" + add + "\">"));
        // The first step enters the document id; the second adds its description.
        call(add, "_xsrftoken", mCookies.get("_xsrftoken"), "idSource", "idBox", "associationIdString", doc, "sfsubmit", "submitItems");
        call(add, "_xsrftoken", mCookies.get("_xsrftoken"), "associationIds", doc, "description", "specified by", "sfsubmit",
            "submitDescription");
        // getAssociations of either id lists the other.
        assertTrue(jsonCommand("main/getAssociations", "{\"ids\":[\"" + id + "\"]}").contains("\"objectId\":\"" + doc + "\""));
        assertTrue(jsonCommand("main/getAssociations", "{\"ids\":[\"" + doc + "\"]}").contains("\"objectId\":\"" + id + "\""));
        String page = call("/sf/docman/do/viewDocumentProperties/" + document);
        assertTrue(page, page.contains("<form id=\"associationList\" method=\"post\" action=\"/sf/sfmain/do/removeAssociations/" + document + "\">")
            && page.contains("name=\"_submitterURL\" value=\"/go/" + doc + "\"") && page.contains("jsonCommand('main/getAssociations', {ids: ['" + doc + "']}"));
        // Removal from the document's page returns to /go/ with the document and a message.
        call("/sf/sfmain/do/removeAssociations/" + document, "_xsrftoken", mCookies.get("_xsrftoken"), "_submitterURL", "/go/" + doc,
            "_listItem", id, "sfsubmit", "Remove");
        assertTrue(mLocation, mLocation.contains("/sf/go/" + doc + "?_message="));
        assertFalse(jsonCommand("main/getAssociations", "{\"ids\":[\"" + id + "\"]}").contains(doc));
    }

    /**
     * Monitor on an artifact's page turns to Stop monitoring and the monitoring users list the user; Stop
     * monitoring turns back; the list form's Monitor (MonitorDropdownController) monitors the ticked artifact.
     */
    @Test
    public void monitorOnAnArtifactsPageTurnsToStopMonitoringAndTheListsMonitorTakesTheTickedArtifact() throws Exception {
        String tracker = projectWithBugsTracker() + "/tracker.bugs";
        String first = tracker + "/" + artifactId(createArtifact(tracker, "Slow page"), "Slow page");
        String list = createArtifact(tracker, "Broken link");
        String second = artifactId(list, "Broken link");
        String page = call("/sf/tracker/do/viewArtifact/" + first);
        // Each pair is the form's action and the button's bundle key: first Monitor, then Stop
        // monitoring.
        for (String[] state : new String[][] {{"monitorObject", "monitor.button.monitor"}, {"unMonitorObject", "monitor.button.stop"}}) {
            java.util.regex.Matcher form = java.util.regex.Pattern.compile("(?s)<form method=\"post\" id=\"monitorForm\" action=\"(/sf/sfmain/do/"
                + state[0] + "/" + first + ")\">.*?name=\"monitorReturnTo\" value=\"([^\"]+)\">\\s*<button type=\"submit\" id=\"monitorButton\">"
                + text("common", state[1]) + "<").matcher(page);
            assertTrue(page, form.find());
            // The monitor form posts its return address; following the redirect gives the page
            // with the other button.
            call(form.group(1), "_xsrftoken", mCookies.get("_xsrftoken"), "monitorReturnTo", form.group(2));
            page = follow();
            // scmadmin is listed after monitorObject and not after unMonitorObject.
            assertTrue(call("/sf/sfmain/do/listMonitoringUsers/" + first).contains("<td>scmadmin</td>") == "monitorObject".equals(state[0]));
        }
        assertTrue(list, list.contains("<button type=\"submit\" form=\"selectArtifacts\" name=\"sfsubmit\" value=\"Monitor\">"));
        // The list's Monitor button monitors the ticked second artifact.
        String monitored = call("/sf/tracker/do/selectArtifacts/" + tracker, "_xsrftoken", mCookies.get("_xsrftoken"), "_submitterURL",
            "/tracker/do/listArtifacts/" + tracker, "_listItem", second, "sfsubmit", "Monitor");
        assertEquals(monitored, 302, mStatus);
        String users = call("/sf/sfmain/do/listMonitoringUsers/" + tracker + "/" + second);
        assertTrue(users, users.contains("<td>scmadmin</td>"));
    }

    /**
     * A save of the artifact's page refused for its assignee, a user outside the project, stores nothing: the
     * artifact keeps its USER field's user and its priority. The user is removed (a trial seat).
     */
    @Test
    public void aSaveRefusedForItsAssigneeStoresNoneOfItsValues() throws Exception {
        String tracker = projectWithBugsTracker() + "/tracker.bugs";
        // A fresh username, so repeat runs do not collide.
        String outsider = "outsider" + Long.toString(System.nanoTime(), 36);
        // The user is created through the site's create-user form.
        call("/sf/sfmain/do/createUser", "_xsrftoken", mCookies.get("_xsrftoken"), "username", outsider, "email", outsider + "@users.localhost",
            "fullName", "Outsider", "password", "Secret123x", "confirmPassword", "Secret123x", "localeString", "en", "ngLicenseTypes", "DEVOPS",
            "sfsubmit", "x");
        String field = createField(tracker, "Reviewers", "displayType", "USER", "displayOnCreate", "true", "userFilter", "user_all");
        String create = "/sf/tracker/do/createArtifact/" + tracker;
        String unit = call(create).replaceFirst("(?s).*name=\"estimatedEffortUnit\" value=\"([^\"]*)\".*", "$1");
        String scmadmin = userId("scmadmin");
        call(create, "_xsrftoken", mCookies.get("_xsrftoken"), "estimatedEffortUnit", unit, "remainingEffortUnit", unit, "status", "Open",
            "priority", "2", "description", "d", "title", "Crash", "flexFieldValue(" + field + ")", scmadmin, "sfsubmit", "SaveAndView");
        String artifact = mLocation.substring(mLocation.indexOf("/sf/"), mLocation.indexOf('?'));
        // The save assigns the outsider and also changes priority and the user field; the refusal
        // must store none of them.
        String page = call(artifact, "_xsrftoken", mCookies.get("_xsrftoken"), "version",
            call(artifact).replaceFirst("(?s).*name=\"version\" value=\"([0-9]+)\".*", "$1"), "assignedUser", userId(outsider), "status", "Open",
            "priority", "3", "flexFieldValue(" + field + ")", userId("admin"), "comment", "c", "sfsubmit", "Save");
        assertTrue(page, page.contains(text("tracker", "view.artifact.assignedTo.permission.error")));
        page = call(artifact);
        assertTrue(page, page.contains("name=\"flexFieldValue(" + field + ")\" value=\"" + scmadmin + "\"") && page.contains("<option value=\"2\" selected>"));
        // The outsider is removed through the users status form.
        call("/sf/sfmain/do/editUsersStatus", "_xsrftoken", mCookies.get("_xsrftoken"), "_listItem", outsider, "sfsubmit", "Remove");
    }

    /**
     * The create page after a create refused for its empty title shows the USER field's two users picked, by
     * name, not the field's default user, and a text field's value typed.
     */
    @Test
    public void theCreatePageRefusedForAnEmptyTitleKeepsTheUsersPickedAndTheTextTyped() throws Exception {
        String tracker = projectWithBugsTracker() + "/tracker.bugs";
        String scmadmin = userId("scmadmin");
        String field = createField(tracker, "Reviewers", "displayType", "USER", "displayOnCreate", "true", "userFilter", "user_all");
        String edit = call("/sf/tracker/do/editField/" + tracker + "?fieldid=" + field);
        // Reviewers is made required with scmadmin as its default user.
        call("/sf/tracker/do/editField/" + tracker, "_xsrftoken", mCookies.get("_xsrftoken"), "originalName", "Reviewers", "version",
            edit.replaceFirst("(?s).*name=\"version\" value=\"([0-9]+)\".*", "$1"), "displayType", "USER", "parentField", "none", "name",
            "Reviewers", "displayWidth", "20", "displayLines", "1", "required", "true", "displayOnCreate", "true", "userFilter", "user_all",
            "sfsubmit", "save", "defaultUserValue", scmadmin);
        String note = createField(tracker, "Note", "displayType", "TEXT", "displayOnCreate", "true");
        String create = "/sf/tracker/do/createArtifact/" + tracker;
        String unit = call(create).replaceFirst("(?s).*name=\"estimatedEffortUnit\" value=\"([^\"]*)\".*", "$1");
        String users = userId("admin") + "," + scmadmin;
        // An empty title with both users picked and a note typed.
        String page = call(create, "_xsrftoken", mCookies.get("_xsrftoken"), "estimatedEffortUnit", unit, "remainingEffortUnit", unit,
            "status", "Open", "priority", "2", "description", "d", "title", "", "flexFieldValue(" + field + ")", users,
            "flexFieldValue(" + note + ")", "typed", "sfsubmit", "Save");
        assertTrue(page, page.contains(text("tracker", "errors.required", text("tracker", "tracker.title")))
            && page.contains("name=\"_FullName_flexFieldValue(" + field + ")\" readonly value=\"Administrator, SCM Administrator\"")
            && page.contains("name=\"flexFieldValue(" + field + ")\" value=\"" + users + "\"")
            && page.contains("name=\"flexFieldValue(" + note + ")\" value=\"typed\""));
    }

    /**
     * The list forms' Who monitors opens the monitoring users of the ticked artifact or document by its id, as
     * ListMonitoringUsersAction reads it; the page lists the artifact's monitor, and its Add users keeps the document. A user
     * who may not view the artifact is refused it.
     */
    @Test
    public void whoMonitorsOfTheArtifactAndDocumentListsOpensTheTickedItemsMonitors() throws Exception {
        String project = projectWithBugsTracker();
        String tracker = project + "/tracker.bugs";
        String artifact = artifactId(createArtifact(tracker, "Slow page"), "Slow page");
        call("/sf/tracker/do/selectArtifacts/" + tracker, "_xsrftoken", mCookies.get("_xsrftoken"), "_submitterURL",
            "/tracker/do/listArtifacts/" + tracker, "_listItem", artifact, "sfsubmit", "Monitor");
        call("/sf/docman/do/createDocument/" + project + "/docman.root", "_xsrftoken", mCookies.get("_xsrftoken"), "title", "Spec",
            "description", "d", "status", "Draft", "createOption", "fromText", "textContent", "spec", "sfsubmit", "SaveAndView");
        String document = mLocation.replaceFirst(".*/(doc[0-9]+).*", "$1");
        String[][] lists = {{"/sf/tracker/do/listArtifacts/" + tracker, artifact}, {"/sf/docman/do/listDocuments/" + project + "/docman.root", document}};
        String[] pages = new String[2];
        String[] who = new String[2];
        for (int i = 0; i < 2; i++) {
            // Each list's script builds the Who monitors address by appending the ticked id; the
            // id is appended here in the same way.
            who[i] = call(lists[i][0]).replaceFirst("(?s).*location = '([^']+)' \\+ i\\.value;.*", "$1") + lists[i][1];
            pages[i] = call(who[i]);
            assertTrue(who[i] + pages[i], mStatus == 200 && pages[i].contains(text("sfmain", "admin.monitoring_users.pagetitle") + " " + lists[i][1]));
        }
        assertTrue(pages[0], pages[0].contains("<td>scmadmin</td>") && !pages[1].contains("<td>scmadmin</td>"));
        // The document's monitoring page posts its form with add on the users tab; the redirect
        // goes to the user picker with the document id.
        call(pages[1].replaceFirst("(?s).*<form method=\"post\" action=\"([^\"]+)\">.*", "$1").replace("&amp;", "&"),
            "_xsrftoken", mCookies.get("_xsrftoken"), "selectedTab", "users", "sfsubmit", "add");
        assertTrue(mLocation, mStatus == 302 && mLocation.contains("/sfmain/do/userPicker") && mLocation.contains(document));
        JsonApiIT.logIn();
        String user = JsonApiIT.createUser("whom");
        try {
            // The new user logs in without scmadmin's cookies and is refused the artifact's
            // monitors.
            mCookies.clear();
            login(user, "Passw0rd!" + user);
            String refused = call(who[0]);
            assertTrue(refused, refused.contains(text("common", "error.permission-denied.title")) && !refused.contains("<td>scmadmin</td>"));
        } finally {
            JsonApiIT.remove(user);
        }
    }

    /**
     * The create page refused for an empty title keeps the assignee picked, and its Save with a title stores the
     * artifact assigned so.
     */
    @Test
    public void theCreatePageRefusedForAnEmptyTitleKeepsTheAssigneePicked() throws Exception {
        String create = "/sf/tracker/do/createArtifact/" + projectWithBugsTracker() + "/tracker.bugs";
        String unit = call(create).replaceFirst("(?s).*name=\"estimatedEffortUnit\" value=\"([^\"]*)\".*", "$1");
        // The assignee is picked and the title left empty.
        String page = call(create, "_xsrftoken", mCookies.get("_xsrftoken"), "estimatedEffortUnit", unit, "remainingEffortUnit", unit,
            "status", "Open", "priority", "2", "description", "d", "assignedUser", userId("admin"), "sfsubmit", "SaveAndView", "title", "");
        assertTrue(page, page.contains(text("tracker", "errors.required", text("tracker", "tracker.title")))
            && page.contains("name=\"_FullName_assignedUser\" readonly value=\"Administrator\""));
        // The assignee id is taken from the refused page, as a browser would post it again.
        call(create, "_xsrftoken", mCookies.get("_xsrftoken"), "estimatedEffortUnit", unit, "remainingEffortUnit", unit, "status", "Open",
            "priority", "2", "description", "d", "assignedUser", page.replaceFirst("(?s).*name=\"assignedUser\" value=\"([^\"]*)\".*", "$1"),
            "sfsubmit", "SaveAndView", "title", "Assigned");
        assertEquals(302, mStatus);
        String view = follow();
        assertTrue(view, view.contains("name=\"_FullName_assignedUser\" readonly value=\"Administrator\""));
    }

    /**
     * The tracker's search, reached from its list, finds 20 of its 22 artifacts and shows them 15 to a
     * page, "Page 1 of 2"; the results' own link leads to the other 5 of the same search, and the title header sorts the
     * 20, which page 2 goes on with.
     */
    @Test
    public void theTrackerSearchResultsPageAndSortKeepingTheQuery() throws Exception {
        java.util.List<String> titles = new java.util.ArrayList<String>();
        // Twenty titles Crash 00 to Crash 19 in scrambled order, as in the paging test, plus two
        // Typo titles that the search must not find.
        for (int i = 0; i < 22; i++) {
            titles.add(i < 20 ? String.format("Crash %02d", i * 7 % 20) : "Typo " + i);
        }
        String search = href(call("/sf/tracker/do/listArtifacts/" + bugsTrackerWith(titles)), "searchTracker");
        // From here titles holds only the 20 Crash titles.
        titles = titles.subList(0, 20);
        // The page size is posted with the search form.
        String found = call(search, "_xsrftoken", mCookies.get("_xsrftoken"), "submittedDateOption", "anyDate",
            "lastModifiedDateOption", "anyDate", "searchText", "Crash", "inAllTextFields", "true", "_pagesize", "15", "sfsubmit", "Search");
        assertTrue(found, found.contains(text("common", "common.page.xofy", 1, 2) + text("common", "common.page.xofy.items", 20))
            && resultsOf(found).size() == 15);
        java.util.Set<String> shown = new java.util.HashSet<String>(resultsOf(found));
        String second = call(href(found, "pageNav_right"));
        assertTrue(second, second.contains(text("common", "common.page.xofy", 2, 2) + text("common", "common.page.xofy.items", 20)));
        shown.addAll(resultsOf(second));
        assertEquals(new java.util.HashSet<String>(titles), shown);
        // Page 2's title header link sorts the results; the expected direction is read from the
        // link.
        String sort = href(second, "_sort_artifactList_title");
        java.util.List<String> expected = new java.util.ArrayList<String>(titles);
        expected.sort(sort.contains("desc") ? java.util.Comparator.reverseOrder() : java.util.Comparator.naturalOrder());
        String sorted = call(sort);
        assertEquals(expected.subList(0, 15), resultsOf(sorted));
        assertEquals(expected.subList(15, 20), resultsOf(call(href(sorted, "pageNav_right"))));
    }

    /**
     * A new project with the tracker "Bugs", scmadmin logged in, and an artifact of each title made through the REST API,
     * of priority 1, 2, 3, 1... in turn; answers the tracker's path.
     */
    private String bugsTrackerWith(java.util.List<String> titles) throws IOException {
        String project = newProject();
        login("scmadmin", scmadminPassword());
        // The tracker id from the admin page's objid link, for creating artifacts through REST.
        String trackerId = createTracker(project, "Bugs").replaceFirst("(?s).*objid=(tracker[0-9]+)\">.*", "$1");
        for (int i = 0; i < titles.size(); i++) {
            // Priorities go 1, 2, 3 in turn: index 0 gives 1, index 3 gives 1 again.
            rest("POST", "/ctfrest/tracker/v1/trackers/" + trackerId + "/artifacts", "{\"title\":\"" + titles.get(i)
                + "\",\"description\":\"d\",\"status\":\"Open\",\"priority\":" + (i % 3 + 1) + "}", "application/json+v1", mToken);
        }
        return project + "/tracker.bugs";
    }

    /** The titles of a tracker search's results, in their order. */
    private static java.util.List<String> resultsOf(String page) {
        // Titles of result cells holding Crash or Typo and a number.
        return titlesOf(page, "<td>((?:Crash|Typo) [0-9]+)</td>");
    }

    /**
     * The fields page reached by its link orders the layout by the positions on its rows, whose layout ids
     * its Save layout posts in that order; a separator added last and moved above a field is listed there with the saved
     * message, and the create page shows it before that field.
     */
    @Test
    public void theFieldsPageMovesASeparatorAddedLastAboveAFieldAndTheCreatePageShowsItThere() throws Exception {
        String project = projectWithBugsTracker();
        String browser = createField(project + "/tracker.bugs", "Browser", "displayType", "TEXT", "displayOnCreate", "true");
        String fieldsUrl = fieldsPageUrl(project);
        String fields = addSeparator(call(fieldsUrl), "sectionSeparator", "Details");
        // The page's layout ids, in order.
        java.util.List<String> order = BrowserUiSession.layoutIds(fields);
        // The layout id of the Details row.
        String details = fields.replaceFirst("(?s).*value=\"(fldl[0-9]+)\"></td>\\s*<td><a class=\"editSeparator\" href=\"[^\"]+\">Details</a>.*",
            "$1");
        // The layout id of the row whose radio holds the Browser field.
        String field = fields.replaceFirst("(?s).*id=\"(fldl[0-9]+)\" value=\"[0-9]+\"> <input type=\"radio\" name=\"selectedField\" value=\""
            + browser + "\">.*", "$1");
        // Details, added last, must be last in the order.
        assertTrue(fields, order.indexOf(field) >= 0 && order.indexOf(details) == order.size() - 1);
        order.remove(details);
        // Moves Details just before the field: [a, f, b, d] becomes [a, f, b] and then [a, d, f,
        // b].
        order.add(order.indexOf(field), details);
        // The new order is posted as one comma-joined list.
        call(fieldsUrl, "_xsrftoken", mCookies.get("_xsrftoken"), "folderLayoutIds", String.join(",", order), "sfsubmit", "ApplyChanges");
        assertEquals(302, mStatus);
        fields = follow();
        assertTrue(fields, fields.contains(text("tracker", "admin.tracker.changeSaved.success"))
            && fields.matches("(?s).*>Details</a></td>.*<td>Browser</td>.*"));
        String form = call(href(call("/sf/tracker/do/listArtifacts/" + project + "/tracker.bugs"), "createArtifact"));
        assertTrue(form, form.matches("(?s).*<p class=\"sectionSeparator\"><strong>Details</strong></p>.*name=\"flexFieldValue\\(" + browser
            + "\\)\".*"));
    }

    /**
     * The fields of the page's form of that id as a browser posts them after the user set the inputs named to the values given (name,
     * value...; the button pressed among them): its hidden and text inputs, ticked boxes, each select's chosen option or else its first,
     * its text areas. Each name given must be one of the form's inputs, and a select's value one of its options.
     */
    private static String[] formOf(String page, String id, String... changed) {
        // Starts at the form with that id; a page without it makes substring throw.
        String form = page.substring(page.indexOf("<form method=\"post\" id=\"" + id + "\""));
        Map<String, String> given = new LinkedHashMap<String, String>();
        // Values given, by name; each is used once and removed.
        for (int i = 0; i < changed.length; i += 2) {
            given.put(changed[i], changed[i + 1]);
        }
        java.util.Set<String> posted = new java.util.HashSet<String>();
        java.util.List<String> fields = new java.util.ArrayList<String>();
        // Matches each input, select, textarea or button that has a name, up to the form's end,
        // capturing a closing element's body.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?s)<(input|select|textarea|button) ([^>]*?)name=\"([^\"]+)\"([^>]*)>(?:(.*?)</\\1>)?")
            .matcher(form.substring(0, form.indexOf("</form>")));
        while (m.find()) {
            // A textarea gives its body; other inputs give their value attribute, or "" when there
            // is none; a select gives its option marked selected or else its first, so <option
            // value=""> before <option value="Crash" selected> gives Crash. A select with no
            // options posts nothing.
            String name = m.group(3), attributes = m.group(2) + m.group(4), value = !"select".equals(m.group(1))
                ? ("textarea".equals(m.group(1)) ? m.group(5) : attributes.replaceFirst("(?s).*value=\"([^\"]*)\".*|.*", "$1"))
                : m.group(5).contains("<option") ? m.group(5).replaceFirst("(?s).*<option value=\"([^\"]*)\" selected>.*|.*?<option value=\"([^\"]*)\".*", "$1$2") : null;
            boolean chosen = given.containsKey(name);
            // A given select value must be among that select's options.
            assertTrue(name + " offers " + given.get(name), !chosen || !"select".equals(m.group(1)) || m.group(5).contains("<option value=\"" + given.get(name) + "\""));
            // The first element of a given name takes the given value; later elements of that name
            // are dropped.
            if (chosen || posted.contains(name)) {
                value = posted.add(name) ? given.remove(name) : null;
            } else if (attributes.matches("(?s).*type=\"(submit|checkbox)\".*") && !attributes.contains(" checked")) {
                value = null;
            }
            if (value != null) {
                fields.add(name);
                // Values are HTML-unescaped, since the page escapes them.
                fields.add(org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(value));
            }
        }
        // Every given name must have matched an element of the form.
        assertTrue("inputs " + given.keySet() + " in " + form, given.isEmpty());
        return fields.toArray(new String[0]);
    }

    /**
     * Gives the tracker Bugs' built-in category field, on its edit page reached through the fields page, the values Crash (the default)
     * and Typo, and makes it required or not.
     */
    private void categoryValues(String project, boolean required) throws IOException {
        String fieldsUrl = fieldsPageUrl(project);
        // Selects the category field on the fields page and presses Edit, which redirects to its
        // edit page.
        call(fieldsUrl, "_xsrftoken", mCookies.get("_xsrftoken"), "selectedField",
            call(fieldsUrl).replaceFirst("(?s).*value=\"(fild[0-9]+)\"></td>\\s*<td>category</td>.*", "$1"), "sfsubmit", "Edit");
        String edit = follow();
        // The edit page's hidden fields go along with the values Crash, the default, and Typo.
        call("/sf/tracker/do/editField/" + project + "/tracker.bugs", BrowserUiSession.withHiddenFields(edit, "name", "category", "displayWidth",
            "30", "displayLines", "1", "displayOnCreate", "true", "required", String.valueOf(required), "value(dmmyA)", "Crash", "displayOrder(dmmyA)",
            "1", "defaultValueId", "dmmyA", "value(dmmyB)", "Typo", "displayOrder(dmmyB)", "2", "sfsubmit", "save"));
        assertEquals(302, mStatus);
    }

    /** The release One of the package Core, made on the project's file release pages; answers its id. */
    private String release(String project) throws IOException {
        // Package Core, published, and its release One, active; their paths become frs.core and
        // frs.core.one.
        call("/sf/frs/do/createPackage/" + project + "/frs", "_xsrftoken", mCookies.get("_xsrftoken"), "title", "Core", "description", "d",
            "isPublished", "true", "sfsubmit", "Save");
        call("/sf/frs/do/createRelease/" + project + "/frs.core", "_xsrftoken", mCookies.get("_xsrftoken"), "title", "One", "description", "d",
            "status", "active", "maturity", "", "sfsubmit", "Save");
        // The release id is the last _listItem rel value on the page followed.
        return follow().replaceFirst("(?s).*name=\"_listItem\" value=\"(rel[0-9]+)\".*", "$1");
    }

    /**
     * An artifact made through the REST API with efforts, points and a reported release, saved from its page (reached
     * from the tracker's list) with only a comment, keeps them; its estimated effort changed to 6 and a category chosen on the page are
     * stored and shown.
     */
    @Test
    public void savingAnArtifactsPageWithOnlyACommentKeepsItsEffortsPointsAndReleaseAndStoresAChangedEffortAndCategory() throws Exception {
        String project = newProject();
        login("scmadmin", scmadminPassword());
        String trackerId = createTracker(project, "Bugs").replaceFirst("(?s).*objid=(tracker[0-9]+)\">.*", "$1");
        categoryValues(project, false);
        String release = release(project);
        // The artifact is made through REST with efforts 5 and 3, points 2 and the release.
        String id = rest("POST", "/ctfrest/tracker/v1/trackers/" + trackerId + "/artifacts", "{\"title\":\"Slow page\",\"description\":\"d\","
            + "\"status\":\"Open\",\"priority\":2,\"estimatedEffort\":5,\"remainingEffort\":3,\"points\":2,\"releaseId\":\"" + release + "\"}",
            "application/json+v1", mToken).replaceFirst(".*?\"id\":\"(artf[0-9]+)\".*", "$1");
        String artifact = call("/sf/tracker/do/listArtifacts/" + project + "/tracker.bugs").replaceFirst("(?s).*href=\"(/sf/tracker/do/viewArtifact/[^\"]+)\">"
            + id + "<.*", "$1");
        // The page's form is posted as shown, with only a comment added.
        call(artifact, formOf(call(artifact), "artifactForm", "comment", "looked at", "sfsubmit", "Save"));
        assertEquals(302, mStatus);
        String saved = follow();
        // REST must show the values kept.
        String json = rest("GET", "/ctfrest/tracker/v1/artifacts/" + id, null, "application/json", mToken);
        assertTrue(saved + json, saved.contains(text("tracker", "view.artifact.save.message.success")) && json.contains("\"estimatedEffort\":5,")
            && json.contains("\"remainingEffort\":3,") && json.contains("\"points\":2,") && json.contains("\"reportedReleaseId\":\"" + release + "\""));
        // Estimated effort and category change; the other values must stay.
        call(artifact, formOf(call(artifact), "artifactForm", "estimatedEffort", "6", "category", "Typo", "sfsubmit", "Save"));
        assertEquals(302, mStatus);
        json = rest("GET", "/ctfrest/tracker/v1/artifacts/" + id, null, "application/json", mToken);
        String view = call(artifact);
        assertTrue(json + view, json.contains("\"estimatedEffort\":6,") && json.contains("\"category\":\"Typo\"") && json.contains("\"points\":2,")
            && json.contains("\"reportedReleaseId\":\"" + release + "\"") && view.contains("name=\"estimatedEffort\" value=\"6\"")
            && view.contains("<option value=\"Typo\" selected>"));
    }

    /**
     * With the built-in category field required, the create page (the list's link) refuses a new artifact without a
     * category with the code's message, keeping its efforts and points; with a category chosen it is created with them and the reported
     * release chosen, which its page and the REST API show.
     */
    @Test
    public void theCreatePageSetsTheBuiltInFieldsAndARequiredCategoryLeftEmptyGetsTheCodesMessage() throws Exception {
        String project = projectWithBugsTracker();
        categoryValues(project, true);
        String release = release(project);
        String create = href(call("/sf/tracker/do/listArtifacts/" + project + "/tracker.bugs"), "createArtifact");
        // A required category left empty refuses the create.
        String refused = call(create, formOf(call(create), "artifactForm", "title", "Slow page", "category", "", "estimatedEffort", "5",
            "remainingEffort", "3", "points", "2", "releasePath", project + "/frs.core.one", "sfsubmit", "Save"));
        assertTrue(refused, refused.contains(text("tracker", "error.field.required")) && refused.contains("name=\"estimatedEffort\" value=\"5\""));
        // The refused page's form, with its kept values, is posted again with a category.
        String created = call(create, formOf(refused, "artifactForm", "category", "Typo", "sfsubmit", "SaveAndView"));
        assertEquals(created, 302, mStatus);
        // The artifact id is in the redirect's Location.
        String json = rest("GET", "/ctfrest/tracker/v1/artifacts/" + mLocation.replaceFirst(".*/(artf[0-9]+).*", "$1"), null, "application/json", mToken);
        String view = follow();
        assertTrue(json, json.contains("\"category\":\"Typo\"") && json.contains("\"estimatedEffort\":5,") && json.contains("\"remainingEffort\":3,")
            && json.contains("\"points\":2,") && json.contains("\"reportedReleaseId\":\"" + release + "\""));
        assertTrue(view, view.contains("<option value=\"Typo\" selected>") && view.contains("name=\"remainingEffort\" value=\"3\"")
            && view.contains("name=\"points\" value=\"2\"") && view.contains("selected>Core &gt; One</option>"));
    }

    /**
     * The regular expression tester gives up on a pattern that runs long over its test string (here the rows whose twelfth
     * column starts with P, tried on a row of 33 columns) and answers with an error; an ordinary match still comes back.
     */
    @Test
    public void theRegexTesterAnswersWithAnErrorWhenMatchingRunsTooLong() throws Exception {
        String project = newProject();
        login("scmadmin", scmadminPassword());
        StringBuilder row = new StringBuilder();
        // Builds "1,2,...,33," with each number followed by a comma; with no P in the row, the
        // pattern cannot match, and the lazy groups can split the row in a great many ways before
        // that is settled.
        for (int i = 1; i <= 33; i++) {
            row.append(i).append(',');
        }
        String tester = "/sf/tracker/do/regexTester/" + project + "?pattern=" + URLEncoder.encode("^(.*?,){11}P", "UTF-8") + "&testString=";
        String answer = call(tester + URLEncoder.encode(row.toString(), "UTF-8"));
        assertTrue(answer, answer.contains("\"error\":"));
        // Eleven fields and then P match the whole string.
        assertTrue(call(tester + "1,2,3,4,5,6,7,8,9,10,11,P").contains("\"match\":\"1,2,3,4,5,6,7,8,9,10,11,P\""));
    }

    @Test
    public void anImportThatFailsOnARepeatedColumnEndsWithTheError() throws Exception {
        String tracker = projectWithBugsTracker() + "/tracker.bugs";
        String popup = "/sf/tracker/do/importArtifacts/" + tracker;
        call(popup);
        // Title appears twice in the header row.
        upload(popup, "file", "twice.csv", "Title,Description,Title\r\nOne,first,again", "_xsrftoken",
            mCookies.get("_xsrftoken"), "sfsubmit", "Import");
        assertEquals(302, mStatus);
        String refresh = follow().replaceFirst("(?s).*id=\"refresh\" href=\"([^\"]+)\".*", "$1").replace("&amp;", "&");
        String result = call(refresh);
        // Polls while the refresh link is still shown, up to 20 more times at 500 ms.
        for (int i = 0; i < 20 && result.contains("id=\"refresh\""); i++) {
            Thread.sleep(500);
            result = call(refresh);
        }
        assertTrue(result, result.contains(text("tracker", "errors.duplicate.fields.exist", "Title")));
    }

    @Test
    public void aFileWithNoDataRowsEndsWithItsResult() throws Exception {
        String tracker = projectWithBugsTracker() + "/tracker.bugs";
        String popup = "/sf/tracker/do/importArtifacts/" + tracker;
        call(popup);
        // Only the header row, with no data rows.
        upload(popup, "file", "empty.csv", "Title,Description\r\n", "_xsrftoken", mCookies.get("_xsrftoken"),
            "sfsubmit", "Import");
        assertEquals(302, mStatus);
        // The import must still reach its result with no failing row.
        importResultThenList(tracker);
    }
}
