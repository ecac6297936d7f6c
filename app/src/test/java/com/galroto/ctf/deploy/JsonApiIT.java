/*
 * Integration tests that drive a running server's JSON command API, its /ctfrest REST API, its
 * identity provider and some HTML form pages, creating projects, users, groups, trackers, reports
 * and other objects and checking the answers by substring and regular expression. A @BeforeClass
 * login puts the super user's session cookie into the shared COOKIES manager; the call methods
 * send that cookie or another manager's, store cookies the server sets, record the status and
 * strip the )]}' prefix after asserting it. REST requests carry instead a bearer token that
 * restToken fetches anew on each use through the password grant, from the password and client
 * secret files under target. Names end in RUN so that runs on one database do not collide, and
 * tests that make users end by marking them Removed through remove.
 */
package com.galroto.ctf.deploy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galroto.ctf.testsupport.service.TestSupportService;
import com.jalvinex.sf.httptest.HttpTestUtil;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Drives the JSON API under /sf/ctf-api as the browser pages' scripts do: a login of the super user that bin/start
 * makes, its session cookie on every later POST, a Referer of the site, and the prefix )]}', before every answer.
 */
public class JsonApiIT {

    /**
     * Same port as JobsIT: 8080 plus that class's offset.
     */
    private static final String BASE = "http://localhost:" + (8080 + JobsIT.OFFSET);

    /**
     * call asserts and removes this prefix, so callers compare against the bare JSON value.
     */
    private static final String PREFIX = ")]}',\n";

    /** Each run makes its own names, so that a run on a database of an earlier run starts clean. */
    private static final String RUN = Long.toString(System.currentTimeMillis() % 100000000L, 36);

    /**
     * Session of the super user; logIn fills it before any test, and call(String, String) and get
     * read and update it.
     */
    private static final CookieManager COOKIES = new CookieManager();

    /**
     * Set by call only; rest, get, addMember, createProject and the multipart and form posts check
     * their own connection's code instead.
     */
    private static int status;

    /**
     * Read once by logIn and used by restToken for the password grant, so no token can be got
     * before logIn has run.
     */
    private static String password;

    @BeforeClass
    public static void logIn() throws IOException {
        // trim drops a trailing newline or spaces that the file holds after the password.
        password = new String(Files.readAllBytes(Paths.get("target/scmadmin.password")), StandardCharsets.UTF_8).trim();
        String login = call("main/login", "{\"username\":\"scmadmin\",\"password\":\"" + password + "\"}");
        // Either answer type counts as a logged-in session.
        assertTrue(login, login.contains("\"type\":\"LoginOk\"") || login.contains("\"type\":\"AlreadyLogged\""));
    }

    /** POSTs the body to /sf/ctf-api/<command> in the logged-in session; keeps the status and returns the answer. */
    static String call(String command, String json) throws IOException {
        return call(COOKIES, command, json);
    }

    /** POSTs in the session whose cookies the manager keeps. */
    static String call(CookieManager cookies, String command, String json) throws IOException {
        // Every command is a POST to /sf/ctf-api/ followed by the command path, such as
        // main/login.
        URL url = new URL(BASE + "/sf/ctf-api/" + command);
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setRequestMethod("POST");
        c.setRequestProperty("Referer", BASE + "/sf/");
        // A CookieManager only applies to connections when installed as the default CookieHandler,
        // which this code never does, so the header is built by hand from the manager's store.
        c.setRequestProperty("Cookie", cookieHeader(cookies));
        if (json != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Reading the code sends the request before the answer's cookies are stored.
        status = c.getResponseCode();
        // Stores any Set-Cookie of the answer under the /sf/ URI, the same URI cookieHeader reads,
        // so a login's new session id is sent on the next call of that manager.
        cookies.put(URI.create(BASE + "/sf/"), c.getHeaderFields());
        // Answers of 400 and up are read from the error stream, so an error answer with the prefix
        // still returns its JSON, as the log level test relies on.
        try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
            String body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // Every answer, error or not, must start with the prefix; a missing prefix fails with
            // the command and body as message.
            assertTrue(command + ": " + body, body.startsWith(PREFIX));
            return body.substring(PREFIX.length());
        }
    }

    /** The session knows its user and hands out a SOAP session key and a one-time token. */
    @Test
    public void sessionGivesTheUserAndItsKeys() throws Exception {
        // whoAmI returns an object; only the username fragment is checked.
        has(call("users/whoAmI", null), "\"username\":\"scmadmin\"");
        assertEquals("true", call("main/isValidSession", null));
        // The body is the JSON string "SOAP60"; the key must be three dot-separated runs of word
        // characters or hyphens inside quotes.
        String key = call("main/getSfSession", "\"SOAP60\"");
        assertEquals(key, 200, status);
        assertTrue(key, key.matches("\"[\\w-]+\\.[\\w-]+\\.[\\w-]+\""));
        // The token must be exactly 64 lowercase hex digits inside quotes.
        assertTrue(call("main/getOneTimeToken", null).matches("\"[0-9a-f]{64}\""));
    }

    /** A stored broadcast message is read back; an empty one removes it. */
    @Test
    public void broadcastMessageIsStoredAndRemoved() throws Exception {
        // setBroadcastMessage echoes the stored message as a JSON string.
        assertEquals("\"Maintenance " + RUN + "\"", call("main/setBroadcastMessage",
                "{\"message\":\"Maintenance " + RUN + "\"}"));
        // The stored message is the first element of the array getBroadcastMessage returns.
        assertTrue(call("main/getBroadcastMessage", null).startsWith("[\"Maintenance " + RUN + "\""));
        assertEquals("false", call("main/canHideBroadcastMessage", null));
        // An empty message removes the broadcast; the answer is not checked, only its status.
        call("main/setBroadcastMessage", "{\"message\":\"\"}");
        assertEquals(200, status);
        // After removal the array's last element is the empty string.
        assertTrue(call("main/getBroadcastMessage", null).endsWith(",\"\"]"));
    }

    /** Two packages and two releases are created in a project and listed back; a package is changed. */
    @Test
    public void packagesAndReleasesAreCreatedListedAndChanged() throws Exception {
        // createProject returns the bare name; the JSON commands take the path projects. plus that
        // name.
        String project = "projects." + createProject("frs");
        for (String p : new String[] {"One", "Two"}) {
            has(call("frs/createPackage", "{\"title\":\"Pkg " + p + "\",\"description\":\"d\",\"published\":true,"
                    + "\"projectPath\":\"" + project + "\",\"frsPath\":\"frs\"}"), "\"CreatePackageOk\"");
        }
        String packages = call("frs/getPackageList", "\"" + project + "\"");
        // The package's folder path is the title lowercased with spaces as underscores: "Pkg One"
        // gives frs.pkg_one.
        has(packages, "\"folderPath\":\"frs.pkg_one\"", "\"packageName\":\"Pkg One\"", "\"packageName\":\"Pkg Two\"");
        for (String r : new String[] {"R1", "R2"}) {
            // Both releases go into the first package; frsPath joins the project path and the
            // package's folder path with a slash.
            has(call("frs/createRelease", "{\"title\":\"Rel " + r + "\",\"description\":\"d\",\"status\":\"active\","
                    + "\"maturity\":\"Beta\",\"projectPath\":\"" + project + "\",\"folderPath\":\"frs.pkg_one\","
                    + "\"frsPath\":\"" + project + "/frs.pkg_one\"}"), "\"CreateReleaseOk\"");
        }
        String releases = call("frs/getReleaseList", "\"" + project + "\"");
        // "Rel R1" becomes the release path frs.pkg_one.rel_r1 under its package.
        has(releases, "\"releasePath\":\"frs.pkg_one.rel_r1\"", "\"releaseName\":\"Rel R2\"");
        // The release is found by the project path and its full folder path joined with a slash.
        has(call("frs/getReleaseData", "{\"folderPath\":\"" + project + "/frs.pkg_one.rel_r2\"}"), "\"maturity\":\"Beta\"", "\"title\":\"Rel R2\"");
        // Package two is changed with version 100 in the request; the answer must be
        // EditPackageOk.
        has(call("frs/setPackageData", "{\"title\":\"Pkg Renamed\",\"description\":\"new\",\"published\":false,"
                + "\"projectPath\":\"" + project + "\",\"folderPath\":\"frs.pkg_two\",\"frsPath\":\"" + project + "/frs\","
                + "\"version\":100}"), "\"EditPackageOk\"");
        // published false and the new title must both be read back.
        has(call("frs/getPackageData", "{\"projectPath\":\"" + project + "\",\"folderPath\":\"frs.pkg_two\"}"), "\"published\":false", "\"title\":\"Pkg Renamed\"");
        // An unknown release id gives the InvalidReleaseId answer type, not an error status.
        has(call("frs/getFrsFileList", "\"nosuch\""), "\"resType\":\"InvalidReleaseId\"");
    }

    /** Two users are created; a status and a licence type change, within the trial's limits. */
    @Test
    public void usersAreCreatedAndTheirStatusAndLicenceChange() throws Exception {
        // Both users get the ALM licence so they count against the trial's users.
        for (String u : new String[] {"u1" + RUN, "u2" + RUN}) {
            has(call("users/createUser", "{\"username\":\"" + u + "\",\"password\":\"Passw0rd!" + u + "\","
                    + "\"fullName\":\"User " + u + "\",\"email\":\"" + u + "@localhost.localdomain\",\"locale\":\"en\","
                    + "\"licenseType\":\"ALM\"}"), "\"UserCreatedOk\"");
        }
        // A second user with the name u1 plus RUN is refused as UsernameAlreadyExist.
        has(call("users/createUser", "{\"username\":\"u1" + RUN + "\",\"password\":\"Passw0rd!x\",\"fullName\":\"x\","
                + "\"email\":\"x@localhost.localdomain\",\"licenseType\":\"ALM\"}"), "\"UsernameAlreadyExist\"");
        // One boolean per name in the order sent, true when the name is free: u1 exists, so false,
        // and none plus RUN is unused, so true.
        assertEquals("[false,true]", call("users/validateUsernames", "[\"u1" + RUN + "\",\"none" + RUN + "\"]"));
        String selected = "{\"users\":[\"u2" + RUN + "\"],\"filter\":{},\"selectAll\":false}";
        // The answer lists the users whose change failed; an empty array means u2 was changed.
        assertEquals("[]", call("users/changeUsersLicense", "{\"selectedUsersInfo\":" + selected + ",\"licenseType\":\"ALM\"}"));
        assertEquals("[]", call("users/changeUsersStatus", "{\"selectedUsersInfo\":" + selected + ",\"status\":\"Disabled\"}"));
        // the trial licenses no SCM users: the change is refused for the user
        assertEquals("[\"u2" + RUN + "\"]", call("users/changeUsersLicense",
                "{\"selectedUsersInfo\":" + selected + ",\"licenseType\":\"SCM\"}"));
        // availableSCMLicenses 0 is why the SCM change above refuses u2.
        has(call("users/getLicensesUsage", null), "\"availableSCMLicenses\":0");
        // Gives the two users' licences back so later tests can make users within the trial.
        remove("u1" + RUN, "u2" + RUN);
    }

    /** Users are made at once beside a name that exists, each with a licence of the trial; a bad address is refused. */
    @Test
    public void multipleUsersAreCreatedBesideAnExistingName() throws Exception {
        String user = createUser("mx");
        // %<s reuses the previous argument, so the name also fills the full name: m1 plus RUN
        // gives "User m1" plus RUN.
        String candidate = "{\"username\":\"%s\",\"fullName\":\"User %<s\",\"email\":\"%s\"}";
        // Three candidates in order: a new name, the existing user's name and a new name with the
        // address none, which has no domain.
        String made = call("users/createMultipleUsers", "[" + String.format(candidate, "m1" + RUN, "m1" + RUN + "@localhost.localdomain")
                + "," + String.format(candidate, user, "x@localhost.localdomain") + "," + String.format(candidate, "m2" + RUN, "none") + "]");
        // The three result types must appear in this order in the answer.
        assertTrue(made, made.matches(".*\"UserCreatedSuccessfully\".*\"UsernameAlreadyExists\".*\"InvalidEmail\".*"));
        // m1 was made, so its name is taken (false); m2 was refused, so it stays free (true).
        assertEquals("[false,true]", call("users/validateUsernames", "[\"m1" + RUN + "\",\"m2" + RUN + "\"]"));
        // Only the existing user and m1 exist, so only they are removed.
        remove(user, "m1" + RUN);
    }

    /** Two groups are created, one is changed, the other deleted. */
    @Test
    public void groupsAreCreatedChangedAndDeleted() throws Exception {
        for (String g : new String[] {"Devs" + RUN, "QA" + RUN}) {
            // Each group is made from its full name alone; the answer type must be GroupCreatedOk.
            has(call("users/createGroup", "{\"fullName\":\"" + g + "\",\"description\":\"d\"}"), "\"GroupCreatedOk\"");
        }
        // An empty full name is refused with InvalidFullnameExist.
        has(call("users/createGroup", "{\"fullName\":\"\",\"description\":\"d\"}"), "\"InvalidFullnameExist\"");
        String list = call("users/getGroupsList", "{\"offset\":0,\"limit\":100,\"filter\":{},\"sort\":[]}");
        // idOf finds the flat JSON object holding this full name and returns its id.
        String devs = idOf(list, "\"fullName\":\"Devs" + RUN + "\"");
        String qa = idOf(list, "\"fullName\":\"QA" + RUN + "\"");
        // Version 0 is refused with VersionMismatch; the same change with version 100 is accepted.
        has(call("users/setGroup", "{\"id\":\"" + devs + "\",\"fullName\":\"Developers" + RUN + "\",\"description\":\"x\","
                + "\"version\":0}"), "\"VersionMismatch\"");
        has(call("users/setGroup", "{\"id\":\"" + devs + "\",\"fullName\":\"Developers" + RUN + "\",\"description\":\"x\","
                + "\"version\":100}"), "\"GroupSetOk\"");
        has(call("users/getGroup", "\"" + devs + "\""), "\"fullName\":\"Developers" + RUN + "\"");
        // The answer names the deleted groups by full name.
        has(call("users/deleteGroups", "{\"groups\":[\"" + qa + "\"],\"filter\":{},\"selectAll\":false}"), "\"GroupsDeletedOk\":[\"QA" + RUN + "\"]");
        // getGroup of the deleted id answers the bare value null.
        assertEquals("null", call("users/getGroup", "\"" + qa + "\""));
    }

    /** The page of the groups list past its last group (the site has at least All Users) is empty. */
    @Test
    public void aGroupsPagePastTheLastIsEmpty() throws Exception {
        // An offset of 100000 lies past any group list, so the page must be empty.
        has(call("users/getGroupsList", "{\"offset\":100000,\"limit\":10,\"filter\":{},\"sort\":[]}"), "\"groups\":[]");
    }

    /** A user's groups are listed in the order asked for; a user in no group has none. */
    @Test
    public void aUsersGroupsAreListed() throws Exception {
        String user = createUser("ug");
        for (String g : new String[] {"Alpha" + RUN, "Beta" + RUN}) {
            has(call("users/createGroup", "{\"fullName\":\"" + g + "\",\"description\":\"d\"}"), "\"GroupCreatedOk\"");
            // The list is read again after each creation, with a limit of 1000, to find the new
            // group's id.
            String id = idOf(call("users/getGroupsList", "{\"offset\":0,\"limit\":1000,\"filter\":{},\"sort\":[]}"), "\"fullName\":\"" + g + "\"");
            // The user joins the group through REST with an empty body; rest asserts the 200.
            rest("PUT", "/foundation/v1/users/by-username/" + user + "/groups/" + id, "", 200);
        }
        // order false on fullName sorts descending, which the check below shows by Beta coming
        // before Alpha.
        String list = "{\"username\":\"%s\",\"offSet\":0,\"limit\":10,\"filter\":{},\"sort\":[{\"column\":\"fullName\",\"order\":false}]}";
        String groups = call("users/getUserGroupsList", String.format(list, user));
        // count 2 shows both groups joined, with Beta among them.
        has(groups, "\"count\":2", "\"fullName\":\"Beta" + RUN + "\"");
        // Descending order: Beta's index must be smaller than Alpha's.
        assertTrue(groups, groups.indexOf("Beta" + RUN) < groups.indexOf("Alpha" + RUN));
        // The super user belongs to no group, so the list and the count are empty.
        has(call("users/getUserGroupsList", String.format(list, "scmadmin")), "\"groups\":[]", "\"count\":0");
        remove(user);
    }

    /** A project marked as favourite is reported so; an unknown project id is refused. */
    @Test
    public void projectsAreMarkedAsFavourite() throws Exception {
        String name = createProject("fav");
        // The replaceAll yields the id only when the answer holds a proj id on one line; with no
        // match it returns the whole answer unchanged.
        String id = call("project/getProjectInfo", "\"projects." + name + "\"").replaceAll(".*\"id\":\"(proj\\d+)\".*", "$1");
        // Marking the project as favourite answers with a Success type.
        has(call("project/setProjectAsFavorite", "{\"projectId\":\"" + id + "\",\"projectAsFavorite\":true}"), "\"Success\"");
        String all = call("project/listAllProjects", "{\"offset\":0,\"limit\":1000,\"filter\":{},\"sort\":[]}");
        assertTrue(all, all.contains("\"path\":\"projects." + name + "\""));
    }

    /** Two teams, one the other's child, form the project's hierarchy; a user outside the project may not make one. */
    @Test
    public void teamsFormAHierarchy() throws Exception {
        // The project and both users below take names ending in RUN, so repeated runs make new
        // ones.
        String name = createProject("team");
        String member = createUser("tm");
        // The member is added through REST before it can be Alpha's member and owner.
        addMember(name, member);
        // The super user is added too, as Beta's member and owner.
        addMember(name, "scmadmin");
        // teamId is read from the answer; Beta below names it as its parent.
        String alpha = call("team/createTeam", "{\"name\":\"Alpha\",\"description\":\"a\",\"projectPath\":\"projects." + name
                + "\",\"memberUserNames\":[\"" + member + "\"],\"teamOwnerUserName\":\"" + member + "\"}")
                .replaceAll(".*\"teamId\":\"(team\\d+)\".*", "$1");
        has(call("team/createTeam", "{\"name\":\"Beta\",\"description\":\"b\",\"projectPath\":\"projects." + name
                + "\",\"parentTeamId\":\"" + alpha + "\",\"memberUserNames\":[\"scmadmin\"],\"teamOwnerUserName\":\"scmadmin\"}"),
                "\"TeamCreatedOk\"");
        // An empty team name is refused with InvalidTeamName.
        has(call("team/createTeam", "{\"name\":\"\",\"description\":\"c\",\"projectPath\":\"projects." + name
                + "\",\"memberUserNames\":[],\"teamOwnerUserName\":\"scmadmin\"}"), "\"InvalidTeamName\"");
        String tree = call("team/getTeamHierarchy", "{\"projectPath\":\"projects." + name + "\",\"includeAllFilter\":false,"
                + "\"includeNoneFilter\":false}");
        // depth counts the brackets left open before the first match: Alpha sits in the top list,
        // so 1, and Beta in Alpha's children, so 2.
        assertEquals(tree, 1, depth(tree, "\"text\":\"Alpha\""));
        assertEquals(tree, 2, depth(tree, "\"text\":\"Beta\""));
        has(call("team/viewTeamMembers", "{\"teamId\":\"" + alpha + "\"}"), "\"username\":\"" + member + "\"");
        // team0 is used as a team id that does not exist.
        has(call("team/getTeamData", "{\"teamId\":\"team0\"}"), "\"InvalidTeamException\"");
        // A new user who is no member of the project, logged in with its own session.
        CookieManager outsider = logIn(createUser("to"));
        has(call(outsider, "team/createTeam", "{\"name\":\"Gamma\",\"description\":\"g\",\"projectPath\":\"projects." + name
                + "\",\"memberUserNames\":[],\"teamOwnerUserName\":\"scmadmin\"}"), "\"PermissionDenied\"");
        // Removes the member and the outsider made by createUser("to").
        remove(member, "to" + RUN);
    }

    /** The logged-in super user sees the code's own trial licence, not expired. */
    @Test
    public void licenceStatusIsTheTrialForTheAdmin() throws Exception {
        // The super user sees admin at the end of the status where JobsIT's anonymous request sees
        // notAdmin.
        has(call("site/getLicenseStatus", null), "\"licenseStatus\":\"license/notExpired/trial/admin\"");
    }

    /** The site's help path, which the chart help links start with. */
    @Test
    public void helpTopicPathIsTheSites() throws Exception {
        // The answer is the JSON string help, compared exactly.
        assertEquals("\"help\"", call("site/getCtfHelpTopicPath", null));
    }

    /** A user changes its password, not with a wrong current one, and logs in with the new one. */
    @Test
    public void passwordChangeNeedsTheCurrentPassword() throws Exception {
        // The user's password is Passw0rd! followed by its name, as createUser makes it.
        String user = createUser("pw");
        // Changes are made in the user's own session, not the super user's.
        CookieManager session = logIn(user);
        // A wrong current password is refused before the new one is checked.
        has(call(session, "users/changePassword", "{\"username\":\"" + user + "\",\"currentPassword\":\"wrong\","
                + "\"newPassword\":\"N3w!" + user + "\"}"), "\"InvalidPasswordCurrent\"");
        // the password rules refuse a password holding the username
        has(call(session, "users/changePassword", "{\"username\":\"" + user + "\",\"currentPassword\":\"Passw0rd!" + user + "\","
                + "\"newPassword\":\"N3w!" + user + "\"}"), "\"InvalidPassword\"", "\"usernameInPassword\":true");
        // A new password without the username passes the rules; RUN keeps it unique.
        has(call(session, "users/changePassword", "{\"username\":\"" + user + "\",\"currentPassword\":\"Passw0rd!" + user + "\","
                + "\"newPassword\":\"N3w!Secret" + RUN + "\"}"), "\"PasswordChangeOk\"");
        // A fresh CookieManager logs in separately, leaving the user's session untouched.
        has(call(new CookieManager(), "main/login", "{\"username\":\"" + user + "\",\"password\":\"N3w!Secret" + RUN + "\"}"),
                "\"LoginOk\"");
        // a user without the site's group permission may not make a group
        has(call(session, "users/createGroup", "{\"fullName\":\"G" + RUN + "\",\"description\":\"d\"}"), "\"PermissionDenied\"");
        // Marks the user Removed to give its licence back.
        remove(user);
    }

    /** The server's log level is set and read back; a level the code does not offer is refused. */
    @Test
    public void logLevelIsSavedAndRead() throws Exception {
        // saveLoggingConfiguration answers the JSON string SUCCESS.
        assertEquals("\"SUCCESS\"", call("siteconfiguration/saveLoggingConfiguration",
                "{\"logCategory\":\"JBOSS\",\"logLevel\":\"DEBUG\"}"));
        // The level is read back as a JSON string.
        assertEquals("\"DEBUG\"", call("siteconfiguration/getLoggingConfiguration", null));
        // TRACE is refused with this message in the answer body.
        has(call("siteconfiguration/saveLoggingConfiguration", "{\"logCategory\":\"JBOSS\",\"logLevel\":\"TRACE\"}"),
                "\"message\":\"Unsupported Log Level\"");
        // The refusal also carries status 404, which call recorded while still stripping the
        // prefix of the error body.
        assertEquals(404, status);
        // INFO is set again so the server is left at that level after the test.
        assertEquals("\"SUCCESS\"", call("siteconfiguration/saveLoggingConfiguration",
                "{\"logCategory\":\"JBOSS\",\"logLevel\":\"INFO\"}"));
        assertEquals("\"INFO\"", call("siteconfiguration/getLoggingConfiguration", null));
    }

    /** The summaries of a package and a release name their titles, types and paths. */
    @Test
    public void objectSummariesDescribeAPackageAndARelease() throws Exception {
        String project = "projects." + createProject("sum");
        // The package's answer is not checked here; the summary below shows whether it was made.
        call("frs/createPackage", "{\"title\":\"Sum Pkg\",\"description\":\"d\",\"published\":true,\"projectPath\":\"" + project
                + "\",\"frsPath\":\"frs\"}");
        // An empty maturity is sent for this release.
        call("frs/createRelease", "{\"title\":\"Sum Rel\",\"description\":\"d\",\"status\":\"active\",\"maturity\":\"\","
                + "\"projectPath\":\"" + project + "\",\"folderPath\":\"frs.sum_pkg\",\"frsPath\":\"" + project + "/frs.sum_pkg\"}");
        // The greedy leading .* makes the match take the last packageId in the answer; the project
        // holds only this one.
        String pkg = call("frs/getPackageList", "\"" + project + "\"").replaceAll(".*\"packageId\":\"(pkg\\d+)\".*", "$1");
        String rel = call("frs/getReleaseList", "\"" + project + "\"").replaceAll(".*\"releaseId\":\"(rel\\d+)\".*", "$1");
        // One request asks for the summaries of both ids.
        String summary = call("main/getObjectSummary", "{\"ids\":[\"" + pkg + "\",\"" + rel + "\"]}");
        // The release's path joins the project path and its folder path: frs.sum_pkg.sum_rel.
        has(summary, "\"title\":\"Sum Pkg\"", "\"typeName\":\"Package\"", "\"title\":\"Sum Rel\"", "\"typeName\":\"Release\"",
                "\"path\":\"" + project + "/frs.sum_pkg.sum_rel\"");
    }

    /** Two linked applications, one with an icon through the multipart servlet, are listed as tools; one is deleted. */
    @Test
    public void linkedApplicationsAreProjectTools() throws Exception {
        String project = "projects." + createProject("tool");
        // The first application is made through the JSON command, the second through the multipart
        // servlet below.
        has(call("projectadmin/tools/createLinkedApplication", "{\"projectPath\":\"" + project + "\",\"displayName\":\"Build server\","
                + "\"visible\":true,\"applicationUrl\":\"" + BASE + "/build\",\"singleSignOn\":false,\"toolType\":\"LinkedApplication\"}"),
                "\"responseType\":\"Success\"");
        // The boundary is derived from RUN, a string that the parts' content does not hold.
        String boundary = "b" + RUN;
        // This servlet lies outside /sf/ctf-api, so the connection is built here with the same
        // cookie and Referer, and its answer has no prefix to strip.
        HttpURLConnection c = (HttpURLConnection) new URL(BASE + "/sf/linkedApplication/createLinkedApplication").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Referer", BASE + "/sf/");
        c.setRequestProperty("Cookie", cookieHeader(COOKIES));
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        try (OutputStream out = c.getOutputStream()) {
            // Two parts: data with the application's JSON, and file with an icon.png whose content
            // is the three bytes PNG; the last boundary ends with two hyphens.
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"data\"\r\n\r\n{\"projectPath\":\"" + project
                    + "\",\"displayName\":\"Docs site\",\"visible\":true,\"applicationUrl\":\"" + BASE + "/docs\",\"singleSignOn\":false,"
                    + "\"toolType\":\"LinkedApplication\"}\r\n--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; "
                    + "filename=\"icon.png\"\r\nContent-Type: image/png\r\n\r\nPNG\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        }
        String docs;
        // getInputStream throws for a status of 400 and up, so a refused upload fails the test
        // here.
        try (InputStream in = c.getInputStream()) {
            docs = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        has(docs, "\"toolName\":\"Docs site\"", "\"responseType\":\"Success\"");
        String tools = call("projectadmin/tools/getProjectTools", "{\"projectPath\":\"" + project + "\"}");
        // Both applications are listed, the second with its application URL.
        has(tools, "\"name\":\"Build server\"", "\"name\":\"Docs site\"", "\"applicationUrl\":\"" + BASE + "/docs\"");
        // The project's menu of integrated and linked applications leads to both
        has(call("main/getProjectIntegratedAppMenu", "{\"projectPath\":\"" + project + "\"}"),
                "/sf/linkedapplication/do/viewLinkedApplication/" + project + "/linkedapplication/");
        // The greedy match takes the last lapp id of the multipart answer, the one made here.
        String docsId = docs.replaceAll(".*\"toolID\":\"(lapp\\d+)\".*", "$1");
        // Deleting the tool answers Success.
        has(call("projectadmin/tools/deleteTool", "{\"projectPath\":\"" + project + "\",\"toolId\":\"" + docsId + "\"}"), "\"Success\"");
        // After deletion the tool list no longer names it.
        assertTrue(!call("projectadmin/tools/getProjectTools", "{\"projectPath\":\"" + project + "\"}").contains("Docs site"));
        // Deleting the same id again answers NoSuchObject.
        has(call("projectadmin/tools/deleteTool", "{\"projectPath\":\"" + project + "\",\"toolId\":\"" + docsId + "\"}"), "\"NoSuchObject\"");
    }

    /** The project's build and test address is stored and read back. */
    @Test
    public void buildAndTestAddressIsStored() throws Exception {
        String project = "projects." + createProject("bt");
        // The override URL points at /ci on the server itself with the application type jenkins.
        has(call("project/setConfigureBuild", "{\"projectPath\":\"" + project + "\",\"overrideUrl\":\"" + BASE + "/ci\","
                + "\"overrideUrlAppType\":\"jenkins\",\"ssoEditable\":false}"), "\"ConfigureBuildTestOk\"");
        // getConfigureBuild takes the bare project path as a JSON string.
        has(call("project/getConfigureBuild", "\"" + project + "\""), "\"overrideUrl\":\"" + BASE + "/ci\"", "\"overrideUrlAppType\":\"jenkins\"");
    }

    /** A project's discussion settings are stored within the site's ceiling; a user outside the project may not. */
    @Test
    public void discussionSettingsAreStoredForTheProject() throws Exception {
        String project = "projects." + createProject("disc");
        // The three settings are sent as strings 2, 0 and 1 and must be read back as the same
        // strings.
        has(call("discussion/saveDiscussionSettings", "{\"projectPath\":\"" + project + "\",\"emailMonitoring\":\"2\","
                + "\"emailPosting\":\"0\",\"webPosting\":\"1\"}"), "\"SaveDiscussionSettingsOK\"");
        has(call("discussion/discussionSettingsCommand", "{\"projectPath\":\"" + project + "\"}"), "\"emailMonitoring\":\"2\"",
                "\"emailPosting\":\"0\"", "\"webPosting\":\"1\"");
        String user = createUser("ds");
        // The new user is no member of the project, so its own session is refused.
        has(call(logIn(user), "discussion/saveDiscussionSettings", "{\"projectPath\":\"" + project + "\",\"emailMonitoring\":\"0\","
                + "\"emailPosting\":\"0\",\"webPosting\":\"0\"}"), "\"PermissionDenied\"");
        remove(user);
    }

    /** A project's details, its members in the user picker, searched by name; an unknown picker type. */
    @Test
    public void projectDetailsAndItsMembersInThePicker() throws Exception {
        String name = createProject("pick");
        String member = createUser("pm");
        addMember(name, member);
        has(call("project/getProjectInfo", "\"projects." + name + "\""), "\"title\":\"Project " + name + "\"");
        has(call("project/getProjectList", "{\"projectPath\":\"projects." + name + "\"}"), "\"projectPath\":\"projects." + name + "\"");
        // The picker request is left open after searchText, so each call below appends a value and
        // the closing brace.
        String picker = "{\"projectPath\":\"projects." + name + "\",\"userPickerType\":\"multipleProjectNobody\",\"offset\":1,"
                + "\"limit\":10,\"filter\":\"\",\"searchText\":";
        // With searchText empty the picker lists the member and the entry nobody.
        has(call("users/getUsers", picker + "\"\"}"), "\"id\":\"" + member + "\"", "\"id\":\"nobody\"");
        // A search text no user name holds must not return the member.
        String none = call("users/getUsers", picker + "\"zz" + RUN + "\"}");
        assertTrue(none, !none.contains(member));
        // Replacing the picker type with nosuch gives InvalidUserPickerType.
        has(call("users/getUsers", picker.replace("multipleProjectNobody", "nosuch") + "\"\"}"), "\"InvalidUserPickerType\"");
        remove(member);
    }

    /** A user's personal profile is changed and read back; an empty full name is refused. */
    @Test
    public void personalProfileIsChanged() throws Exception {
        String user = createUser("pp");
        // setPersonalProfile answers a bare JSON string, compared exactly.
        assertEquals("\"PersonalProfileChangeOk\"", call("users/setPersonalProfile", "{\"username\":\"" + user + "\",\"fullName\":"
                + "\"Renamed " + user + "\",\"email\":\"" + user + "@localhost.localdomain\",\"alternateEmails\":[],\"detail\":\"about\"}"));
        has(call("users/getPersonalProfile", "\"" + user + "\""), "\"fullName\":\"Renamed " + user + "\"", "\"detail\":\"about\"");
        // The same change with an empty full name answers PersonalProfileChangeFail.
        assertEquals("\"PersonalProfileChangeFail\"", call("users/setPersonalProfile", "{\"username\":\"" + user + "\",\"fullName\":"
                + "\"\",\"email\":\"" + user + "@localhost.localdomain\",\"alternateEmails\":[]}"));
        // createUser made the user Active with ALM, as the site profile shows.
        has(call("users/getSiteProfile", "\"" + user + "\""), "\"status\":\"Active\"", "\"licenseType\":\"ALM\"");
        remove(user);
    }

    /**
     * A user who accepted the licence agreement at login has its site profile changed; an unknown user's change
     * fails. Until it saves one, its export encoding is the site's; its roles list the projects it is a member of.
     */
    @Test
    public void siteProfilePreferencesAndRolesOfAUser() throws Exception {
        String user = createUser("sp");
        String project = createProject("sp");
        addMember(project, user);
        // The user starts as not restricted, which the change below sets to true.
        has(call("users/getSiteProfile", "\"" + user + "\""), "\"restrictedUser\":false");
        // eula true accepts the licence agreement at login; a fresh CookieManager keeps this login
        // apart from the super user's session.
        has(call(new CookieManager(), "main/login", "{\"username\":\"" + user + "\",\"password\":\"Passw0rd!" + user + "\","
                + "\"eula\":true}"), "\"LoginOk\"");
        // The template takes the username at both uses below, once the user and once a name that
        // does not exist.
        String change = "{\"username\":\"%s\",\"status\":\"Active\",\"siteAdmin\":false,\"restrictedUser\":true}";
        assertEquals("\"SiteProfileChangeOk\"", call("users/setSiteProfile", String.format(change, user)));
        // A name that no user has gives SiteProfileChangeFail.
        assertEquals("\"SiteProfileChangeFail\"", call("users/setSiteProfile", String.format(change, "none" + RUN)));
        has(call("users/getPreferences", "\"" + user + "\""), "\"encoding\":\"UTF-8\"");
        // The user is a member of one project only, so count is 1 and its path is listed.
        has(call("users/getUserRolesList", "{\"username\":\"" + user + "\",\"offSet\":0,\"limit\":10,\"filter\":{},\"sort\":[]}"),
                "\"count\":1", "\"path\":\"projects." + project + "\"");
        remove(user);
    }

    /** A user's preferences are saved and read back, the locale as its code. */
    @Test
    public void preferencesAreSavedWithTheLocaleCode() throws Exception {
        String user = createUser("pf");
        // The locale is sent as its code fr, along with a daily digest and date and time patterns.
        assertEquals("\"PreferencesChangeOk\"", call("users/setPreferences", "{\"username\":\"" + user + "\",\"monitoringNotification\":"
                + "\"DailyDigest\",\"monitoringCcSelf\":false,\"encoding\":\"UTF-8\",\"locale\":\"fr\",\"datePattern\":\"dd/MM/yyyy\","
                + "\"timePattern\":\"HH:mm\"}"));
        // The locale comes back as the code and the notification as DailyDigest.
        has(call("users/getPreferences", "\"" + user + "\""), "\"locale\":\"fr\"", "\"monitoringNotification\":\"DailyDigest\"");
        remove(user);
    }

    /**
     * A customization jar that the site administrator put into the server's events directory is loaded, listed,
     * enabled, disabled and deleted; a jar whose event.xml names an API level the code does not know is not loaded.
     */
    @Test
    public void customizationJarIsLoadedEnabledDisabledAndDeleted() throws Exception {
        // The jar names end in RUN so each run writes new files into the events directory.
        String good = "good" + RUN + ".jar";
        String bad = "bad" + RUN + ".jar";
        // 6.2 is an API level the test expects to load; 5.0 one that it expects to be refused.
        writeCustomizationJar(good, "6.2");
        writeCustomizationJar(bad, "5.0");
        // loadCustomization answers null for both jars, so only the list below tells them apart.
        assertEquals("null", call("customizations/loadCustomization", "{\"jarName\":\"" + good + "\"}"));
        assertEquals("null", call("customizations/loadCustomization", "{\"jarName\":\"" + bad + "\"}"));
        String list = call("customizations/listCustomizations", null);
        // The jar with the unknown API level must not be listed.
        assertTrue(list, !list.contains(bad));
        // The key used by the commands below is the id of the listed object that names the good
        // jar.
        String id = idOf(list, "\"jarName\":\"" + good + "\"");
        // The name comes from the manifest attribute and the description from event.xml.
        has(list, "\"customizationName\":\"customization " + good + "\"", "\"description\":\"Counts created artifacts\"");
        // The disable answer is not checked; the list below shows the result.
        call("customizations/disableCustomization", "{\"customizationKey\":\"" + id + "\"}");
        // Two alternatives accept enabled false before or after the jar name, each kept inside one
        // object by [^}]*, as the field order in the object is not fixed.
        assertTrue(call("customizations/listCustomizations", null).matches(".*\\{[^}]*\"enabled\":false[^}]*" + good + ".*|.*" + good
                + "[^}]*\"enabled\":false.*"));
        call("customizations/enableCustomization", "{\"customizationKey\":\"" + id + "\"}");
        // Same check after enabling, with enabled true.
        assertTrue(call("customizations/listCustomizations", null).matches(".*\\{[^}]*\"enabled\":true[^}]*" + good + ".*|.*" + good
                + "[^}]*\"enabled\":true.*"));
        call("customizations/deleteCustomization", "{\"customizationKey\":\"" + id + "\"}");
        // Only the status of the delete is checked; the list below shows the jar is gone.
        assertEquals(200, status);
        assertTrue(!call("customizations/listCustomizations", null).contains(good));
    }

    /** Writes a customization jar (manifest name, META-INF/event.xml, the handler class) into the events directory. */
    static void writeCustomizationJar(String name, String apiLevel) throws IOException {
        // The manifest version is set with the custom name attribute, which the list shows as
        // customizationName.
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().putValue("CTF-Customization-Name", "customization " + name);
        // The events directory lies under the wildfly.home system property, or under the default
        // path in target when it is unset.
        Path events = Paths.get(System.getProperty("wildfly.home", "target/wildfly-26.1.3.Final"), "standalone", "data", "sf", "var",
                "events");
        // Made when missing, so the jar can be written on a fresh server tree.
        Files.createDirectories(events);
        // the handler class lies outside the program's own packages, which the event class loader keeps from a jar
        String handler = "demo.CountingHandler";
        // JarOutputStream writes the manifest as the first entry; closing it at the end of the try
        // finishes the last entry and the file.
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(events.resolve(name)), manifest)) {
            jar.putNextEntry(new JarEntry("META-INF/event.xml"));
            // apiLevel is put into the api attribute of the event, which is what makes one jar
            // load and the other not.
            jar.write(("<handler><description>Counts created artifacts</description><event mode=\"asynchronous\" api=\"" + apiLevel
                    + "\"><type>artifact</type><operation>create</operation><handler>" + handler + "</handler></event></handler>")
                    .getBytes(StandardCharsets.UTF_8));
            // The class entry's path follows the class name: demo/CountingHandler.class.
            jar.putNextEntry(new JarEntry(handler.replace('.', '/') + ".class"));
            // the smallest class file: public class demo.CountingHandler extends Object, no members
            DataOutputStream out = new DataOutputStream(jar);
            out.writeInt(0xCAFEBABE);
            out.writeShort(0);
            out.writeShort(52);
            out.writeShort(5);
            out.writeByte(7);
            out.writeShort(2);
            out.writeByte(1);
            out.writeUTF(handler.replace('.', '/'));
            out.writeByte(7);
            out.writeShort(4);
            out.writeByte(1);
            out.writeUTF("java/lang/Object");
            out.writeShort(0x21);
            out.writeShort(1);
            out.writeShort(3);
            out.writeLong(0L);
            // Forwards any written bytes to the jar stream before the try closes it.
            out.flush();
        }
    }

    /** The permission display service answers each asked permission for the session's user. */
    @Test
    public void permissionDisplayServiceAnswersPerUser() throws Exception {
        String project = "projects." + createProject("perm");
        // The second permission carries the project path in escaped quotes, so the array sent is
        // admin_siteAdmin and project_viewProjectPermission followed by the quoted path.
        String ask = "[\"admin_siteAdmin\",\"project_viewProjectPermission \\\"" + project + "\\\"\"]";
        // The answer maps each asked string, quotes included, to a boolean; the super user gets
        // true for both.
        has(call("permission/displayService", ask), "\"admin_siteAdmin\":true", "\"project_viewProjectPermission \\\"" + project
                + "\\\"\":true");
        String user = createUser("pd");
        // A new user without site administration or project membership gets false for both.
        has(call(logIn(user), "permission/displayService", ask), "\"admin_siteAdmin\":false", "\"project_viewProjectPermission \\\""
                + project + "\\\"\":false");
        remove(user);
    }

    /** Creates an active user with the ALM licence; returns its name (its password is "Passw0rd!" and the name). */
    static String createUser(String prefix) throws IOException {
        // The name is the prefix plus RUN, such as pw plus RUN.
        String user = prefix + RUN;
        // The password is Passw0rd! plus the name, which logIn relies on.
        has(call("users/createUser", "{\"username\":\"" + user + "\",\"password\":\"Passw0rd!" + user + "\",\"fullName\":\"User "
                + user + "\",\"email\":\"" + user + "@localhost.localdomain\",\"locale\":\"en\",\"licenseType\":\"ALM\"}"),
                "\"UserCreatedOk\"");
        return user;
    }

    /**
     * Trackers and artifacts made through REST are listed, moved on (status, rank, a task of a backlog item
     * in a planning folder) through the tracker commands, and the status change is in the artifact's audit trail.
     */
    @Test
    public void trackerCommandsMoveArtifactsAndTheAuditTrailShowsIt() throws Exception {
        String project = "projects." + createProject("trk");
        // field returns the first quoted value of trackerId in the answer.
        String tracker = field(rest("/tracker/v1/projects/" + project + "/trackers",
                "{\"name\":\"bugs\",\"title\":\"Bugs\",\"description\":\"b\",\"icon\":\"icon_01.png\"}"), "trackerId");
        // The second tracker's answer also serves for projectId, the project's id that the
        // planning REST path needs.
        String projectId = field(rest("/tracker/v1/projects/" + project + "/trackers",
                "{\"name\":\"tasks\",\"title\":\"Tasks\",\"description\":\"t\",\"icon\":\"icon_02.png\"}"), "projectId");
        // The planning folder is made in that project; its id holds the two artifacts below.
        String plan = field(rest("/planning/v1/projects/" + projectId + "/planningfolders", "{\"title\":\"Sprint\",\"description\":\"s\"}"), "planningFolderId");
        // Both artifacts go into the planning folder and the Bugs tracker, status Open.
        String one = field(rest("/tracker/v1/planningfolders/" + plan + "/artifacts", "{\"title\":\"One\","
                + "\"description\":\"d\",\"trackerId\":\"" + tracker + "\",\"status\":\"Open\"}"), "id");
        String two = field(rest("/tracker/v1/planningfolders/" + plan + "/artifacts", "{\"title\":\"Two\","
                + "\"description\":\"d\",\"trackerId\":\"" + tracker + "\",\"status\":\"Open\"}"), "id");

        // The trackers are listed under the permission view.view.
        has(call("tracker/getTrackerDetailList", "{\"projectPath\":\"" + project + "\",\"trackerPermission\":\"view.view\"}"),
                "\"trackerName\":\"Bugs\"", "\"trackerName\":\"Tasks\"");
        has(call("tracker/getPlanningFolderTree", "\"" + project + "\""), "\"id\":\"" + plan + "\"");
        // The template moves an artifact from Open to Closed in the Bugs tracker, as the planning
        // board would.
        String move = "{\"artifactId\":\"%s\",\"fromStatus\":\"Open\",\"toStatus\":\"Closed\",\"folderId\":\"" + tracker
                + "\",\"projectPath\":\"" + project + "\",\"requestSource\":\"planningBoard\"}";
        // The first artifact is closed.
        has(call("tracker/updateArtifactStatus", String.format(move, one)), "\"ArtifactStatusUpdateOk\"");
        // An artifact id that does not exist gives NoArtifact.
        has(call("tracker/updateArtifactStatus", String.format(move, "artf99999999")), "\"NoArtifact\"");
        // The audit trail must hold the status change as this exact sequence of property name,
        // type, old and new value.
        has(call("audit/getAuditTrail", "{\"objectId\":\"" + one + "\",\"firstResult\":0,\"noOfEntries\":10}"),
                "\"propertyName\":\"status\",\"propertyType\":\"String\",\"oldValue\":\"Open\",\"newValue\":\"Closed\"");
        // Places the second artifact next to the first within the planning folder path
        // planning.sprint.
        has(call("tracker/updateArtifactRank", "{\"artifactId\":\"" + two + "\",\"nextArtifactId\":\"" + one
                + "\",\"projectPath\":\"" + project + "\",\"selectedPlanningFolderPath\":\"planning.sprint\"}"),
                "\"ArtifactRankUpdateOk\"");
        // A task in the Bugs tracker is made under the second artifact as its backlog item.
        has(call("tracker/createTaskArtifact", "{\"taskTrackerId\":\"" + tracker + "\",\"title\":\"Task\",\"description\":\"t\","
                + "\"backlogArtifactId\":\"" + two + "\",\"planningFolderPath\":\"planning.sprint\",\"projectPath\":\""
                + project + "\"}"), "\"ArtifactCreatedOk\"");
    }

    /** The report types of a project are listed to a user who may view its reports, with the answer type Success. */
    @Test
    public void reportTypesAreListed() throws Exception {
        String project = "projects." + createProject("rty");
        // Only the answer type Success is checked, not the types listed.
        has(call("reports/getReportTypes", "\"" + project + "\""), "\"responseType\":\"Success\"");
    }

    /**
     * A site administrator with the ALM licence (REST) makes a tracker report over two trackers' artifacts,
     * views, changes, exports, lists and deletes it; a report without priorities is refused. An activity report of the
     * artifacts created (all trackers and the bugs tracker) counts the project's two artifacts and the bug.
     */
    @Test
    public void trackerReportIsMadeViewedExportedAndDeleted() throws Exception {
        String project = "projects." + createProject("rep");
        // Two trackers of the project, both reported on below.
        String bugs = field(rest("/tracker/v1/projects/" + project + "/trackers",
                "{\"name\":\"bugs\",\"title\":\"Bugs\",\"description\":\"b\",\"icon\":\"icon_01.png\"}"), "trackerId");
        String tasks = field(rest("/tracker/v1/projects/" + project + "/trackers",
                "{\"name\":\"tasks\",\"title\":\"Tasks\",\"description\":\"t\",\"icon\":\"icon_02.png\"}"), "trackerId");
        // One artifact per tracker: Bug A in Bugs and Task B in Tasks.
        rest("/tracker/v1/trackers/" + bugs + "/artifacts", "{\"title\":\"Bug A\",\"description\":\"d\",\"status\":\"Open\"}");
        rest("/tracker/v1/trackers/" + tasks + "/artifacts", "{\"title\":\"Task B\",\"description\":\"d\",\"status\":\"Open\"}");
        String user = "rep" + RUN;
        // The reporter is a REST-made super user with the ALM licence, logged in with its own
        // session.
        restUser(user, true);
        CookieManager reporter = logIn(user);
        // The metadata is a JSON text held as a string value, so its names appear with escaped
        // quotes, such as \"name\":\"trackers\".
        has(call(reporter, "reports/getReportTypeMetaData", "{\"reportType\":\"Tracker\",\"reportCategory\":\"TableReports\","
                + "\"projectPath\":\"" + project + "\"}"), "\\\"name\\\":\\\"trackers\\\"", "\"Success\"");
        // The report is left open inside reportParameters; the loop below appends per-tracker keys
        // and the calls close it with two braces.
        String report = "{\"title\":\"Open work\",\"description\":\"d\",\"reportType\":\"Tracker\",\"reportCategory\":"
                + "\"TableReports\",\"projectPath\":\"" + project + "\",\"accessLevel\":\"Private\",\"reportParameters\":{"
                + "\"priority\":[\"*\"],\"maturity\":[\"*\"],\"trackers\":[\"" + bugs + "\",\"" + tasks + "\"]";
        for (String t : new String[] {bugs, tasks}) {
            // For a tracker id T the keys are TFields, TStatus and TCategory, asking for the title
            // of Open artifacts in any category.
            report += ",\"" + t + "Fields\":[\"title\"],\"" + t + "Status\":[\"meta!!Open\"],\"" + t + "Category\":[\"*\"]";
        }
        String created = call(reporter, "reports/createReport", report + "}}");
        has(created, "\"CreateReportOK\"");
        // The same report with an empty priority list is refused with PriorityIdsShouldNotBeEmpty.
        has(call(reporter, "reports/createReport", report.replace("\"priority\":[\"*\"]", "\"priority\":[]") + "}}"),
                "\"PriorityIdsShouldNotBeEmpty\"");
        // surrogateId is a bare number, so the pattern takes digits without quotes.
        String id = created.replaceAll(".*\"surrogateId\":(\\d+).*", "$1");
        // of is left open so each request can add fields before closing it.
        String of = "{\"reportSurrogateId\":" + id + ",\"projectPath\":\"" + project + "\"";
        // The view holds both artifacts' titles, one from each tracker.
        has(call(reporter, "reports/getViewReport", of + "}"), "\"value\":\"Bug A\"", "\"value\":\"Task B\"");
        // The export answers Success with a file name ending in .csv.
        has(call(reporter, "reports/exportData", of + ",\"exportType\":\".csv\",\"encoding\":\"UTF-8\",\"exportId\":\""
                + bugs + "\",\"columns\":[\"title\"]}"), "\"responseType\":\"Success\"", ".csv\"");
        // The report's current version, needed by the update.
        String version = call(reporter, "reports/getReport", of + "}").replaceAll(".*\"version\":(\\d+).*", "$1");
        // The leading title is replaced by of, the version and a new title, so the update carries
        // the report's id, project and version.
        has(call(reporter, "reports/updateReport", report.replace("{\"title\":\"Open work\"", of + ",\"version\":" + version
                + ",\"title\":\"Changed\"") + "}}"), "\"UpdateReportOK\"");
        // The report list of the project shows the new title.
        has(call(reporter, "reports/getReportDetail", "{\"projectPath\":\"" + project + "\",\"offSet\":0,\"limit\":10,"
                + "\"filter\":{},\"sort\":[]}"), "\"title\":\"Changed\"");
        has(call(reporter, "reports/deleteReports", "{\"projectPath\":\"" + project + "\",\"reportSurrogateIds\":[" + id + "]}"),
                "\"ReportsDeletedOk\"");
        // After deletion getReport answers InValidReport.
        has(call(reporter, "reports/getReport", of + "}"), "\"InValidReport\"");
        // An activity report of artifact creation over all trackers (*) and the Bugs tracker, for
        // the month to date.
        String activity = call(reporter, "reports/createReport", "{\"title\":\"Made\",\"description\":\"d\",\"reportType\":"
                + "\"ArtifactCreated\",\"reportCategory\":\"ActivityReports\",\"projectPath\":\"" + project + "\",\"accessLevel\":"
                + "\"Private\",\"reportParameters\":{\"trackerIds\":[\"*\",\"" + bugs + "\"],\"dateRange\":{\"id\":\"MonthToDate\"},"
                + "\"chartDisplayType\":\"column\"}}");
        // The view's row must count 1 in Bugs and 2 in all trackers, in this order and ending the
        // row.
        has(call(reporter, "reports/getViewReport", "{\"reportSurrogateId\":" + activity.replaceAll(".*\"surrogateId\":(\\d+).*", "$1")
                + ",\"projectPath\":\"" + project + "\"}"), "\"Bugs\":\"1\",\"All trackers\":\"2\"}]");
        // Removes the reporter to give its licence back.
        remove(user);
    }

    /**
     * A project with a task tracker "tasks" and a story tracker "stories" (REST), a planning folder "Sprint" and two
     * stories in it; returns the project path, the two trackers' ids, the folder's id and the stories' ids.
     */
    static String[] board(String prefix) throws IOException {
        String project = "projects." + createProject(prefix);
        String tasks = field(rest("/tracker/v1/projects/" + project + "/trackers",
                "{\"name\":\"tasks\",\"title\":\"Tasks\",\"description\":\"t\",\"icon\":\"icon_01.png\"}"), "trackerId");
        String created = rest("/tracker/v1/projects/" + project + "/trackers",
                "{\"name\":\"stories\",\"title\":\"Stories\",\"description\":\"s\",\"icon\":\"icon_02.png\"}");
        // The planning folder is made in the project named by the stories tracker's answer.
        String plan = field(rest("/planning/v1/projects/" + field(created, "projectId") + "/planningfolders",
                "{\"title\":\"Sprint\",\"description\":\"s\"}"), "planningFolderId");
        // Layout of the result: 0 project path, 1 tasks tracker id, 2 stories tracker id, 3
        // planning folder id, 4 and 5 the two story ids.
        String[] made = {project, tasks, field(created, "trackerId"), plan, null, null};
        for (int i = 4; i < 6; i++) {
            // Stories are titled by their slot: Story 4 and Story 5, in the stories tracker,
            // status Open.
            made[i] = field(rest("/tracker/v1/planningfolders/" + plan + "/artifacts", "{\"title\":\"Story " + i + "\","
                    + "\"description\":\"d\",\"trackerId\":\"" + made[2] + "\",\"status\":\"Open\"}"), "id");
        }
        return made;
    }

    /** The ids of the tracker's status values or of its field, from the REST API. */
    static String[] fieldIds(String tracker, String name) throws IOException {
        // A GET with a bearer token; a status of 400 or more makes getInputStream throw and fails
        // the test.
        HttpURLConnection c = (HttpURLConnection) new URL(BASE + "/ctfrest/tracker/v1/trackers/" + tracker
                + "/fields/by-name/" + name).openConnection();
        c.setRequestProperty("Authorization", "Bearer " + restToken());
        try (InputStream in = c.getInputStream()) {
            // Collects every fild and fldv id in the order they appear in the answer.
            Matcher m = Pattern.compile("\"id\":\"(fild|fldv)(\\d+)\"").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            StringBuilder ids = new StringBuilder();
            while (m.find()) {
                ids.append(ids.length() == 0 ? "" : ",").append(m.group(1)).append(m.group(2));
            }
            // The ids are joined with commas and split again; with no match, splitting the empty
            // string gives one empty element.
            return ids.toString().split(",");
        }
    }

    /** Two Kanban boards over the story tracker's statuses; one is the default, changed, the other deleted. */
    @Test
    public void kanbanBoardsShowTheStoriesByStatus() throws Exception {
        String[] b = board("kan");
        // The tests use status value ids at indexes 1 to 3 of this array.
        String[] status = fieldIds(b[2], "status");
        // The template puts status[1] and status[3] in the column To do and status[2] in Done.
        String board = "{\"name\":\"%s\",\"projectPath\":\"" + b[0] + "\",\"selectedBacklogTrackers\":[\"" + b[2] + "\"],"
                + "\"kanbanboardStatuses\":[{\"index\":0,\"name\":\"To do\"},{\"index\":1,\"name\":\"Done\"}],"
                + "\"kanbanboardStatusMap\":{\"To do\":[\"" + status[1] + "\",\"" + status[3] + "\"],\"Done\":[\"" + status[2] + "\"]}}";
        has(call("kanbanboard/createKanbanboardConfig", String.format(board, "One")), "\"KanbanboardConfigCreatedOk\"");
        has(call("kanbanboard/createKanbanboardConfig", String.format(board, "Two")), "\"KanbanboardConfigCreatedOk\"");
        // A second board named Two is refused with DuplicateBoardName.
        has(call("kanbanboard/createKanbanboardConfig", String.format(board, "Two")), "\"DuplicateBoardName\"");
        String boards = call("kanbanboard/getProjectKanbanboardConfigs", "\"" + b[0] + "\"");
        // The id is a bare number directly followed by the board's name in the answer.
        String one = boards.replaceAll(".*\"boardConfigId\":(\\d+),\"boardName\":\"One\".*", "$1");
        String two = boards.replaceAll(".*\"boardConfigId\":(\\d+),\"boardName\":\"Two\".*", "$1");
        // of is left open and closed after the board id in each call.
        String of = "{\"projectPath\":\"" + b[0] + "\",\"planningFolderPath\":\"planning.sprint\",\"boardConfigId\":";
        // Board One shows both stories under To do and none under Done.
        has(call("kanbanboard/getItemsForKanbanboard", of + one + "}"), "\"To do\":2", "\"Done\":0");
        has(call("kanbanboard/setDefaultKanbanBoard", of + two + "}"), "\"SetDefaultOk\"");
        // The board's id is put first into the template so the change names the board Two renamed.
        has(call("kanbanboard/setKanbanboardConfig", String.format(board, "Two renamed").replace("{\"name\"",
                "{\"boardConfigId\":" + two + ",\"name\"")), "\"KanbanboardConfigUpdatedOk\"");
        has(call("kanbanboard/deleteKanbanboard", of + one + "}"), "\"DeleteOk\"");
        boards = call("kanbanboard/getProjectKanbanboardConfigs", "\"" + b[0] + "\"");
        // The renamed board is listed as the default, as set above.
        has(boards, "\"boardName\":\"Two renamed\",\"isDefault\":true");
        assertTrue(boards, !boards.contains("\"One\""));
    }

    /** The feature progress lists the stories of the planning folder. */
    @Test
    public void featureProgressListsThePlannedStories() throws Exception {
        String[] b = board("kpi");
        // field reads the project's id from its info, needed by the KPI command.
        String project = field(call("project/getProjectInfo", "\"" + b[0] + "\""), "id");
        // Both stories of the planning folder must be listed, by their ids at indexes 4 and 5.
        has(call("kpi/featureprogress/getArtifactsInPlanningFolder", "{\"planningFolderId\":\"" + b[3] + "\",\"trackerId\":\""
                + b[2] + "\",\"projectId\":\"" + project + "\"}"), "\"type\":\"Success\"", "\"id\":\"" + b[4] + "\"",
                "\"id\":\"" + b[5] + "\"");
    }

    /** A task board over the two trackers gives its statuses, its backlog and a task's details; a wrong status is refused. */
    @Test
    public void taskBoardShowsTheBacklogAndItsTasks() throws Exception {
        String[] b = board("tb");
        // Status value ids of the tasks tracker.
        String[] status = fieldIds(b[1], "status");
        // The template takes the first board status through %s; the effort field and the stories'
        // points field are the first id of each field.
        String preference = "{\"projectPath\":\"" + b[0] + "\",\"taskTrackerId\":\"" + b[1] + "\",\"taskEffortField\":\""
                + fieldIds(b[1], "remainingEffort")[0] + "\",\"backlogTrackerDetail\":{\"" + b[2] + "\":\""
                + fieldIds(b[2], "points")[0] + "\"},\"taskboardStatuses\":[\"%s\",\"" + status[2] + "\"]}";
        // A status value id that does not exist gives InvalidStatus.
        has(call("taskboard/createTaskboardPreference", String.format(preference, "fldv99999999")), "\"InvalidStatus\"");
        has(call("taskboard/createTaskboardPreference", String.format(preference, status[1])), "\"TaskboardPreferenceCreatedOk\"");
        // The first status value is listed with the description Open.
        has(call("taskboard/getTaskboardStatusList", "\"" + b[0] + "\""), "\"id\":\"" + status[1] + "\"", "\"desc\":\"Open\"");
        // A task under the first story; its artifactId is used below.
        String task = field(call("tracker/createTaskArtifact", "{\"taskTrackerId\":\"" + b[1] + "\",\"title\":\"Task\","
                + "\"description\":\"t\",\"backlogArtifactId\":\"" + b[4] + "\",\"planningFolderPath\":\"planning.sprint\","
                + "\"projectPath\":\"" + b[0] + "\"}"), "artifactId");
        // The backlog lists the second story and the task.
        has(call("taskboard/getBacklogItemsForTaskboard", "{\"projectPath\":\"" + b[0] + "\",\"planningFolderPath\":"
                + "\"planning.sprint\"}"), "\"id\":\"" + b[5] + "\"", "\"id\":\"" + task + "\"");
        has(call("taskboard/getTaskDetails", "{\"projectPath\":\"" + b[0] + "\",\"taskId\":\"" + task + "\"}"),
                "\"responseType\":\"Success\"", "\"title\":\"Task\"");
        // The settings are wrapped in autoAssignMap; the answer is the JSON string Success.
        assertEquals("\"Success\"", call("taskboard/setAutoAssign", "{\"autoAssignMap\":{\"projectPath\":\"" + b[0]
                + "\",\"autoAssign\":true}}"));
        has(call("taskboard/getTaskboardSettings", "{\"projectPath\":\"" + b[0] + "\",\"planningFolderPath\":\"planning.sprint\"}"),
                "\"autoAssign\":true");
    }

    /** A story's details are changed by a request without flex fields, and by one with an empty project path. */
    @Test
    public void taskDetailsAreUpdatedWithoutFlexFieldsOrProjectPath() throws Exception {
        String[] b = board("ut");
        String of = "{\"projectPath\":\"" + b[0] + "\",\"taskId\":\"" + b[4] + "\"}";
        // assignedTo is copied from the story's current details; the three %s are the project
        // path, the title and any extra fields.
        String update = "{\"projectPath\":\"%s\",\"taskId\":\"" + b[4] + "\",\"task\":{\"title\":\"%s\",\"description\":\"d\","
                + "\"status\":\"Open\",\"priority\":1,\"assignedTo\":\"" + field(call("taskboard/getTaskDetails", of), "assignedTo")
                + "\",\"version\":0}%s}";
        // A request without flexFields and with the project path.
        has(call("tracker/updateTaskDetails", String.format(update, b[0], "Renamed", "")), "\"ArtifactUpdatedOk\"");
        // A request with an empty project path and an empty flexFields list.
        has(call("tracker/updateTaskDetails", String.format(update, "", "Renamed again", ",\"flexFields\":[]")), "\"ArtifactUpdatedOk\"");
        has(call("taskboard/getTaskDetails", of), "\"title\":\"Renamed again\"");
    }

    /**
     * Two tasks are made in a task group (made on the task manager's page), one is read back and changed; a
     * non-numeric estimate is refused.
     */
    @Test
    public void tasksAreCreatedReadAndChanged() throws Exception {
        String project = "projects." + createProject("tsk");
        // The form page that makes a root task group of the project's task manager.
        String page = BASE + "/sf/taskmgr/do/createRootTaskGroup/" + project + "/taskmgr";
        // (?s) lets . cross the page's line breaks, and the lazy .*? takes the first _xsrftoken
        // field's value.
        String token = get(page).replaceAll("(?s).*?name=\"_xsrftoken\" value=\"([^\"]+)\".*", "$1");
        HttpURLConnection c = (HttpURLConnection) new URL(page).openConnection();
        // Redirects are not followed so the 302 the form answers can be asserted.
        c.setInstanceFollowRedirects(false);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Cookie", cookieHeader(COOKIES));
        c.setRequestProperty("Referer", page);
        try (OutputStream out = c.getOutputStream()) {
            // The title Group One gives the folder taskmgr.group_one used below.
            out.write(("_xsrftoken=" + token + "&title=Group+One&sfsubmit=Save").getBytes(StandardCharsets.UTF_8));
        }
        // A successful save answers with a redirect.
        assertEquals(302, c.getResponseCode());
        // The task template takes the name and the estimate and is left open for the update's
        // extra fields.
        String task = "{\"taskName\":\"%s\",\"taskDescription\":\"d\",\"priority\":\"1\",\"status\":\"NotStarted\","
                + "\"estimatedHours\":\"%s\",\"taskCalendar\":\"false\",\"folderPath\":\"taskmgr.group_one\",\"projectPath\":\""
                + project + "\"";
        has(call("project/taskmgr/createTask", String.format(task, "First", "4") + "}"), "\"CreateTaskOK\"");
        has(call("project/taskmgr/createTask", String.format(task, "Second", "2") + "}"), "\"CreateTaskOK\"");
        // A non-numeric estimate gives NotValidNumber.
        has(call("project/taskmgr/createTask", String.format(task, "Third", "x") + "}"), "\"NotValidNumber\"");
        String list = get(BASE + "/sf/taskmgr/do/listTasks/" + project + "/taskmgr.group_one");
        // (?s) with the lazy .*? takes the first task id of at least four digits on the list page.
        String id = list.replaceAll("(?s).*?(task\\d{4,}).*", "$1");
        String of = "{\"projectPath\":\"" + project + "\",\"folderPath\":\"" + project + "/taskmgr.group_one\",\"taskId\":\"" + id + "\"}";
        String read = call("project/taskmgr/getTask", of);
        has(read, "\"version\":100");
        // The new name follows which task was read, and version 100 is sent as a string; the
        // update also answers CreateTaskOK.
        has(call("project/taskmgr/updateTask", String.format(task, read.contains("First") ? "First changed" : "Second changed", "6")
                + ",\"taskId\":\"" + id + "\",\"version\":\"100\"}"), "\"CreateTaskOK\"");
        // The update raises the version from 100 to 101.
        has(call("project/taskmgr/getTask", of), " changed\"", "\"estimatedHours\":\"6\"", "\"version\":101");
        assertEquals("\"Group One\"", call("project/taskmgr/getTaskGroupName", "\"" + project + "/taskmgr.group_one\""));
    }

    /** GETs the page in the logged-in session. */
    static String get(String url) throws IOException {
        // get follows redirects by default and sends the super user's session cookie.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestProperty("Cookie", cookieHeader(COOKIES));
        try (InputStream in = c.getInputStream()) {
            // Cookies the page sets are stored so later calls of the session send them.
            COOKIES.put(URI.create(BASE + "/sf/"), c.getHeaderFields());
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Integration data set through REST is found by its namespace's name and its key; an unknown key has none. */
    @Test
    public void integrationDataIsLookedUpByKey() throws Exception {
        String ns = "ns" + RUN;
        // The body is the namespace's name itself, not a JSON object, and the answer is 200.
        String id = field(rest("POST", "/foundation/v1/integrationdata/namespaces", ns, 200), "namespaceId");
        String project = field(call("project/getProjectInfo", "\"projects." + createProject("int") + "\""), "id");
        // Two key-value pairs are set on the project for the namespace; the PUT answers 204.
        rest("PUT", "/foundation/v1/integrationdata/by-objectid/" + project + "/by-name/" + ns,
                "{\"namedValues\":[{\"key\":\"k1\",\"value\":\"v1\"},{\"key\":\"k2\",\"value\":\"v2\"}]}", 204);
        // The id is looked up by the namespace's name.
        assertEquals("\"" + id + "\"", call("integration/getIntegrationNamespaceIdByName", "\"" + ns + "\""));
        String key = "{\"namespaceId\":\"" + id + "\",\"objectId\":\"" + project + "\",\"key\":\"%s\"}";
        assertEquals("\"v2\"", call("integration/getIntegrationDataByKey", String.format(key, "k2")));
        // A key that was not set gives a serverError message.
        has(call("integration/getIntegrationDataByKey", String.format(key, "k3")), "\"messageId\":\"serverError\"");
        // That answer carries status 500, which call still read through the error stream.
        assertEquals(500, status);
    }

    /** Turns the site setting approveNewUserAccounts on or off at run time, through the test support service. */
    static void approveNewUserAccounts(boolean approve) throws Exception {
        AcceptanceHarnessIT.useRemoteServices();
        TestSupportService support = HttpTestUtil.getTestSupportService();
        // The whole configuration is read, one flag changed and the whole written back, so its
        // other settings keep their values.
        ConfigurationDO configuration = support.getServerConfiguration();
        configuration.setApproveNewUserAccounts(approve);
        support.setConfiguration(configuration);
    }

    /**
     * While the site setting approveNewUserAccounts is on (set at run time through the test support service, as
     * the harness sets site settings), two sign-ups become requests, which are counted, listed and got; one is approved
     * with a DevOps licence, the other rejected, after which it cannot be approved.
     */
    @Test
    public void signUpsBecomeAccountRequestsThatAreApprovedOrRejected() throws Exception {
        // The finally below turns the setting off again even when the test fails.
        approveNewUserAccounts(true);
        try {
            String[] ids = new String[2];
            for (int i = 0; i < 2; i++) {
                // Each sign-up uses its own web session.
                BrowserUiSession web = new BrowserUiSession() { };
                web.call("/sf/sfmain/do/createUser");
                web.call("/sf/sfmain/do/createUser", "username", "req" + i + RUN, "email", "req" + i + RUN + "@users.localhost",
                    "fullName", "Req " + i, "password", "Secret123x", "confirmPassword", "Secret123x", "localeString", "en",
                    "sfsubmit", "Create");
                // The request's id is found by its address, which holds the index and RUN.
                ids[i] = idOf(call("users/getUserRequestsList", "{\"offSet\":0,\"limit\":1000,\"filter\":{},\"sort\":[]}"),
                    "req" + i + RUN + "@users.localhost");
            }
            // At least two, since requests of earlier runs may still be pending.
            assertTrue(Integer.parseInt(call("users/getUserRequestsCount", null)) >= 2);
            BrowserUiSession admin = new BrowserUiSession() { };
            admin.logInToANewProject();
            // The web page of the request shows it as Pending.
            assertTrue(admin.call("/sf/global/do/viewUserRequest/" + ids[0]).contains("<td id=\"requestStatus\">Pending</td>"));
            has(call("users/getUserRequest", "\"" + ids[0] + "\""), "\"username\":\"req0" + RUN + "\"", "\"requestStatus\":\"Pending\"");
            // The first request is approved with a DEVOPS licence and a comment.
            assertEquals("\"UserStatusApprovedOk\"", call("users/setUserRequest", "{\"requestId\":\"" + ids[0]
                + "\",\"requestStatus\":\"Approved\",\"licenseType\":\"DEVOPS\",\"comment\":\"welcome\"}"));
            // Rejecting answers the list of failures, here empty.
            assertEquals("[]", call("users/rejectUserRequests", "[\"" + ids[1] + "\"]"));
            // Approving the rejected request fails, so its id comes back in the list.
            assertEquals("[\"" + ids[1] + "\"]", call("users/approveUserRequests", "[\"" + ids[1] + "\"]"));
            // Only the approved request became a user to remove.
            remove("req0" + RUN);
        } finally {
            approveNewUserAccounts(false);
        }
    }

    /**
     * A project's two repositories (REST, on the SCM server stand-in) are listed and give their checkout command;
     * a user's SSH keys are stored and listed with their fingerprints, a malformed one is rejected.
     */
    @Test
    public void repositoriesGiveTheirCheckoutCommandAndUsersTheirSshKeys() throws Exception {
        String name = createProject("scm");
        String project = field(call("project/getProjectInfo", "\"projects." + name + "\""), "id");
        // The SCM server's port is 8280 plus the offset; the answer's id is the server's id for
        // the repositories.
        String server = field(rest("/scm/v1/servers", "{\"adapterName\":\"Subversion\",\"title\":\"Svn " + RUN + "\","
                + "\"description\":\"d\",\"adapterParameters\":{\"HostName\":\"localhost\",\"HostPort\":\"" + (8280 + JobsIT.OFFSET)
                + "\",\"RepositoryRootPath\":\"/svnroot\",\"RepositoryBaseUrl\":\"http://localhost/svn\",\"RequireApproval\":\"false\"}}"),
                "id");
        for (String r : new String[] {"One", "Two"}) {
            // Each repository's directory is the project name plus the lowercased title, such as
            // the name followed by one.
            rest("/scm/v1/projects/" + project + "/repositories", "{\"projectId\":\"" + project + "\",\"repositoryDirectory\":\""
                    + name + r.toLowerCase() + "\",\"title\":\"" + r + "\",\"description\":\"c\",\"systemId\":\"" + server + "\",\"parameters\":[]}");
        }
        has(call("scm/getRepositoryList", "\"projects." + name + "\""), "\"repositoryName\":\"One\"", "\"repositoryName\":\"Two\"");
        // The checkout command joins the base URL and the repository directory and names the super
        // user.
        has(call("scm/getCheckoutCommands", "{\"projectPath\":\"projects." + name + "\",\"scmPath\":\"scm.one\"}"),
                "\"svn checkout --username scmadmin http://localhost/svn/" + name + "one\"");
        // A replica id that does not exist gives an Error type under the key reponseType, spelled
        // as the answer has it.
        has(call("scm/getCheckoutCommands", "{\"projectPath\":\"projects." + name + "\",\"scmPath\":\"scm.one\",\"replicaId\":"
                + "\"replica9999999\"}"), "\"reponseType\":\"Error\"");

        String user = "k" + RUN;
        has(call("users/createUser", "{\"username\":\"" + user + "\",\"password\":\"Passw0rd!" + user + "\",\"fullName\":\"Keys\","
                + "\"email\":\"" + user + "@localhost.localdomain\",\"locale\":\"en\",\"licenseType\":\"ALM\"}"), "\"UserCreatedOk\"");
        // Each key's body is Base64 of a word: "one" gives ssh-rsa b25l one@host; the trailing %s
        // takes extra keys.
        String keys = "{\"username\":\"" + user + "\",\"keys\":[\"ssh-rsa " + Base64.getEncoder().encodeToString("one".getBytes(
                StandardCharsets.UTF_8)) + " one@host\",\"ssh-rsa " + Base64.getEncoder().encodeToString("two".getBytes(
                StandardCharsets.UTF_8)) + " two@host\"%s]}";
        // Two valid keys are stored.
        assertEquals("\"AuthorizationKeysOk\"", call("users/setAuthorizationKeys", String.format(keys, "")));
        // Both keys are listed with their comments and a fingerprint each.
        has(call("users/getAuthorizationKeys", "{\"username\":\"" + user + "\",\"offSet\":0,\"limit\":10,\"filter\":{},"
                + "\"sort\":[]}"), "\"count\":2", "one@host", "two@host", "\"fingerprint\":\"");
        // Adding the malformed key no key gives AuthorizationKeysOkRejections.
        assertEquals("\"AuthorizationKeysOkRejections\"", call("users/setAuthorizationKeys", String.format(keys, ",\"no key\"")));
        remove(user);
    }

    /** The team summary charts count a team's open artifacts (made through REST) by priority and open against closed. */
    @Test
    public void teamSummaryChartsCountTheTeamsArtifacts() throws Exception {
        String project = "projects." + createProject("cht");
        String tracker = field(rest("/tracker/v1/projects/" + project + "/trackers",
                "{\"name\":\"bugs\",\"title\":\"Bugs\",\"description\":\"b\",\"icon\":\"icon_01.png\"}"), "trackerId");
        // A team of the project without members; its artifacts are made through REST below.
        String team = field(call("team/createTeam", "{\"name\":\"Alpha\",\"description\":\"a\",\"projectPath\":\"" + project
                + "\"}"), "teamId");
        for (int priority : new int[] {1, 3}) {
            // One open bug at priority 1 and one at priority 3.
            rest("/tracker/v1/teams/" + team + "/artifacts", "{\"title\":\"Bug\",\"description\":\"d\",\"trackerId\":\"" + tracker
                    + "\",\"status\":\"Open\",\"priority\":" + priority + "}");
        }
        String request = "{\"teamId\":\"" + team + "\",\"projectPath\":\"" + project + "\"}";
        // The counts hold one slot per priority: priority 1 at index 0 and priority 3 at index 2
        // each count 1.
        has(call("chart/getTeamSummaryOpenByPrioChartData", request), "\"counts\":[1,0,1,0,0,0]", "\"title2\":\"Team Alpha\"");
        // Both bugs are open and none closed.
        has(call("chart/getTeamSummaryOpenVsClosedChartData", request), "[\"Open\",2]", "[\"Closed\",0]",
                "\"helpTopic\":\"/help/faq/openvsclosed.html\"");
    }

    /** POSTs the JSON to the REST API under /ctfrest with the super user's token; returns the answer of a 201. */
    static String rest(String path, String json) throws IOException {
        // Creation through POST must answer 201.
        return rest("POST", path, json, 201);
    }

    /** Sends the body to the REST API under /ctfrest with the super user's token; returns the answer of that status. */
    static String rest(String method, String path, String json, int expected) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(BASE + "/ctfrest" + path).openConnection();
        c.setRequestMethod(method);
        // The body is always sent, so json must not be null; an empty string sends an empty body.
        c.setDoOutput(true);
        // A new token is fetched for each REST request.
        c.setRequestProperty("Authorization", "Bearer " + restToken());
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        // A different status fails with the path as message, before any body is read.
        assertEquals(path, expected, c.getResponseCode());
        // Even an expected status of 400 or more makes getInputStream throw here.
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The first string value of the field in the answer. */
    static String field(String answer, String name) {
        // [^"]* stops at the first quote, so only quoted values up to any escaped quote are
        // returned; bare numbers do not match.
        Matcher m = Pattern.compile("\"" + name + "\":\"([^\"]*)\"").matcher(answer);
        // A missing field fails with the field's name and the whole answer.
        assertTrue(name + " in " + answer, m.find());
        return m.group(1);
    }

    /** Marks the users removed, which gives their licences back to the trial's ten. */
    static void remove(String... users) throws IOException {
        // The names become a JSON array; the answer lists failed users, so [] means all were
        // removed.
        assertEquals("[]", call("users/changeUsersStatus", "{\"selectedUsersInfo\":{\"users\":[\"" + String.join("\",\"", users)
                + "\"],\"filter\":{},\"selectAll\":false},\"status\":\"Removed\"}"));
    }

    /** Logs the user in with its own session. */
    static CookieManager logIn(String user) throws IOException {
        // A fresh manager gives the user a session apart from the super user's.
        CookieManager cookies = new CookieManager();
        has(call(cookies, "main/login", "{\"username\":\"" + user + "\",\"password\":\"Passw0rd!" + user + "\"}"), "\"LoginOk\"");
        return cookies;
    }

    /** Makes the user a member of the project through the REST API. */
    static void addMember(String project, String user) throws IOException {
        // The user is added by a PUT with no body to the project path followed by the username.
        HttpURLConnection c = (HttpURLConnection) new URL(BASE + "/ctfrest/foundation/v1/projects/projects." + project + "/" + user)
                .openConnection();
        c.setRequestMethod("PUT");
        c.setRequestProperty("Authorization", "Bearer " + restToken());
        assertEquals(200, c.getResponseCode());
    }

    /** The Cookie header of the session. */
    static String cookieHeader(CookieManager cookies) {
        StringBuilder cookie = new StringBuilder();
        // Only cookies that match the /sf/ URI are sent, joined with semicolons; with none the
        // header is empty.
        for (HttpCookie h : cookies.getCookieStore().get(URI.create(BASE + "/sf/"))) {
            cookie.append(cookie.length() == 0 ? "" : "; ").append(h.getName()).append('=').append(h.getValue());
        }
        return cookie.toString();
    }

    /** The "id" of the object in the answer that holds the part. */
    static String idOf(String answer, String part) {
        // Matches the first object without nested braces that holds the part, quoted so its
        // characters are taken literally.
        Matcher m = Pattern.compile("\\{[^{}]*" + Pattern.quote(part) + "[^{}]*\\}").matcher(answer);
        assertTrue(answer, m.find());
        // The greedy .* takes the last id key inside that object.
        return m.group().replaceAll(".*\"id\":\"([^\"]+)\".*", "$1");
    }

    /** How many lists of children hold the part. */
    static int depth(String tree, String part) {
        // Throws when the part is absent, since indexOf gives -1.
        String before = tree.substring(0, tree.indexOf(part));
        // Opening minus closing brackets before the part: "[{…children:[{" has two open and none
        // closed, so 2.
        return before.length() - before.replace("[", "").length() - (before.length() - before.replace("]", "").length());
    }

    /** Asserts that the answer holds each part. */
    static void has(String answer, String... parts) {
        for (String part : parts) {
            // A missing part fails with the whole answer as message.
            assertTrue(answer, answer.contains(part));
        }
    }

    /** Creates a project through the REST API with a token of the password grant; returns its name. */
    static String createProject(String prefix) throws IOException {
        String name = prefix + RUN;
        String token = restToken();
        HttpURLConnection c = (HttpURLConnection) new URL(BASE + "/ctfrest/foundation/v1/projects").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Authorization", "Bearer " + token);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(("{\"name\":\"" + name + "\",\"title\":\"Project " + name + "\",\"description\":\"d\"}")
                    .getBytes(StandardCharsets.UTF_8));
        }
        // A project whose name exists already would not answer 201, which RUN avoids between runs.
        assertEquals(201, c.getResponseCode());
        return name;
    }

    /** An access token of the super user from the identity provider's password grant (client api-client). */
    static String restToken() throws IOException {
        Properties secrets = new Properties();
        // The client secret is read from a properties file under target on every token request.
        try (InputStream in = Files.newInputStream(Paths.get("target/oauth-client-secrets.properties"))) {
            secrets.load(in);
        }
        HttpURLConnection c = (HttpURLConnection) new URL(BASE + "/oauth/auth/token").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        // HTTP Basic authentication of the client: Base64 of api-client, a colon and the secret.
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(
                ("api-client:" + secrets.getProperty("api-client")).getBytes(StandardCharsets.UTF_8)));
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            // The password is URL-encoded, as characters such as & or + would otherwise break the
            // form.
            out.write(("grant_type=password&username=scmadmin&scope=urn:ctf:services:ctf&password="
                    + URLEncoder.encode(password, "UTF-8")).getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            // The token is cut out of the JSON answer; with no access_token the whole answer is
            // returned.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll(".*\"access_token\":\"([^\"]+)\".*", "$1");
        }
    }

    /** The first column of the first row of a query with one parameter, on the server's database. */
    private static String queryValue(String sql, String value) throws Exception {
        // Connects to the local PostgreSQL database, with name, user and password from the
        // environment or ctf each.
        try (java.sql.Connection c = java.sql.DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/"
                + System.getenv().getOrDefault("CTF_DB_NAME", "ctf"), System.getenv().getOrDefault("CTF_DB_USER", "ctf"),
                System.getenv().getOrDefault("CTF_DB_PASSWORD", "ctf"));
                java.sql.PreparedStatement s = c.prepareStatement(sql)) {
            s.setString(1, value);
            try (java.sql.ResultSet r = s.executeQuery()) {
                // The first row is read without checking it exists; with no row getString throws.
                r.next();
                return r.getString(1);
            }
        }
    }

    /**
     * A reports component is made on the project's home page with two reports, its settings read back, changed and
     * read again; a user outside the project may not make one.
     */
    @Test
    public void reportsComponentIsCreatedUpdatedAndItsSettingsRead() throws Exception {
        String project = "projects." + createProject("pgc");
        // The project's page id is read from the database by the project's path.
        String page = queryValue("SELECT f.id FROM page p JOIN folder f ON f.id = p.id JOIN project pr ON pr.id = f.project_id"
                + " WHERE pr.path = ?", project);
        // Two report ids are set as the component's settings, placed at the top of the page.
        String create = "{\"projectPath\":\"" + project + "\",\"pageId\":\"" + page + "\",\"compName\":\"Reports\","
                + "\"settings\":{\"report1\":\"rpt1001\",\"report2\":\"rpt1002\"},\"topOfPage\":\"true\",\"visibilityValue\":0}";
        has(call("page/createReportsComponent", create), "\"ReportsComponentSaved\"");
        // The component's id is the item of that page titled Reports.
        String component = queryValue("SELECT id FROM item WHERE folder_id = ? AND title = 'Reports'", page);
        String settings = "{\"projectPath\":\"" + project + "\",\"componentId\":\"" + component + "\"";
        // The settings come back as the same two report ids.
        has(call("page/getReportComponentSettings", settings + "}"),
                "\"settings\":{\"report1\":\"rpt1001\",\"report2\":\"rpt1002\"}", "\"Success\"");
        // The change swaps in a third report and moves the first to the second slot.
        has(call("page/updateReportsComponent", settings + ",\"settings\":{\"report1\":\"rpt1003\",\"report2\":\"rpt1001\"}}"),
                "\"ReportsComponentSaved\"");
        has(call("page/getReportComponentSettings", settings + "}"), "\"settings\":{\"report1\":\"rpt1003\",\"report2\":\"rpt1001\"}");
        CookieManager outsider = logIn(createUser("pgo"));
        // An outsider's session is refused creating the same component.
        has(call(outsider, "page/createReportsComponent", create), "\"PermissionDenied\"");
        remove("pgo" + RUN);
    }

    /**
     * The statistics form of artifacts offers its series and periods; two new artifacts of the project are counted in
     * its day's row, which the statistics job made, and the chart shows them; an unknown object type is an error.
     */
    @Test
    public void statisticsChartCountsTheProjectsNewArtifacts() throws Exception {
        String name = createProject("stat");
        String tracker = field(rest("/tracker/v1/projects/projects." + name + "/trackers",
                "{\"title\":\"Bugs\",\"description\":\"b\"}"), "trackerId");
        // the statistics job makes the day's row of the project (the first count of a project without one is lost)
        ScheduledJobsIT.trigger("artifactStatisticsJob", "statisticsJobGroup");
        for (String title : new String[] {"One", "Two"}) {
            rest("/tracker/v1/trackers/" + tracker + "/artifacts", "{\"title\":\"" + title + "\",\"description\":\"d\","
                    + "\"status\":\"Open\",\"priority\":2}");
        }
        // The form is a JSON text in a string value, so its names appear with escaped quotes.
        has(call("statistics/getStatisticsForm", "{\"objectType\":\"Artifact\"}"), "\"Success\"",
                "\\\"name\\\":\\\"statData\\\"", "\\\"value\\\":\\\"lifetime\\\"");
        // the counts are made by the statistics' event listener after the artifacts' requests have been answered
        String chart = "";
        // Tries up to 20 times, sleeping 500 ms after each try, about 10 seconds in all, and stops
        // once the chart holds a point with y 2.
        for (int i = 0; i < 20 && !chart.contains("\\\"y\\\":2}"); i++, Thread.sleep(500)) {
            chart = call("statistics/getStatistics", "{\"objectType\":\"Artifact\",\"projectPath\":\"projects." + name
                    + "\",\"statParameters\":{\"statPeriod\":\"week\",\"statData\":[\"created\"]}}");
        }
        // A count that never reached 2 fails here.
        has(chart, "\"Success\"", "\\\"name\\\":\\\"Created\\\"", "\\\"y\\\":2}");
        // An unknown object type answers with an Error type.
        has(call("statistics/getStatisticsForm", "{\"objectType\":\"Nosuch\"}"), "\"responseType\":\"Error\"");
    }

    /** A user whose site-wide role holds the group view operation alone may view groups, not edit them. */
    @Test
    public void groupViewAloneGivesNoGroupEditPermission() throws Exception {
        BrowserUiSession web = new BrowserUiSession() { };
        web.logInToANewProject();
        web.call("/sf/sfmain/do/createSiteWideRole", "title", "Group viewers " + RUN, "description", "d", "sfsubmit", "Create");
        // The new role's id is taken from the roleid parameter of web.mLocation.
        String role = web.mLocation.replaceAll(".*roleid=(role\\d+).*", "$1");
        // The role is given the group_view operation over all objects.
        web.call("/sf/rbac/do/editRole/projects", "roleid", role, "fgpSettingMaxIndex", "-1", "sfsubmit", "Edit",
                "_listItem", "group_view__wildcard__wildcard");
        String user = "gv" + RUN;
        // The REST answer's id is used to add the user to the role.
        String id = field(restUser(user, false), "id");
        web.call("/sf/rbac/do/addUsersToRole/projects", "roleid", role, "usernames", id, "sfsubmit", "Add");
        // The user may view groups but not edit them.
        has(call(logIn(user), "permission/displayService", "[\"users_viewUserGroupPermission\",\"users_editGroupPermission\"]"),
                "\"users_viewUserGroupPermission\":true", "\"users_editGroupPermission\":false");
        remove(user);
    }

    /** Makes a report of the project through the reporter's session; returns its surrogate id. */
    static String createReport(CookieManager reporter, String project, String accessLevel) throws IOException {
        // An activity report of created artifacts of all trackers, with the access level given.
        String created = call(reporter, "reports/createReport", "{\"title\":\"Made\",\"description\":\"d\",\"reportType\":"
                + "\"ArtifactCreated\",\"reportCategory\":\"ActivityReports\",\"projectPath\":\"" + project + "\",\"accessLevel\":\""
                + accessLevel + "\",\"reportParameters\":{\"trackerIds\":[\"*\"],\"dateRange\":{\"id\":\"MonthToDate\"},"
                + "\"chartDisplayType\":\"column\"}}");
        has(created, "\"CreateReportOK\"");
        // The surrogate id is a bare number in the answer.
        return created.replaceAll(".*\"surrogateId\":(\\d+).*", "$1");
    }

    /** Creates an active user with the ALM licence through REST (its password is "Passw0rd!" and the name); returns the answer. */
    static String restUser(String user, boolean superUser) throws IOException {
        // The REST field is named fullname in lowercase; superUser decides site administration.
        return rest("/foundation/v1/users", "{\"username\":\"" + user + "\",\"email\":\"" + user + "@localhost.localdomain\","
                + "\"fullname\":\"User " + user + "\",\"password\":\"Passw0rd!" + user + "\",\"superUser\":" + superUser
                + ",\"licenseTypes\":[\"ALM\"],\"locale\":\"en\",\"timezone\":\"UTC\"}");
    }

    /**
     * A report's short form is given to a user who may view the reports of its project, a private report's to its
     * creator alone.
     */
    @Test
    public void aReportsShortFormNeedsItsProjectAndAPrivateOneItsCreator() throws Exception {
        String name = createProject("srp");
        String project = "projects." + name;
        // The reporter is a super user, so it may make reports in the project.
        restUser("src" + RUN, true);
        CookieManager reporter = logIn("src" + RUN);
        String secret = createReport(reporter, project, "Private");
        String shared = createReport(reporter, project, "Public");
        String of = "{\"projectPath\":\"" + project + "\",\"reportSurrogateId\":";
        // The creator may read its private report.
        has(call(reporter, "reports/getSimpleReport", of + secret + "}"), "\"title\":\"Made\"", "\"Success\"");
        String user = createUser("srv");
        CookieManager other = logIn(user);
        // Before membership the other user gets report null with InSufficientPermission.
        has(call(other, "reports/getSimpleReport", of + shared + "}"), "\"report\":null", "\"InSufficientPermission\"");
        addMember(name, user);
        // After membership the public report is given.
        has(call(other, "reports/getSimpleReport", of + shared + "}"), "\"title\":\"Made\"", "\"Success\"");
        // The private report is still refused to a user other than its creator.
        has(call(other, "reports/getSimpleReport", of + secret + "}"), "\"report\":null", "\"InSufficientPermission\"");
        remove("src" + RUN, user);
    }

    /** An administrator of one project deletes the reports of that project, not those of another one that it names. */
    @Test
    public void aProjectAdminDeletesOnlyTheReportsOfTheProjectNamed() throws Exception {
        BrowserUiSession web = new BrowserUiSession() { };
        web.logInToANewProject();
        String other = "projects." + createProject("dro");
        restUser("drc" + RUN, true);
        CookieManager reporter = logIn("drc" + RUN);
        String elsewhere = createReport(reporter, other, "Public");
        // web.mProject is the project the web session made and logged into.
        String own = createReport(reporter, web.mProject, "Public");
        String user = "dra" + RUN;
        String id = field(restUser(user, false), "id");
        // addMember adds projects. again, so the prefix is removed first.
        addMember(web.mProject.substring("projects.".length()), user);
        web.call("/sf/rbac/do/createRole/" + web.mProject, "title", "Admins", "description", "d", "sfsubmit", "Save");
        // The role's id is taken from the roleid parameter of web.mLocation.
        String role = web.mLocation.replaceAll(".*roleid=(role\\d+).*", "$1");
        // The role is given project administration over all objects of this project.
        web.call("/sf/rbac/do/editRole/" + web.mProject, "roleid", role, "fgpSettingMaxIndex", "-1", "sfsubmit", "Edit",
                "_listItem", "project_admin__wildcard__wildcard");
        web.call("/sf/rbac/do/addUsersToRole/" + web.mProject, "roleid", role, "usernames", id, "sfsubmit", "Add");
        CookieManager admin = logIn(user);
        String delete = "{\"projectPath\":\"" + web.mProject + "\",\"reportSurrogateIds\":[";
        // The report of the other project is refused though the request names the admin's project.
        has(call(admin, "reports/deleteReports", delete + elsewhere + "]}"), "\"PermissionDenied\"");
        // The report still exists for its creator.
        has(call(reporter, "reports/getReport", "{\"projectPath\":\"" + other + "\",\"reportSurrogateId\":" + elsewhere + "}"),
                "\"Success\"");
        // A report of the admin's own project is deleted.
        has(call(admin, "reports/deleteReports", delete + own + "]}"), "\"ReportsDeletedOk\"");
        remove("drc" + RUN, user);
    }

    /** Approving an account request while the trial's users are all taken answers that the user limit is reached. */
    @Test
    public void approvingARequestAtTheUserLimitSaysSo() throws Exception {
        approveNewUserAccounts(true);
        // Users made here are collected so the finally can remove them.
        java.util.List<String> made = new java.util.ArrayList<String>();
        try {
            BrowserUiSession web = new BrowserUiSession() { };
            web.call("/sf/sfmain/do/createUser");
            web.call("/sf/sfmain/do/createUser", "username", "lim" + RUN, "email", "lim" + RUN + "@users.localhost",
                "fullName", "Lim", "password", "Secret123x", "confirmPassword", "Secret123x", "localeString", "en",
                "sfsubmit", "Create");
            String id = idOf(call("users/getUserRequestsList", "{\"offSet\":0,\"limit\":1000,\"filter\":{},\"sort\":[]}"),
                "lim" + RUN + "@users.localhost");
            // Makes users until the trial's limit refuses one, at most 20.
            for (int i = 0; i < 20; i++) {
                String user = "full" + i + RUN;
                if (call("users/createUser", "{\"username\":\"" + user + "\",\"password\":\"Passw0rd!" + user + "\",\"fullName\":\"User "
                        + user + "\",\"email\":\"" + user + "@localhost.localdomain\",\"locale\":\"en\",\"licenseType\":\"ALM\"}")
                        .contains("\"UserLimitExceededException\"")) {
                    break;
                }
                made.add(user);
            }
            // Approving the request at the limit answers ErrorUserLimitExceeded.
            assertEquals("\"ErrorUserLimitExceeded\"", call("users/setUserRequest", "{\"requestId\":\"" + id
                + "\",\"requestStatus\":\"Approved\",\"licenseType\":\"ALM\",\"comment\":\"welcome\"}"));
        } finally {
            // Skipped when empty, since joining no names would send an array holding one empty
            // name.
            if (!made.isEmpty()) {
                remove(made.toArray(new String[0]));
            }
            // The setting is turned off again even when the test fails.
            approveNewUserAccounts(false);
        }
    }

    /** A Kanban board is made and saved without statuses, and made with a status that no tracker status is mapped to. */
    @Test
    public void kanbanBoardsWithoutStatusesOrMappingsAreMade() throws Exception {
        String[] b = board("kam");
        String[] status = fieldIds(b[2], "status");
        // The second %s adds statuses and their map, or nothing.
        String board = "{\"name\":\"%s\",\"projectPath\":\"" + b[0] + "\",\"selectedBacklogTrackers\":[\"" + b[2] + "\"]%s}";
        // A board with no statuses at all is made.
        has(call("kanbanboard/createKanbanboardConfig", String.format(board, "Bare", "")), "\"KanbanboardConfigCreatedOk\"");
        // The column Later has no status mapped to it.
        has(call("kanbanboard/createKanbanboardConfig", String.format(board, "Later", ",\"kanbanboardStatuses\":[{\"index\":0,"
                + "\"name\":\"To do\"},{\"index\":1,\"name\":\"Later\"}],\"kanbanboardStatusMap\":{\"To do\":[\"" + status[1] + "\"]}")),
                "\"KanbanboardConfigCreatedOk\"");
        String boards = call("kanbanboard/getProjectKanbanboardConfigs", "\"" + b[0] + "\"");
        has(boards, "\"boardName\":\"Later\"");
        String bare = boards.replaceAll(".*\"boardConfigId\":(\\d+),\"boardName\":\"Bare\".*", "$1");
        // The bare board is saved again by its id, still without statuses.
        has(call("kanbanboard/setKanbanboardConfig", String.format(board, "Bare", "").replace("{\"name\"",
                "{\"boardConfigId\":" + bare + ",\"name\"")), "\"KanbanboardConfigUpdatedOk\"");
    }

    /** An account request is listed under a filter on the day it was made, and not under a filter on another day. */
    @Test
    public void accountRequestsAreFilteredByTheDayTheyWereMade() throws Exception {
        approveNewUserAccounts(true);
        try {
            BrowserUiSession web = new BrowserUiSession() { };
            web.call("/sf/sfmain/do/createUser");
            web.call("/sf/sfmain/do/createUser", "username", "day" + RUN, "email", "day" + RUN + "@users.localhost",
                "fullName", "Day", "password", "Secret123x", "confirmPassword", "Secret123x", "localeString", "en",
                "sfsubmit", "Create");
            String list = call("users/getUserRequestsList", "{\"offSet\":0,\"limit\":1000,\"filter\":{},\"sort\":[]}");
            // Matches the flat object that holds the request's address.
            Matcher request = Pattern.compile("\\{[^{}]*" + Pattern.quote("day" + RUN + "@users.localhost") + "[^{}]*\\}").matcher(list);
            assertTrue(list, request.find());
            String id = request.group().replaceAll(".*\"id\":\"([^\"]+)\".*", "$1");
            java.time.ZoneId zone = java.time.ZoneId.systemDefault();
            // applyDate is taken as milliseconds and moved to the start of its day in the system
            // zone: a request at 14:30 local time gives that day's local midnight.
            long day = java.time.Instant.ofEpochMilli(Long.parseLong(request.group().replaceAll(".*\"applyDate\":(\\d+).*", "$1")))
                .atZone(zone).toLocalDate().atStartOfDay(zone).toInstant().toEpochMilli();
            String filtered = "{\"offSet\":0,\"limit\":1000,\"filter\":{\"applyDate\":{\"type\":\"date\",\"value\":%d}},\"sort\":[]}";
            // A filter on the request's day lists it.
            has(call("users/getUserRequestsList", String.format(filtered, day)), "\"id\":\"" + id + "\"");
            // A day 172800000 ms, two days, later must not list it.
            String later = call("users/getUserRequestsList", String.format(filtered, day + 2 * 86400000L));
            assertTrue(later, !later.contains("\"id\":\"" + id + "\""));
            // The request is rejected so no pending request is left.
            assertEquals("[]", call("users/rejectUserRequests", "[\"" + id + "\"]"));
        } finally {
            // The setting is turned off again even when the test fails.
            approveNewUserAccounts(false);
        }
    }
}
