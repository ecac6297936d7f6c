/*
 * Drives the server's web pages over plain HTTP the way a browser would. Each test instance keeps
 * one cookie session in mCookies, and every call() records the answer's status and Location in
 * mStatus and mLocation for the next assertion to read. Tests sign the super user in through the
 * JSON login and make the shared users and projects with the JSON and REST APIs. They then post
 * forms carrying the _xsrftoken cookie's value and follow redirects by hand. Expected texts come
 * from the English resource bundles through text(). Switching user means clearing the cookie map
 * and signing in again, which search() does for every search.
 */
package com.galroto.ctf.deploy;

import static org.junit.Assert.assertEquals;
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
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The pages of the global module as a browser drives them, in one session of the super user, over users the JSON
 * API creates (a user's page and its tabs, editing, keys, the external system password; user groups), and the
 * pages of the rbac, search, teams and news modules over projects that the REST API creates.
 */
public class GlobalUiIT {

    private static final String BASE = "http://localhost:" + (8080 + JobsIT.OFFSET);

    /**
     * Cookie jar of this instance's browser session, name to value. Insertion order is kept, so
     * the Cookie header lists cookies in the order first seen, and a later Set-Cookie with the
     * same name replaces the value in place. JUnit makes a new instance for each test, so every
     * test starts with an empty jar; clearing it mid-test drops the signed-in user.
     */
    private final Map<String, String> mCookies = new LinkedHashMap<String, String>();

    /**
     * Status code of the most recent call(). Each call overwrites it, so an assertion on it has to
     * come straight after the call it checks, before any helper that calls again.
     */
    private int mStatus;

    /**
     * Location header of the most recent call(), or null when the answer had none. Loops of the
     * form location != null; location = mLocation use this null to stop once a page answers
     * without redirecting.
     */
    private String mLocation;

    /** GET, or POST of the form fields (name, value, ...) or of a JSON body (one argument); no redirect is followed. */
    private String call(String path, String... form) throws IOException {
        // Each call opens its own connection; the session lives only in mCookies, not in the
        // connection.
        HttpURLConnection c = (HttpURLConnection) new URL(BASE + path).openConnection();
        // Redirects stay unfollowed so that a 302 and its Location reach mStatus and mLocation.
        // Cookies set on the redirecting answer are also stored in the jar before the caller
        // fetches the next page.
        c.setInstanceFollowRedirects(false);
        StringBuilder cookies = new StringBuilder();
        for (Map.Entry<String, String> cookie : mCookies.entrySet()) {
            // Joins the jar as name=value pairs separated by "; ", e.g. a=1; b=2. An empty jar
            // still sends the Cookie header, with an empty value.
            cookies.append(cookies.length() == 0 ? "" : "; ").append(cookie.getKey()).append('=').append(cookie.getValue());
        }
        c.setRequestProperty("Cookie", cookies.toString());
        c.setRequestProperty("Referer", BASE + "/sf/");
        // With no form arguments nothing is written and the request stays a GET.
        if (form.length > 0) {
            StringBuilder body = new StringBuilder();
            // Exactly one argument is taken as a ready JSON body, as the /sf/ctf-api calls pass
            // it. A form therefore needs at least two arguments, and any larger count must be
            // even, or form[i + 1] runs past the end of the array.
            if (form.length == 1) {
                body.append(form[0]);
                c.setRequestProperty("Content-Type", "application/json");
            } else {
                for (int i = 0; i < form.length; i += 2) {
                    // Names go in as given and only values are URL-encoded in UTF-8: ("a", "x y",
                    // "b", "1&2") becomes a=x+y&b=1%262. A name repeated in the arguments, such as
                    // _listItem or applications, is sent once per pair in argument order, as a
                    // browser sends several ticked boxes.
                    body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
                }
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            }
            // Method, output flag and body are all set before getResponseCode(), which is the step
            // that sends the request.
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        // Status and Location are recorded before the body is read, so they reflect this call even
        // if reading the body fails.
        mStatus = c.getResponseCode();
        mLocation = c.getHeaderField("Location");
        // The status line comes back under a null key, which equalsIgnoreCase rejects, so only
        // Set-Cookie headers are handled. Each one is cut at its first ';' to drop attributes such
        // as Path, then split at its first '='; JSESSIONID=abc; Path=/ gives JSESSIONID -> abc.
        // Expiry attributes are ignored, so an expired cookie keeps the value it was last sent. A
        // cookie text without '=' makes substring throw.
        for (Map.Entry<String, java.util.List<String>> header : c.getHeaderFields().entrySet()) {
            if ("Set-Cookie".equalsIgnoreCase(header.getKey())) {
                for (String cookie : header.getValue()) {
                    String pair = cookie.split(";", 2)[0];
                    mCookies.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
                }
            }
        }
        // Answers of 400 and above carry their body on the error stream, which may be null when
        // there is none. Reading it lets tests assert on the text of 404 and other error pages; a
        // missing body comes back as an empty string.
        try (InputStream in = mStatus < 400 ? c.getInputStream() : c.getErrorStream()) {
            return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String text(String bundle, String key, Object... args) {
        // Asks for the English strings/<bundle>, so the text matches the English pages. A missing
        // bundle or key throws MissingResourceException.
        String pattern = ResourceBundle.getBundle("strings/" + bundle, Locale.ENGLISH).getString(key);
        // MessageFormat fills {0}, {1} and so on from args and formats numbers with the English
        // pattern. text("rbac", "rbac_matrix.message.success", 1, 1, 0) yields the message with
        // those three counts in place. A string argument is inserted as is, which lets a test pass
        // a regex fragment and then match the page against the result.
        return new java.text.MessageFormat(pattern, Locale.ENGLISH).format(args);
    }

    private static String scmadminPassword() throws IOException {
        // The path is relative to the working directory. trim() removes a trailing newline or
        // spaces the file may end with, which would otherwise be sent as part of the password.
        return new String(Files.readAllBytes(Paths.get("target/scmadmin.password")), StandardCharsets.UTF_8).trim();
    }

    /**
     * Logs the super user in through the JSON API and makes the named user where it is missing (the trial licence
     * allows only a few users, so the tests share theirs); answers the name.
     */
    private String loginAndCreateUser(String name) throws IOException {
        // Both LoginOk and AlreadyLogged pass because helpers call this several times in one
        // session; projectWithMembers, for instance, calls it twice. The password is embedded
        // unescaped in the JSON, so it must hold no quote or backslash.
        String login = call("/sf/ctf-api/main/login", "{\"username\":\"scmadmin\",\"password\":\"" + scmadminPassword() + "\"}");
        assertTrue(login, login.contains("LoginOk") || login.contains("AlreadyLogged"));
        // Every user made here gets the same password, which the tests that sign in as gui1 or
        // gui2 rely on. With UsernameAlreadyExist the existing user is accepted as it is, not
        // updated. The name also goes into the JSON unescaped.
        String created = call("/sf/ctf-api/users/createUser", "{\"username\":\"" + name + "\",\"password\":\"Passw0rd!23\","
            + "\"fullName\":\"Test " + name + "\",\"email\":\"" + name + "@example.com\",\"licenseType\":\"ALM\"}");
        assertTrue(created, created.contains("UserCreatedOk") || created.contains("UsernameAlreadyExist"));
        return name;
    }

    private String token() {
        // Null until some answer has set the _xsrftoken cookie, and URLEncoder throws on a null
        // value, so a post needs a token in the jar first. The value is read when the form array
        // is built, so it is the token as of the latest answer before that call.
        return mCookies.get("_xsrftoken");
    }

    /**
     * Walks a user's page and the edit form with one refused save and one accepted save, then the
     * authorized-keys tab and the preference checkboxes, checking each save by reading the page
     * back.
     */
    @Test
    public void aUserIsViewedEditedAndGetsPreferencesAndKeys() throws Exception {
        String name = loginAndCreateUser("gui1");
        String page = call("/sf/global/do/viewUser/" + name);
        assertEquals(page, 200, mStatus);
        // The header shows the username and then the user's id in a span; the id is expected to
        // start with user.
        assertTrue(page, page.contains("(" + name + ", <span id=\"userId\">user"));
        assertTrue(page, page.contains("name=\"monitoringNotification\""));
        String edit = call("/sf/global/do/editUser/" + name);
        // A regex with a leading greedy (?s).* matches the last version field on the page, not the
        // first. When there is none, replaceAll leaves the whole page in place, and that text is
        // what gets posted.
        String version = edit.replaceAll("(?s).*name=\"version\" value=\"(\\d+)\".*", "$1");
        // The token is captured now, after the edit GET, and the array carries the version the
        // form showed. The last pair is email with a value the server refuses.
        String[] fields = {"_xsrftoken", token(), "username", name, "version", version, "status", "Active", "ngLicenseTypes", "ALM",
            "fullName", "Renamed " + name, "localeString", "en", "timeZone", "Etc/UTC", "userDatePattern", "MM/dd/yyyy",
            "userTimePattern", "hh:mm a", "sfsubmit", "Save", "email", "not-an-address"};
        // A refused save answers 200 with the form again rather than a redirect, and the message
        // names the rejected address through {0}.
        String refused = call("/sf/global/do/editUser/" + name, fields);
        assertEquals(refused, 200, mStatus);
        assertTrue(refused, refused.contains(text("global", "error.invalid-useremail", "not-an-address")));
        // nanoTime keeps the new full name unique per run, so the contains check below cannot be
        // met by a name left over from an earlier run.
        String renamed = "Renamed " + System.nanoTime();
        // Index 11 is the fullName value, counting pairs from 0: _xsrftoken, username, version,
        // status, ngLicenseTypes, fullName. The last element is the email value, so the same array
        // serves the second post.
        fields[11] = renamed;
        fields[fields.length - 1] = "renamed-" + name + "@example.com";
        call("/sf/global/do/editUser/" + name, fields);
        // An accepted save answers 302 to the user's page rather than rendering it.
        assertEquals(302, mStatus);
        assertTrue(mLocation, mLocation.contains("/sf/global/do/viewUser/" + name));
        assertTrue(call("/sf/global/do/viewUser/" + name).contains(renamed));
        // The key text is sent as one form value; URLEncoder turns its spaces into +. The check
        // below looks for its tail together with the username.
        call("/sf/global/do/createAuthorizedKeys", "_xsrftoken", token(), "username", name, "sfsubmit", "Save",
            "authorizedKeys", "ssh-ed25519 AAAAC3NzaC1lZDI1NTE5AAAAIKey " + name);
        assertEquals(302, mStatus);
        assertTrue(call("/sf/global/do/viewUser/" + name + "?selectedTab=authorizedKeys").contains("AAAAIKey " + name));
        // Three preferences go in one save; the next check reads back only monitoringCcSelf, which
        // must come back rendered as a checked box.
        call("/sf/global/do/editUserPreferences", "_xsrftoken", token(), "username", name, "sfsubmit", "Save",
            "monitoringNotification", "email", "monitoringCcSelf", "true", "encodingInExport", "utf-8");
        assertEquals(302, mStatus);
        assertTrue(call("/sf/global/do/viewUser/" + name).contains("name=\"monitoringCcSelf\" value=\"true\" checked"));
    }

    /**
     * Posts the external systems password form twice in one session: first a wrong value, then the
     * super user's real password.
     */
    @Test
    public void aWrongPasswordForTheExternalSystemsShowsTheCodesMessage() throws Exception {
        loginAndCreateUser("gui1");
        // The form is opened with a GET before the posts, as a browser opens it.
        call("/sf/global/do/changeExternalSystemPassword");
        String page = call("/sf/global/do/changeExternalSystemPassword", "_xsrftoken", token(), "password", "wrong",
            "sfsubmit", "Save");
        assertEquals(page, 200, mStatus);
        // A refused password answers 200 with the global bundle's INVALID_PASSWORD text, which
        // takes no arguments.
        assertTrue(page, page.contains(text("global", "error.INVALID_PASSWORD")));
        // The correct password is read from the same file the login uses; an accepted change
        // redirects.
        call("/sf/global/do/changeExternalSystemPassword", "_xsrftoken", token(), "password", scmadminPassword(),
            "sfsubmit", "Save");
        assertEquals(302, mStatus);
    }

    /** The user id that the user's page shows. */
    private String userId(String name) throws IOException {
        // Keeps the text of the last userId span on the user's page. If the page has none,
        // replaceAll answers the whole page, and that text then ends up in the posted member ids.
        return call("/sf/global/do/viewUser/" + name).replaceAll("(?s).*<span id=\"userId\">([^<]+)</span>.*", "$1");
    }

    /**
     * Builds a group with two members and removes one, then checks the remaining member's groups
     * tab. It also has a removal with nothing ticked refused, deletes the group and expects its
     * page to be gone.
     */
    @Test
    public void aUserGroupGetsMembersLosesOneAndIsDeleted() throws Exception {
        String alice = loginAndCreateUser("gui1");
        String bob = loginAndCreateUser("gui2");
        // Member lists post user ids, not usernames, so both ids are read off the users' own pages
        // first.
        String[] ids = {userId(alice), userId(bob)};
        // Group names use nanoTime in base 36 to stay unique across runs; a nanoTime of 1000 would
        // give grs.
        String group = "g" + Long.toString(System.nanoTime(), 36);
        // Two groups are made, the name and the name plus x; each creation must answer
        // GroupCreatedOk, and only the first is used below.
        for (String name : new String[] {group, group + "x"}) {
            String created = call("/sf/ctf-api/users/createGroup", "{\"fullName\":\"" + name + "\",\"description\":\"d\"}");
            assertTrue(created, created.contains("GroupCreatedOk"));
        }
        String page = call("/sf/global/do/viewGroup/" + group);
        // The id comes from the hidden groupId field; because of the greedy leading .*, the last
        // such field on the page wins.
        String groupId = page.replaceAll("(?s).*name=\"groupId\" value=\"([^\"]+)\".*", "$1");
        // Both ids go in one comma-separated groupMembers value.
        call("/sf/global/do/addUsersToGroup/" + group, "_xsrftoken", token(), "groupId", groupId,
            "groupMembers", ids[0] + "," + ids[1], "sfsubmit", "Add");
        assertEquals(302, mStatus);
        page = call("/sf/global/do/viewGroup/" + group);
        assertTrue(page, page.contains("viewUser/" + alice) && page.contains("viewUser/" + bob));
        // Removal names the member by id in _listItem, so only bob leaves.
        call("/sf/global/do/removeUsersFromGroup/" + group, "_xsrftoken", token(), "groupId", groupId,
            "_listItem", ids[1], "sfsubmit", "Remove");
        page = call("/sf/global/do/viewGroup/" + group);
        assertTrue(page, page.contains("viewUser/" + alice) && !page.contains("viewUser/" + bob));
        assertTrue(call("/sf/global/do/viewUser/" + alice + "?selectedTab=userGroupsTab").contains(group));
        // With no _listItem, the removal redirects to a page carrying no_users_selected. The check
        // fetches that target after cutting its absolute URL back to a path.
        call("/sf/global/do/removeUsersFromGroup/" + group, "_xsrftoken", token(), "groupId", groupId, "sfsubmit", "Remove");
        assertTrue(call(mLocation.substring(BASE.length())).contains(text("global", "error.no_users_selected")));
        // Deletion takes the group id, and the success text names the group through {0}.
        // Afterwards, viewing the group by name must answer 404.
        call("/sf/global/do/deleteGroups", "_xsrftoken", token(), "_listItem", groupId, "sfsubmit", "Delete");
        assertTrue(call(mLocation.substring(BASE.length())).contains(text("global", "delete_groups_admin.message.removed.success", group)));
        call("/sf/global/do/viewGroup/" + group);
        assertEquals(404, mStatus);
    }

    /** The group form posts to the JSON commands, whose messages the group's page then shows. */
    @Test
    public void theGroupFormCreatesAndRenamesAGroupThroughTheJsonCommands() throws Exception {
        // Checks that the form's script builds its target from '/sf/ctf-api/users/' + command and
        // carries the invalid-name text. It then drives those same JSON commands directly and
        // hands each answer's messageId to the group page as _message.
        loginAndCreateUser("gui1");
        String page = call("/sf/global/do/createGroup");
        assertTrue(page, page.contains("<form id=\"groupForm\"") && page.contains("'/sf/ctf-api/users/' + command")
            && page.contains("id=\"InvalidFullnameExist\">" + text("global", "group_form.error.invalidName")));
        String group = "f" + Long.toString(System.nanoTime(), 36);
        // after() takes the text between "messageId":" and the next quote, so an answer
        // {"messageId":"m42"} yields m42.
        String message = after(call("/sf/ctf-api/users/createGroup", "{\"fullName\":\"" + group + "\",\"description\":\"d\"}"),
            "\"messageId\":\"");
        page = call("/sf/global/do/viewGroup/" + group + "?_message=" + message);
        assertTrue(page, page.contains(text("global", "create_group.message.success", group)));
        // The group's id is read from the first editGroup?objid= link on its page, up to the
        // closing quote of the href.
        String id = after(page, "editGroup?objid=");
        assertTrue(call("/sf/global/do/editGroup?objid=" + id).contains("var groupId = '" + id + "'"));
        // getGroup takes a bare JSON string, the id in quotes, as its single body argument. The
        // greedy leading .* makes the version the digits after the last "version": key in the
        // answer.
        String version = call("/sf/ctf-api/users/getGroup", "\"" + id + "\"").replaceAll("(?s).*\"version\":(\\d+).*", "$1");
        // setGroup renames the group to its name plus x and must carry the version just read. Its
        // messageId makes the page show edit_group.message.success with the new name.
        message = after(call("/sf/ctf-api/users/setGroup", "{\"id\":\"" + id + "\",\"fullName\":\"" + group + "x\",\"description\":\"d\","
            + "\"version\":" + version + "}"), "\"messageId\":\"");
        page = call("/sf/global/do/viewGroup?objid=" + id + "&_message=" + message);
        assertTrue(page, page.contains(text("global", "edit_group.message.success", group + "x")));
    }

    /**
     * Creates two top categories and refuses an empty title. It then renames one, moves it under
     * the other by cut and paste, and deletes it.
     */
    @Test
    public void categoriesAreCreatedRenamedMovedAndDeletedAndAnEmptyTitleIsRefused() throws Exception {
        loginAndCreateUser("gui1");
        // Category addresses append dotted paths to this root, so category b under a is addressed
        // as categorization.root.a.b.
        String root = "/projects/categorization.root";
        // a and b come from two separate nanoTime calls, so their names differ even within one
        // run.
        String a = "a" + Long.toString(System.nanoTime(), 36);
        String b = "b" + Long.toString(System.nanoTime(), 36);
        // The form is opened with a GET before the first post, as a browser opens it.
        call("/sf/categorization/do/createCategory" + root);
        for (String title : new String[] {a, b}) {
            call("/sf/categorization/do/createCategory" + root, "_xsrftoken", token(), "title", title, "sfsubmit", "Save");
            assertEquals(302, mStatus);
        }
        // The empty title is refused by the required-field rule. The message is errors.required
        // filled with the bundle's own label for the title prompt.
        String refused = call("/sf/categorization/do/createCategory" + root, "_xsrftoken", token(), "title", "", "sfsubmit", "Save");
        assertTrue(refused, refused.contains(text("categorization", "errors.required", text("categorization", "categorization.prompt.title"))));
        String form = call("/sf/categorization/do/renameCategory" + root + "." + b);
        // The rename must post the version shown on the rename form.
        String version = form.replaceAll("(?s).*name=\"version\" value=\"(\\d+)\".*", "$1");
        call("/sf/categorization/do/renameCategory" + root + "." + b, "_xsrftoken", token(), "title", "Renamed " + b,
            "version", version, "sfsubmit", "Save");
        String page = call("/sf/categorization/do/adminCategories" + root + "." + b);
        assertTrue(page, page.contains("<h1>Renamed " + b + "</h1>"));
        // The greedy leading .* makes this the last _listItem value on b's admin page.
        String id = page.replaceAll("(?s).*name=\"_listItem\" value=\"([^\"]+)\".*", "$1");
        // Cut on b's page with b's id, then Paste on a's page, moves b under a; the redirect after
        // pasting lists b at its new dotted path.
        call("/sf/categorization/do/moveCategory" + root + "." + b, "_xsrftoken", token(), "_listItem", id, "moveAction", "Cut");
        call("/sf/categorization/do/moveCategory" + root + "." + a, "_xsrftoken", token(), "moveAction", "Paste");
        assertTrue(call(mLocation.substring(BASE.length())).contains("(categorization.root." + a + "." + b + ")"));
        // After the move, b is deleted through its new path a.b. The page the redirect leads to
        // must show the success text and no path ending in b.
        call("/sf/categorization/do/deleteCategory" + root + "." + a + "." + b, "_xsrftoken", token(), "sfsubmit", "Delete");
        assertEquals(302, mStatus);
        page = call(mLocation.substring(BASE.length()));
        assertTrue(page, page.contains(text("categorization", "message.category.delete.success")) && !page.contains("." + b + ")"));
    }

    /**
     * Tags a project with a new category and refuses a second tag with the same category. It then
     * lists the project under a category filter, removes the tag, and gives a new group a role in
     * the project.
     */
    @Test
    public void aProjectIsCategorisedAndLeavesTheCategoryAndAGroupGetsAProjectRole() throws Exception {
        String p = projectWithMembers("cat");
        String c = "c" + Long.toString(System.nanoTime(), 36);
        call("/sf/categorization/do/createCategory/projects/categorization.root", "_xsrftoken", token(), "title", c, "sfsubmit", "Save");
        // The project's id is read from the addCategory?project= link on the project's
        // categorization tab.
        String projectId = after(call("/sf/sfmain/do/editProject/" + p + "?selectedTab=categorization"), "addCategory?project=");
        String done = call("/sf/categorization/do/addCategory/projects/categorization.root." + c + "?project=" + projectId,
            "_xsrftoken", token(), "project", projectId, "sfsubmit", "Submit");
        assertTrue(done, done.contains(text("categorization", "message.category.add.success")));
        // Posting the same category a second time is answered with category-already-added instead
        // of a second tag.
        done = call("/sf/categorization/do/addCategory/projects/categorization.root." + c + "?project=" + projectId,
            "_xsrftoken", token(), "project", projectId, "sfsubmit", "Submit");
        assertTrue(done, done.contains(text("categorization", "error.category-already-added")));
        String page = call("/sf/sfmain/do/editProject/" + p + "?selectedTab=categorization");
        assertTrue(page, page.contains("(categorization.root." + c + ")"));
        // Categorization is switched on site-wide before the category filter is added. The filter
        // request redirects to a project list that must link to this project.
        call("/sf/categorization/do/adminCategories/projects/categorization.root", "_xsrftoken", token(), "sfsubmit", "updateEnable", "enabledState", "true");
        call("/sf/sfmain/do/addRemoveCategoryFilter?action=add&category=categorization.root." + c);
        assertTrue(call(mLocation.substring(BASE.length())).contains("/viewProject/" + p + "\""));
        // The _listItem value is the first one on the categorization tab as it was fetched before
        // the filter steps.
        call("/sf/categorization/do/removeCategory/" + p, "_xsrftoken", token(), "_listItem",
            after(page, "name=\"_listItem\" value=\""), "sfsubmit", "Delete");
        assertTrue(!call(mLocation.substring(BASE.length())).contains("(categorization.root." + c + ")"));
        String r = "/sf/rbac/do/";
        call(r + "createRole/" + p, "_xsrftoken", token(), "title", "Role", "description", "d", "sfsubmit", "Save");
        // The new role's id is cut from the redirect's roleid=role<digits> parameter; if the
        // Location lacks it, the whole URL stays in role.
        String role = mLocation.replaceAll(".*roleid=(role\\d+).*", "$1");
        String group = "ag" + Long.toString(System.nanoTime(), 36);
        call("/sf/ctf-api/users/createGroup", "{\"fullName\":\"" + group + "\",\"description\":\"d\"}");
        // Choosing roles with no group ticked is answered with noneSelected.
        assertTrue(call(r + "addGroup/" + p, "_xsrftoken", token(), "sfsubmit", "roles").contains(text("rbac", "add_group_list.message.noneSelected.error")));
        // The group is found by its name in the add-group search, and its id is taken from the
        // first _listItem of the results.
        String groupId = after(call(r + "addGroup/" + p, "_xsrftoken", token(), "searchString", group, "sfsubmit", "search"), "name=\"_listItem\" value=\"");
        call(r + "addGroup/" + p, "_xsrftoken", token(), "_listItem", groupId, "sfsubmit", "roles");
        assertTrue(call(mLocation.substring(BASE.length())).contains(group));
        // finish grants the ticked role to the group. The matrix tab then shows a checked box
        // named group_role_<group id>_<role id>.
        call(r + "addGroupRoles/" + p, "_xsrftoken", token(), "groupId", groupId, "_listItem", role, "sfsubmit", "finish");
        assertEquals(302, mStatus);
        page = call(r + "permissionAdmin/" + p + "?selectedTab=groupRoleMatrix");
        assertTrue(page, page.contains("name=\"group_role_" + groupId + "_" + role + "\" value=\"true\" checked"));
    }

    /** The text between the marker and the next quote: an id the page names after it. */
    private static String after(String page, String marker) {
        // indexOf finds the first occurrence, unlike the greedy regexes elsewhere, which take the
        // last. The assertion reports the whole page when the marker is absent.
        int at = page.indexOf(marker);
        assertTrue(marker + " in " + page, at >= 0);
        // The result runs from just past the marker to the next double quote: with marker
        // "trackerId":" and text {"trackerId":"tracker1"} it is tracker1. With no quote after the
        // marker, indexOf answers -1 and substring throws.
        return page.substring(at + marker.length(), page.indexOf('"', at + marker.length()));
    }

    /** Posts JSON to the REST API with the super user's token; answers the body. */
    private static String rest(String path, String json) throws IOException {
        // Separate from call(): it sends no cookies, does no redirect handling and touches neither
        // mStatus nor mLocation. The path is relative to the foundation v1 API.
        HttpURLConnection c = (HttpURLConnection) new URL(BASE + "/ctfrest/foundation/v1/" + path).openConnection();
        // A null body means a PUT with nothing sent, the form used to add a user to a project as
        // projects/<path>/<user>; any other body is POSTed as JSON.
        c.setRequestMethod(json == null ? "PUT" : "POST");
        c.setRequestProperty("Authorization", "Bearer " + JsonApiIT.restToken());
        if (json != null) {
            c.setRequestProperty("Content-Type", "application/json");
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Any status of 300 or more fails here with the path and code in the message, before the
        // body is read. getResponseCode() answers the same cached code the second time.
        assertTrue(path + " " + c.getResponseCode(), c.getResponseCode() < 300);
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** JsonApiIT's session and password, which its project helpers use. */
    @BeforeClass
    public static void logInToTheJsonApi() throws IOException {
        JsonApiIT.logIn();
    }

    /** A project of the run with the two test users as members; answers its path. */
    private String projectWithMembers(String prefix) throws IOException {
        // Project paths are projects. followed by the name that JsonApiIT.createProject answers.
        String project = "projects." + JsonApiIT.createProject(prefix);
        // The loginAndCreateUser calls for gui1 and gui2 also sign this session in as the super
        // user. Each of the three names is then PUT as a project member through the REST API.
        for (String user : new String[] {loginAndCreateUser("gui1"), loginAndCreateUser("gui2"), "scmadmin"}) {
            rest("projects/" + project + "/" + user, null);
        }
        // A GET of the project's permission page ends the setup in the browser session; callers
        // post with token() next.
        call("/sf/rbac/do/permissionAdmin/" + project);
        return project;
    }

    /**
     * Works with two roles in one project: fine-grained permissions on the first, users added and
     * removed, and a group on the second. It then checks the user-role matrix and the project's
     * default access level.
     */
    @Test
    public void rolesGetPermissionsUsersAndGroupsAndAnEmptyTitleIsRefused() throws Exception {
        String p = projectWithMembers("rbac");
        String r = "/sf/rbac/do/";
        // A document folder titled Specs is made first; the permission
        // docman_view__folder__docman.root.specs below names it by path.
        call("/sf/docman/do/createDocumentFolder/" + p + "/docman.root", "_xsrftoken", token(), "title", "Specs", "sfsubmit", "Save");
        String[] roles = new String[2];
        // Each created role redirects to a URL carrying roleid=role<digits>; the ids are kept in
        // order in roles[0] and roles[1].
        for (int i = 0; i < 2; i++) {
            call(r + "createRole/" + p, "_xsrftoken", token(), "title", "Role" + i, "description", "d", "sfsubmit", "Save");
            assertEquals(302, mStatus);
            roles[i] = mLocation.replaceAll(".*roleid=(role\\d+).*", "$1");
        }
        // An empty title is refused with rbac's errors.required, filled with its title prompt
        // label.
        String refused = call(r + "createRole/" + p, "_xsrftoken", token(), "title", "", "sfsubmit", "Save");
        assertTrue(refused, refused.contains(text("rbac", "errors.required", text("rbac", "rbac.prompt.title"))));
        // _listItem repeats once per permission to tick; every role edit here sends
        // fgpSettingMaxIndex as -1.
        call(r + "editRole/" + p, "_xsrftoken", token(), "roleid", roles[0], "fgpSettingMaxIndex", "-1", "sfsubmit", "Edit",
            "_listItem", "tracker_view__wildcard__wildcard", "_listItem", "docman_view__folder__docman.root.specs");
        assertEquals(302, mStatus);
        String page = call(r + "editRole/" + p + "?roleid=" + roles[0]);
        assertTrue(page, page.contains("value=\"docman_view__folder__docman.root.specs\" checked")
            && page.contains("value=\"tracker_view__wildcard__wildcard\" checked") && !page.contains("docman_admin__wildcard__wildcard\" checked"));
        // The option value in front of each username label is that user's id. Greedy matching
        // takes the last option labelled gui1 and the last labelled gui2, joined as id,id for
        // usernames.
        String ids = page.replaceAll("(?s).*<option value=\"(\\w+)\">gui1.*", "$1") + ","
            + page.replaceAll("(?s).*<option value=\"(\\w+)\">gui2.*", "$1");
        call(r + "addUsersToRole/" + p, "_xsrftoken", token(), "roleid", roles[0], "usernames", ids, "sfsubmit", "Add");
        // Removal names the member by username in _listItem, unlike the add above, which posts
        // ids.
        call(r + "removeUsersFromRole/" + p, "_xsrftoken", token(), "roleid", roles[0], "_listItem", "gui2", "sfsubmit", "Remove");
        page = call(r + "editRole/" + p + "?roleid=" + roles[0]);
        assertTrue(page, page.contains("name=\"_listItem\" value=\"gui1\"") && !page.contains("name=\"_listItem\" value=\"gui2\""));
        String group = "rg" + Long.toString(System.nanoTime(), 36);
        call("/sf/ctf-api/users/createGroup", "{\"fullName\":\"" + group + "\",\"description\":\"d\"}");
        // The role's add-groups page is searched by the group's name, and the group id is taken
        // from the first _listItem of the results.
        String groupId = after(call(r + "addGroupsToRole/" + p + "?roleid=" + roles[1], "_xsrftoken", token(), "searchString", group,
            "sfsubmit", "search"), "name=\"_listItem\" value=\"");
        call(r + "addGroupsToRole/" + p + "?roleid=" + roles[1], "_xsrftoken", token(), "_listItem", groupId, "sfsubmit", "groups");
        assertEquals(302, mStatus);
        page = call(r + "permissionAdmin/" + p + "?selectedTab=groupRoleMatrix");
        assertTrue(page, page.contains("name=\"group_role_" + groupId + "_" + roles[1] + "\" value=\"true\" checked"));
        // The matrix post sends gui2=true with gui2's checkbox for the second role. The success
        // message is formatted with the counts 1, 1 and 0, and the checkbox must come back
        // checked.
        call(r + "userRoleMatrix/" + p, "_xsrftoken", token(), "gui2", "true", "user_role_gui2_" + roles[1], "true", "sfsubmit", "Save");
        page = call(mLocation.substring(BASE.length()));
        assertTrue(page, page.contains(text("rbac", "rbac_matrix.message.success", 1, 1, 0))
            && page.contains("name=\"user_role_gui2_" + roles[1] + "\" value=\"true\" checked"));
        // Sets the default access for Project_view_view to level 1; the redirect page must show
        // the success text and the label accessLevel.1.
        call(r + "editDefaultAccessPermissions/" + p, "_xsrftoken", token(), "Project_view_view", "1", "sfsubmit", "Save");
        page = call(mLocation.substring(BASE.length()));
        assertTrue(page, page.contains(text("rbac", "edit_default_access_permissions.access_level_changed.success"))
            && page.contains(text("rbac", "accessLevel.1")));
    }

    /** A role's permissions on their page (an unknown role gives the code's message), and the role deleted from its list. */
    @Test
    public void aRolesPermissionsAreListedAndTheRoleIsDeletedFromItsList() throws Exception {
        String p = projectWithMembers("roleperm");
        String r = "/sf/rbac/do/";
        // A role with one wiki view permission; its permission listing must show wiki_view and not
        // tracker_view.
        call(r + "createRole/" + p, "_xsrftoken", token(), "title", "Viewers", "description", "d", "sfsubmit", "Save");
        String role = mLocation.replaceAll(".*roleid=(role\\d+).*", "$1");
        call(r + "editRole/" + p, "_xsrftoken", token(), "roleid", role, "fgpSettingMaxIndex", "-1", "sfsubmit", "Edit",
            "_listItem", "wiki_view__wildcard__wildcard");
        String page = call(r + "listAllMyPermissions/" + p + "?roleid=" + role);
        assertTrue(page, page.contains("<h1>Viewers</h1>") && page.contains("wiki_view</td>") && !page.contains("tracker_view</td>"));
        // role9999999 stands as an id no role has, and the page answers with the common
        // unknown-object message.
        page = call(r + "listAllMyPermissions/" + p + "?roleid=role9999999");
        assertTrue(page, page.contains(text("common", "error.unknown.message")));
        // selectRoles needs the _submitterURL hidden field from the permission page, passed back
        // unchanged with each post.
        String list = after(call(r + "permissionAdmin/" + p), "name=\"_submitterURL\" value=\"");
        // The edit action with no role ticked redirects back to the permission page.
        call(r + "selectRoles/" + p, "_xsrftoken", token(), "displayList", "direct", "sfsubmit", "edit", "_submitterURL", list);
        assertTrue(mLocation, mStatus == 302 && mLocation.contains("/rbac/do/permissionAdmin/"));
        // delete with the role in _listItem leads to a page with the count 1 in the success text
        // and no Viewers cell.
        call(r + "selectRoles/" + p, "_xsrftoken", token(), "displayList", "direct", "_listItem", role, "sfsubmit", "delete",
            "_submitterURL", list);
        page = call(mLocation.substring(BASE.length()));
        assertTrue(page, page.contains(text("rbac", "delete_role.message.success", 1)) && !page.contains(">Viewers<"));
    }

    /**
     * A project group made through REST gets a project on the rbac page and loses it from its
     * details page. Its edit form must show its title.
     */
    @Test
    public void aProjectGroupGetsAndLosesAProject() throws Exception {
        loginAndCreateUser("gui1");
        // createProject here adds no members, unlike projectWithMembers.
        String project = JsonApiIT.createProject("pgm");
        String title = "PG " + Long.toString(System.nanoTime(), 36);
        // The new project group's path is read from the REST answer's first "path" value.
        String group = after(rest("projectgroups", "{\"title\":\"" + title + "\",\"description\":\"d\"}"), "\"path\":\"");
        String r = "/sf/rbac/do/";
        String page = call(r + "addProjectToProjectGroup/" + group);
        // The project id is the checkbox value in the row whose next cell reads Project <name>.
        String projectId = page.replaceAll("(?s).*name=\"_listItem\" value=\"([^\"]+)\"></td><td>Project " + project + "<.*", "$1");
        // add with nothing ticked answers the page again with no_project_projectgroup_selected.
        page = call(r + "addProjectToProjectGroup/" + group, "_xsrftoken", token(), "sfsubmit", "add");
        assertTrue(page, page.contains(text("rbac", "error.no_project_projectgroup_selected")));
        page = call(r + "addProjectToProjectGroup/" + group, "_xsrftoken", token(), "_listItem", projectId, "sfsubmit", "add");
        assertTrue(page, page.contains("projects." + project));
        // remove posts to the details page itself with the project id ticked.
        call(r + "viewProjectGroupDetails/" + group, "_xsrftoken", token(), "_listItem", projectId, "sfsubmit", "remove");
        page = call(r + "viewProjectGroupDetails/" + group);
        assertTrue(page, page.contains("<h1>" + title + "</h1>") && !page.contains("projects." + project));
        assertTrue(call(r + "editProjectGroup/" + group).contains("value=\"" + title + "\""));
    }

    /**
     * A member given a role in the project finds it in site search; a search with no application
     * ticked is refused.
     */
    @Test
    public void searchFindsAProjectByAWordOfItsTitleAndWantsAnApplication() throws Exception {
        String p = projectWithMembers("srch");
        String project = p.substring("projects.".length());
        String user = "gui1";
        call("/sf/rbac/do/createRole/" + p, "_xsrftoken", token(), "title", "Searcher", "sfsubmit", "Save");
        call("/sf/rbac/do/addUsersToRole/" + p, "_xsrftoken", token(), "roleid", mLocation.replaceAll(".*roleid=(role\\d+).*", "$1"),
            "usernames", userId(user), "sfsubmit", "Add"); // a member sees the project in the results once a role of it is theirs
        // Emptying the jar ends the super user's session, and the next login makes this a session
        // of gui1.
        mCookies.clear();
        call("/sf/ctf-api/main/login", "{\"username\":\"" + user + "\",\"password\":\"Passw0rd!23\"}");
        assertTrue(call("/sf/search/do/search").contains("name=\"applications\" value=\"Project\""));
        // applications is repeated, once per ticked box; the accepted search redirects to
        // /sf/search/do/results/<key>/.
        call("/sf/search/do/search", "_xsrftoken", token(), "term", project, "applications", "Project", "applications", "User",
            "sfsubmit", "Search");
        assertTrue(mLocation, mLocation.contains("/sf/search/do/results/"));
        String page = call(mLocation.substring(BASE.length()));
        assertTrue(page, page.contains("<td>Project " + project + "</td>"));
        // The same search with no applications pair answers 200 with must-select-application
        // rather than a redirect.
        page = call("/sf/search/do/search", "_xsrftoken", token(), "term", project, "sfsubmit", "Search");
        assertTrue(page, page.contains(text("search", "error.must-select-application")));
    }

    /**
     * An artifact, a document and a wiki page are found by a word of their text for a member whose role lets them
     * see trackers, documents and wiki pages, and not for a member without one; an empty query and one that the search
     * index server cannot parse give the search form's messages.
     */
    @Test
    public void searchFindsAnArtifactADocumentAndAPageOnlyForAMemberAllowedToSeeThem() throws Exception {
        String p = projectWithMembers("srw");
        // The word comes from nanoTime in base 36, so it appears only in the items made below.
        String word = "w" + Long.toString(System.nanoTime(), 36);
        // Tracker and artifact are made through the tracker REST API via JsonApiIT.rest; the
        // tracker id is read from its "trackerId".
        String tracker = after(JsonApiIT.rest("/tracker/v1/projects/" + p + "/trackers",
            "{\"name\":\"bugs\",\"title\":\"Bugs\",\"description\":\"b\",\"icon\":\"icon_01.png\"}"), "\"trackerId\":\"");
        JsonApiIT.rest("/tracker/v1/trackers/" + tracker + "/artifacts", "{\"title\":\"Bird\",\"description\":\"the " + word
            + " sings\",\"status\":\"Open\"}");
        call("/sf/wiki/do/createPage/" + p + "/wiki", "_xsrftoken", token(), "pageName", "FinchNotes", "referrerPageName",
            "HomePage", "_editedtext", "a " + word + " page", "changenote", "", "sfsubmit", "Save");
        call("/sf/docman/do/createDocument/" + p + "/docman.root", "_xsrftoken", token(), "title", "Heron", "description", "d",
            "status", "Draft", "createOption", "fromText", "textContent", "a " + word + " note", "sfsubmit", "SaveAndView");
        // The role grants view on all trackers, documents and wiki pages. Only gui1 gets it; gui2
        // stays a member without it.
        call("/sf/rbac/do/createRole/" + p, "_xsrftoken", token(), "title", "Finders", "sfsubmit", "Save");
        String role = mLocation.replaceAll(".*roleid=(role\\d+).*", "$1");
        call("/sf/rbac/do/editRole/" + p, "_xsrftoken", token(), "roleid", role, "fgpSettingMaxIndex", "-1", "sfsubmit", "Edit",
            "_listItem", "tracker_view__wildcard__wildcard", "_listItem", "docman_view__wildcard__wildcard",
            "_listItem", "wiki_view__wildcard__wildcard");
        call("/sf/rbac/do/addUsersToRole/" + p, "_xsrftoken", token(), "roleid", role, "usernames", userId("gui1"), "sfsubmit", "Add");
        // Waits three seconds after the last change before any search runs.
        Thread.sleep(3000);
        // gui2 is searched first and must find nothing, then gui1. found() ends each title with a
        // space, in Tracker, DocMan, Wiki order, so the pair concatenates to exactly Bird Heron
        // FinchNotes with a trailing space. The session left afterwards is gui1's, and the two
        // posts below use it.
        assertEquals("Bird Heron FinchNotes ", found("gui2", word) + found("gui1", word));
        // An unbalanced parenthesis after AND makes a term the search index cannot parse, answered
        // with errors.invalid-query.
        String page = call("/sf/search/do/search", "_xsrftoken", token(), "term", word + " AND (", "applications", "Wiki",
            "sfsubmit", "Search");
        assertTrue(page, page.contains(text("search", "errors.invalid-query")));
        // An empty term is refused by the required rule with the bundle's label for the term
        // field.
        page = call("/sf/search/do/search", "_xsrftoken", token(), "term", "", "applications", "Wiki", "sfsubmit", "Search");
        assertTrue(page, page.contains(text("search", "errors.required", text("search", "search.term"))));
    }

    /** Signs the user in and searches the applications for the term; the location of the results it leads to. */
    private String search(String user, String term, String... applications) throws IOException {
        // Every search starts from an empty jar, so it runs as the named user only, and the
        // session stays theirs after the search.
        mCookies.clear();
        call("/sf/ctf-api/main/login", "{\"username\":\"" + user + "\",\"password\":\"Passw0rd!23\"}");
        // The form is opened first, as a browser would, before token() is read for the post.
        call("/sf/search/do/search");
        java.util.List<String> form = new java.util.ArrayList<String>(java.util.Arrays.asList("_xsrftoken", token(), "term", term,
            "sfsubmit", "Search"));
        // Each application adds one applications pair; Tracker and DocMan end the form with
        // applications=Tracker&applications=DocMan.
        for (String application : applications) {
            form.addAll(java.util.Arrays.asList("applications", application));
        }
        call("/sf/search/do/search", form.toArray(new String[0]));
        // The redirect target of the post, or null when the post answered without one, as a
        // refused search does.
        return mLocation;
    }

    /** The titles that the site search shows the user for the term in the tracker, document and wiki applications. */
    private String found(String user, String term) throws IOException {
        String results = search(user, term, "Tracker", "DocMan", "Wiki");
        // The results key is the path segment after /results/; for .../results/abc123/Tracker it
        // is abc123.
        String key = results.replaceAll(".*/results/(\\w+)/.*", "$1");
        // Follows the redirect chain from the results location, page by page, until an answer has
        // no Location.
        for (String location = results; location != null; location = mLocation) {
            call(location.substring(BASE.length()));
        }
        StringBuilder titles = new StringBuilder();
        for (String application : new String[] {"Tracker", "DocMan", "Wiki"}) {
            // Each match takes the cell after a /go/<id> link whose text is a single word, and
            // that cell is the title: <a href="/sf/go/artf1">artf1</a></td> <td>Bird</td> adds
            // Bird and a space.
            java.util.regex.Matcher row = java.util.regex.Pattern.compile("/go/\\w+\">\\w+</a></td>\\s*<td>([^<]+)</td>")
                .matcher(call("/sf/search/do/results/" + key + "/" + application));
            while (row.find()) {
                titles.append(row.group(1)).append(' ');
            }
        }
        // Empty when no application shows a row; titles keep the order of the applications and of
        // their rows.
        return titles.toString();
    }

    /**
     * Each hit of the site search for a task, a task group, a tracker, a topic, a document, a file release
     * package, a release and a user opens the page of its object through its permalink (/sf/go/<id>); the permalink of a
     * role, which has no page of its own, gives the code's message, that of an unknown id the page of a missing object.
     */
    @Test
    public void eachSearchHitOpensItsObjectsPageAndAPermalinkWithoutAPageGivesTheCodesMessage() throws Exception {
        String p = projectWithMembers("go");
        String word = "h" + Long.toString(System.nanoTime(), 36);
        // A root task group titled Group <word> is made first; the task below is filed into the
        // folder path taskmgr.group_<word>.
        call("/sf/taskmgr/do/createRootTaskGroup/" + p + "/taskmgr", "_xsrftoken", token(), "title", "Group " + word, "sfsubmit", "Save");
        // The task is created through the JSON command with assignTo empty and fixed start and end
        // instants in milliseconds.
        call("/sf/ctf-api/project/taskmgr/createTask", "{\"projectPath\":\"" + p + "\",\"folderPath\":\"taskmgr.group_" + word
            + "\",\"taskName\":\"Task " + word + "\",\"assignTo\":\"\",\"taskDescription\":\"d\",\"status\":\"NotStarted\","
            + "\"priority\":\"3\",\"estimatedHours\":\"8\",\"startDate\":1798761600000,\"endDate\":1799107200000}");
        call("/sf/tracker/do/createTracker/" + p + "/tracker", "_xsrftoken", token(), "trackerTitle", "Tracker " + word,
            "trackerDescription", "d", "sfsubmit", "Save");
        // Creates a public forum titled Talk at path discussion.talk, where the topic below goes.
        // Every field of the forum form is sent, with empty strings for the ones left blank.
        call("/sf/discussion/do/createForum/" + p + "/discussion", "_xsrftoken", token(), "title", "Talk", "description", "d",
            "forumType", "public", "forumModerated", "false", "moderators", "", "trustedUsers", "", "captcha", "NO", "webPosting",
            "1", "emailPosting", "1", "emailMonitoring", "1", "listName", "", "prefix", "", "footer", "", "messageSize", "0",
            "replyTo", "1", "sfsubmit", "Save");
        call("/sf/discussion/do/createTopic/" + p + "/discussion.talk", "_xsrftoken", token(), "title", "Topic " + word,
            "content", "c", "sfsubmit", "Save");
        call("/sf/docman/do/createDocument/" + p + "/docman.root", "_xsrftoken", token(), "title", "Doc " + word, "description",
            "d", "status", "Draft", "createOption", "fromText", "textContent", "t", "sfsubmit", "SaveAndView");
        // The package Package <word> lives at frs.package_<word>, where the release is created.
        call("/sf/frs/do/createPackage/" + p + "/frs", "_xsrftoken", token(), "title", "Package " + word, "description", "d",
            "isPublished", "true", "sfsubmit", "Save");
        call("/sf/frs/do/createRelease/" + p + "/frs.package_" + word, "_xsrftoken", token(), "title", "Release " + word,
            "description", "d", "status", "active", "maturity", "", "sfsubmit", "Save");
        // One role with view permission on task manager, tracker, discussion, documents and file
        // releases is granted to gui1 alone.
        call("/sf/rbac/do/createRole/" + p, "_xsrftoken", token(), "title", "Readers", "sfsubmit", "Save");
        String role = mLocation.replaceAll(".*roleid=(role\\d+).*", "$1");
        call("/sf/rbac/do/editRole/" + p, "_xsrftoken", token(), "roleid", role, "fgpSettingMaxIndex", "-1", "sfsubmit", "Edit",
            "_listItem", "taskmgr_view__wildcard__wildcard", "_listItem", "tracker_view__wildcard__wildcard",
            "_listItem", "discussion_view__wildcard__wildcard", "_listItem", "docman_view__wildcard__wildcard",
            "_listItem", "frs_view__wildcard__wildcard");
        call("/sf/rbac/do/addUsersToRole/" + p, "_xsrftoken", token(), "roleid", role, "usernames", userId("gui1"), "sfsubmit", "Add");
        Thread.sleep(3000);
        String[] applications = {"TaskMgr", "Tracker", "Discussion", "DocMan", "Frs", "User"};
        // The OR gui1 part also hits the user gui1 in the User application, so one search covers
        // every object type.
        String results = search("gui1", word + " OR gui1", applications);
        for (String location = results; location != null; location = mLocation) {
            call(location.substring(BASE.length()));
        }
        java.util.Set<String> opened = new java.util.TreeSet<String>();
        for (String application : applications) {
            // Each hit captures the permalink id and the visible label. The label is the cell
            // after the link, or the text after it: one token, optionally followed by the word.
            // The results path is cut back to /results/<key>/ and each application name is
            // appended.
            java.util.regex.Matcher hit = java.util.regex.Pattern.compile("href=\"/sf/go/(\\w+)\">\\w+</a>(?:</td>\\s*<td>)?\\s*([^<\\s]+(?: "
                + word + ")?)").matcher(call(results.substring(BASE.length()).replaceAll("/results/(\\w+)/.*", "/results/$1/") + application));
            while (hit.find()) {
                String page = "";
                // The permalink is followed through all its redirects; Location is absolute, so
                // BASE is stripped from its front.
                for (String location = BASE + "/sf/go/" + hit.group(1); location != null; location = mLocation) {
                    page = call(location.replaceFirst("^" + BASE, ""));
                }
                // The final page must answer 200 and show the label's last word. For Task hk3 the
                // greedy .* drops everything up to the last space, leaving hk3; gui1 has no space
                // and stays whole.
                assertTrue(hit.group() + ": " + page, mStatus == 200 && page.contains(hit.group(2).replaceAll(".* ", "")));
                opened.add(hit.group(2));
            }
        }
        // The TreeSet keeps labels sorted and without repeats, so the failure message lists them
        // in order; all eight kinds must have been opened.
        assertTrue(opened.toString(), opened.containsAll(java.util.Arrays.asList("Task " + word, "Group " + word, "Tracker " + word,
            "Topic " + word, "Doc " + word, "Package " + word, "Release " + word, "gui1")));
        // A role's id works as a permalink without a page, answered by
        // error.object.forward.failure naming the id.
        String page = call("/sf/go/" + role);
        assertTrue(page, page.contains(text("sfmain", "error.object.forward.failure", role)));
        // A task id of up to eight digits taken from nanoTime is expected to match no task, giving
        // 404 with the common 404 message.
        page = call("/sf/go/task" + System.nanoTime() % 100000000);
        assertTrue(page, mStatus == 404 && page.contains(text("common", "error.404.message")));
    }

    /**
     * A release's page shows its status, the dashboard a project's task status, and the search results
     * their applications' links and their types' headings by the bundles' labels, not by the stored names.
     */
    @Test
    public void aReleaseTheDashboardAndTheSearchResultsShowLabelsForStoredNames() throws Exception {
        String p = projectWithMembers("lbl");
        String word = "l" + Long.toString(System.nanoTime(), 36);
        call("/sf/taskmgr/do/createRootTaskGroup/" + p + "/taskmgr", "_xsrftoken", token(), "title", "Group " + word, "sfsubmit", "Save");
        call("/sf/frs/do/createPackage/" + p + "/frs", "_xsrftoken", token(), "title", "Package " + word, "description", "d",
            "isPublished", "true", "sfsubmit", "Save");
        call("/sf/frs/do/createRelease/" + p + "/frs.package_" + word, "_xsrftoken", token(), "title", "Release " + word,
            "description", "d", "status", "pending", "maturity", "", "sfsubmit", "Save");
        // The release id is whatever follows the first viewRelease link on the package's release
        // list, up to the closing quote.
        String page = call("/sf/frs/do/viewRelease/" + after(call("/sf/frs/do/listReleases/" + p + "/frs.package_" + word),
            "href=\"/sf/frs/do/viewRelease/"));
        assertTrue(page, page.contains("<td>" + text("frs", "Release.status.pending") + "</td>"));
        // Pages forward with the link that BrowserUiSession.href picks for pageNav_right until the
        // dashboard page links to this project.
        for (page = call("/sf/sfmain/do/dashboard"); !page.contains("viewProject/" + p + "\""); ) {
            page = call(BrowserUiSession.href(page, "pageNav_right"));
        }
        // The cell right after the project link must hold the sfmain label for NotStarted; the
        // label text goes into the regex as is.
        assertTrue(page, page.matches("(?s).*viewProject/" + p + "\">[^<]*</a></td>\\s*<td>" + text("sfmain",
            "Task.status.value.NotStarted") + "</td>.*"));
        call("/sf/rbac/do/createRole/" + p, "_xsrftoken", token(), "title", "Readers", "sfsubmit", "Save");
        String role = mLocation.replaceAll(".*roleid=(role\\d+).*", "$1");
        call("/sf/rbac/do/editRole/" + p, "_xsrftoken", token(), "roleid", role, "fgpSettingMaxIndex", "-1", "sfsubmit", "Edit",
            "_listItem", "taskmgr_view__wildcard__wildcard", "_listItem", "frs_view__wildcard__wildcard");
        call("/sf/rbac/do/addUsersToRole/" + p, "_xsrftoken", token(), "roleid", role, "usernames", userId("gui1"), "sfsubmit", "Add");
        Thread.sleep(3000);
        // page ends as the last page of the redirect chain from the search, which carries the
        // per-application links.
        for (String location = search("gui1", word, "TaskMgr", "Frs"); location != null; location = mLocation) {
            page = call(location.substring(BASE.length()));
        }
        for (String[] application : new String[][] {{"TaskMgr", "TaskGroup"}, {"Frs", "FrsFile"}}) {
            // The link to each application's results must read its application_title label. The
            // page it opens must head its section with ObjectTypeAlpha for the paired type:
            // TaskGroup for TaskMgr, FrsFile for Frs.
            java.util.regex.Matcher link = java.util.regex.Pattern.compile("href=\"(/sf/search/do/results/\\w+/" + application[0] + ")\">"
                + text("common", "application_title." + application[0]) + "</a>").matcher(page);
            assertTrue(page, link.find());
            page = call(link.group(1));
            assertTrue(page, page.contains("<h2>" + text("sfmain", "ObjectTypeAlpha." + application[1]) + "</h2>"));
        }
    }

    /**
     * A team with gui1 as owner and both users as members is made by JSON command; then its page,
     * its sorted JSON and its profile picture are checked.
     */
    @Test
    public void aTeamShowsItsOwnerJsonAndProfile() throws Exception {
        String p = projectWithMembers("uteam");
        // The team id is read from the answer's "teamId" value.
        String team = after(call("/sf/ctf-api/team/createTeam", "{\"name\":\"Alpha\",\"description\":\"first\",\"projectPath\":\""
            + p + "\",\"memberUserNames\":[\"gui1\",\"gui2\"],\"teamOwnerUserName\":\"gui1\"}"), "\"teamId\":\"");
        String page = call("/sf/teams/do/viewTeam/" + p + "?teamId=" + team);
        assertEquals(page, 200, mStatus);
        assertTrue(page, page.contains("<h1>Alpha</h1>") && page.contains("(gui1)</span>"));
        String json = call("/sf/teams/do/viewTeamSortedJSON/" + p + "?teamId=" + team);
        // The JSON view answers page 1 and the action render.
        assertTrue(json, json.startsWith("{\"pageNumber\":1,") && json.contains("\"action\":\"render\""));
        // A team without a picture shows no_profile.jpg on its profile.
        assertTrue(call("/sf/global/do/viewTeamProfile/" + team).contains("no_profile.jpg"));
    }

    /**
     * News posts in one project: two created, two refused, one edited and one deleted from its
     * permalink page; then a post in another project and a News search as gui1.
     */
    @Test
    public void newsPostsAreCreatedEditedViewedDeletedAndListed() throws Exception {
        String p = projectWithMembers("news");
        // A base 36 nanoTime tag makes this run's titles unique on the site-wide list.
        String tag = Long.toString(System.nanoTime(), 36);
        for (String title : new String[] {"First " + tag, "Second " + tag}) {
            call("/sf/news/do/createNewsPost/" + p, "_xsrftoken", token(), "title", title, "body", "text", "sfsubmit", "Save");
            assertEquals(302, mStatus);
        }
        // A title holding a tag is refused with invalid.title.tag.
        String refused = call("/sf/news/do/createNewsPost/" + p, "_xsrftoken", token(), "title", "<script>x</script>", "body", "x",
            "sfsubmit", "Save");
        assertTrue(refused, refused.contains(text("news", "errors.invalid.title.tag")));
        // With both fields empty, the page must carry one errors.required message for the title
        // and one for the body, each filled with its label.
        refused = call("/sf/news/do/createNewsPost/" + p, "_xsrftoken", token(), "title", "", "body", "", "sfsubmit", "Save");
        assertTrue(refused, refused.contains(text("news", "errors.required", text("news", "news.prompt.title")))
            && refused.contains(text("news", "errors.required", text("news", "news.prompt.body"))));
        String list = call("/sf/news/do/listNews");
        // The post ids come from the /go/news<digits> links on the list; the greedy leading .*
        // picks the last link with that exact title.
        String first = list.replaceAll("(?s).*/go/(news\\d+)\">First " + tag + "<.*", "$1");
        String second = list.replaceAll("(?s).*/go/(news\\d+)\">Second " + tag + "<.*", "$1");
        // Post pages are addressed as /<project path>/news/<post id>.
        String item = "/" + p + "/news/";
        call("/sf/news/do/editNewsPost" + item + first, "_xsrftoken", token(), "title", "Edited " + tag, "body", "new text",
            "sfsubmit", "Save");
        String page = call("/sf/news/do/viewNewsPost" + item + first);
        assertTrue(page, page.contains("<h1>Edited " + tag + "</h1>") && page.contains("new text"));
        // The page reached through the second post's permalink has a delete form whose action ends
        // in the post's path; after() keeps that path up to the quote.
        call("/sf/news/do/deleteNewsPost/" + after(call("/sf/go/" + second), "action=\"/sf/news/do/deleteNewsPost/"), "_xsrftoken",
            token(), "sfsubmit", "Delete"); // the post's own page, where its permalink leads
        // Deleting redirects to the project's page with a query string, where delete_news.success
        // shows.
        assertTrue(mLocation, mLocation.startsWith(BASE + "/sf/sfmain/do/viewProject/" + p + "?"));
        assertTrue(call(mLocation.substring(BASE.length())).contains(text("news", "delete_news.success")));
        list = call("/sf/news/do/listNews");
        assertTrue(list, list.contains("Edited " + tag) && !list.contains("Second " + tag));
        // The post in projects.look must appear after the communityNews marker on the list;
        // substring starts at that marker and throws if it is absent.
        call("/sf/news/do/createNewsPost/projects.look", "_xsrftoken", token(), "title", "Community " + tag, "body", "x", "sfsubmit", "Save");
        list = call("/sf/news/do/listNews");
        assertTrue(list, list.substring(list.indexOf("id=\"communityNews\"")).contains("Community " + tag));
        // The search runs as gui1, a member, and the last page of the redirect chain is the one
        // checked.
        for (String location = search("gui1", tag, "News"); location != null; location = mLocation) {
            page = call(location.substring(BASE.length()));
        }
        assertTrue(page, page.contains("id=\"newsPostList\"") && page.contains("Edited " + tag));
    }

    /** The synchronization's progress page shows the messages and the state of the run its key names. */
    @Test
    public void theSynchronizationProgressShowsItsMessagesAndState() throws Exception {
        // Only the super user session is needed; the system is made on the admin pages.
        loginAndCreateUser("gui1");
        String name = "Sync " + Long.toString(System.nanoTime(), 36);
        // The create form is opened with a GET before the post.
        call("/sf/sfmain/do/createSystem");
        // A system of the MOCK_SCM adapter type, with its settings in value(...) fields and
        // approval not required.
        call("/sf/sfmain/do/createSystem", "_xsrftoken", token(), "adapterType", "MOCK_SCM", "title", name, "description", "d",
            "value(HostName)", "localhost", "value(HostPort)", "8081", "value(HostSSL)", "false", "value(RepositoryRootPath)", "/r",
            "value(RepositoryBaseUrl)", "http://localhost/r", "value(ScmViewerUrl)", "http://localhost/v", "value(RequireApproval)",
            "false", "value(MocksSystem)", "m", "sfsubmit", "Save");
        // The system id is the checkbox value of the row titled with this run's name.
        String system = call("/sf/sfmain/do/listSystems").replaceAll("(?s).*value=\"(exsy\\d+)\"></td><td>" + name + "<.*", "$1");
        String key = "sync" + System.nanoTime();
        // The client picks the progress key and posts it with the sync action; the progress page
        // is then read by that same key.
        call("/sf/sfmain/do/selectSystems", "_xsrftoken", token(), "_listItem", system, "sfsubmit", "sync",
            "synchronizeSystemProgressGuid", key);
        String page = call("/sf/sfmain/do/synchronizeSystemProgress?synchronizeSystemProgressGuid=" + key);
        // text() is given [\d.]+ as its argument, so the formatted completed message holds a regex
        // for the number, and page.matches accepts any digits and dots there.
        assertTrue(page, page.contains(text("sfmain", "synchronize_system_progress.message.starting", name))
            && page.matches("(?s).*" + text("sfmain", "admin.synchronize_system_progress.completed", "[\\d.]+") + ".*"));
        // An unknown key shows the initialize text together with the cancelled text.
        page = call("/sf/sfmain/do/synchronizeSystemProgress?synchronizeSystemProgressGuid=nosuch");
        assertTrue(page, page.contains(text("sfmain", "synchronize_system_progress.initialize"))
            && page.contains(text("sfmain", "admin.synchronize_system_progress.cancelled")));
    }

    /**
     * The tracker, task group and rename forms refuse an empty required field with the validator's message; the
     * artifact's edit page, shown again, posts to its own address with the text typed and then saves.
     */
    @Test
    public void emptyRequiredFieldsOfTheTrackerTaskGroupAndRenameFormsAreRefused() throws Exception {
        String p = projectWithMembers("req");
        // An empty tracker title is refused with errors.required and the tracker title label.
        String page = call("/sf/tracker/do/createTracker/" + p + "/tracker", "_xsrftoken", token(), "trackerTitle", "", "sfsubmit", "Save");
        assertTrue(page, page.contains(text("tracker", "errors.required", text("tracker", "tracker.title"))));
        // A tracker titled Bugs is then at path tracker.bugs under the project.
        call("/sf/tracker/do/createTracker/" + p + "/tracker", "_xsrftoken", token(), "trackerTitle", "Bugs", "sfsubmit", "Save");
        String tracker = p + "/tracker.bugs";
        page = call("/sf/tracker/do/createField/" + tracker, "_xsrftoken", token(), "name", "", "displayType", "TEXT", "sfsubmit", "Save");
        assertTrue(page, page.contains(text("tracker", "errors.required", text("tracker", "admin_tracker.field"))));
        String create = "/sf/tracker/do/createArtifact/" + tracker;
        // The unit is the value of the last estimatedEffortUnit field on the create form, posted
        // back for both effort units.
        String unit = call(create).replaceFirst("(?s).*name=\"estimatedEffortUnit\" value=\"([^\"]*)\".*", "$1");
        call(create, "_xsrftoken", token(), "estimatedEffortUnit", unit, "remainingEffortUnit", unit, "status", "Open",
            "priority", "2", "description", "x", "sfsubmit", "Save", "title", "Item");
        // The artifact id is the artf<digits> at the end of the last viewArtifact link on the
        // list.
        String edit = "/sf/tracker/do/editArtifact/" + tracker + "/" + call("/sf/tracker/do/listArtifacts/" + tracker)
            .replaceFirst("(?s).*/viewArtifact/[^\"]*/(artf\\d+)\">.*", "$1");
        page = call(edit);
        // version and trackerType come from the first such hidden fields on the edit page. title
        // comes last, so index form.length - 1 holds its value.
        String[] form = {"_xsrftoken", token(), "version", after(page, "name=\"version\" value=\""), "trackerType",
            after(page, "name=\"trackerType\" value=\""), "description", "kept", "sfsubmit", "Save", "title", ""};
        // A refused edit shows the form again with the required message, an action pointing at the
        // same edit address, and the typed description kept in the textarea.
        page = call(edit, form);
        assertTrue(page, page.contains(text("tracker", "errors.required", text("tracker", "Artifact.title")))
            && page.contains("action=\"" + edit + "\"") && page.contains(">kept</textarea>"));
        // The same array with the title filled in; the save redirects to a page showing the new
        // title.
        form[form.length - 1] = "Renamed item";
        call(edit, form);
        assertTrue(call(mLocation.substring(BASE.length())).contains("Renamed item"));
        page = call("/sf/taskmgr/do/createRootTaskGroup/" + p + "/taskmgr", "_xsrftoken", token(), "title", "", "sfsubmit", "Save");
        assertTrue(page, page.contains(text("taskmgr", "errors.required", text("taskmgr", "task_group.title"))));
        // Renaming the tracker folder with an empty title is refused; version 1 is sent as is.
        page = call("/sf/sfmain/do/renameFolder/" + tracker, "_xsrftoken", token(), "version", "1", "title", "", "sfsubmit", "Update");
        assertTrue(page, page.contains(text("sfmain", "errors.required", text("sfmain", "admin.rename_folder.title"))));
    }

    /** Today's site-wide count of the metric in the grid of the day report's data, 0 where no row has one. */
    private int todays(String metric) throws IOException {
        // The date is formatted MM/dd/yyyy in the JVM's default time zone and used as both start
        // and end, so the grid covers one day.
        String today = new java.text.SimpleDateFormat("MM/dd/yyyy").format(new java.util.Date());
        String data = call("/sf/global/do/reportData?request_action=data&report_family=artifact&time_scale=day&start_date="
            + today + "&end_date=" + today);
        // Answers the digits of the last "<metric>":"<digits>" pair in the data, or 0 when there
        // is none: for ..."created":"7"... and metric created it gives 7.
        return Integer.parseInt(data.matches("(?s).*\"" + metric + "\":\"\\d+\".*")
            ? data.replaceAll("(?s).*\"" + metric + "\":\"(\\d+)\".*", "$1") : "0");
    }

    /**
     * A user's project request, opened from its row on the site's project
     * list, is approved on its global page; an unknown one is not found there.
     */
    @Test
    public void aProjectRequestIsViewedAndApprovedOnItsGlobalPage() throws Exception {
        // The request is made through SfmainAccountsUiIT's own session, with its own call(),
        // mStatus and mLocation, apart from this instance's jar.
        SfmainAccountsUiIT web = new SfmainAccountsUiIT();
        // currentTimeMillis keeps the user name unique per run.
        String name = "greq" + System.currentTimeMillis();
        web.createUser(name);
        web.login(name, "Secret123x");
        // The project is created as this new user; the admin list then shows it as a rqst row.
        web.call("/sf/sfmain/do/createProject", "title", "Title " + name, "projectName", name, "description", "d");
        web.loginScmadmin();
        // Finds the row whose checkbox holds a rqst<digits> value and whose next cell is the
        // title, then lazily the first link after it, which opens the request.
        java.util.regex.Matcher row = java.util.regex.Pattern.compile("(?s)value=\"(rqst\\d+)\">\\s*</td>\\s*<td>Title " + name
            + "</td>.*?<a href=\"([^\"]+)\">").matcher(web.call("/sf/sfmain/do/listProjectsAdmin?_pagesize=1000"));
        assertTrue(row.find());
        String request = row.group(1);
        String page = web.call(row.group(2));
        assertTrue(page, page.contains("<td id=\"requestName\">" + name + "</td>"));
        // Approving redirects to listProjectsAdmin, and the new project's member list must include
        // the requester.
        web.call("/sf/global/do/handleProjectRequest", "requestId", request, "selectedAction", "approve");
        assertTrue(web.mLocation, web.mLocation.contains("/sf/sfmain/do/listProjectsAdmin"));
        assertTrue(web.call("/sf/sfmain/do/listProjectMembers/projects." + name).contains(name));
        // An unknown request id answers 404.
        web.call("/sf/global/do/viewProjectRequest/rqst9999999");
        assertEquals(404, web.mStatus);
        // The requester is removed at the end.
        web.call("/sf/sfmain/do/editUsersStatus", "_listItem", name, "sfsubmit", "Remove");
    }

    /** The datamart's site-wide reports count the artifacts made and closed today (the artifact statistics). */
    @Test
    public void siteWideReportsAnswerTheirPageAndReportDataJson() throws Exception {
        loginAndCreateUser("gui1");
        ScheduledJobsIT.trigger("artifactStatisticsJob", "statisticsJobGroup"); // the counts so far include the other tests' items
        // Baselines of today's counts, read right after the job has run, so the assertions below
        // depend only on the difference.
        int created = todays("created");
        int closed = todays("closed");
        String p = projectWithMembers("dm");
        for (String tracker : new String[] {"Bugs", "Features"}) {
            call("/sf/tracker/do/createTracker/" + p + "/tracker", "_xsrftoken", token(), "trackerTitle", tracker,
                "trackerDescription", "x", "sfsubmit", "Save");
            // Lower-casing with Locale.ENGLISH gives tracker.bugs and tracker.features whatever
            // the default locale.
            String create = "/sf/tracker/do/createArtifact/" + p + "/tracker." + tracker.toLowerCase(Locale.ENGLISH);
            String unit = call(create).replaceFirst("(?s).*name=\"estimatedEffortUnit\" value=\"([^\"]*)\".*", "$1");
            call(create, "_xsrftoken", token(), "estimatedEffortUnit", unit, "remainingEffortUnit", unit, "status", "Open",
                "priority", "2", "description", "x", "sfsubmit", "Save", "title", tracker + " item");
        }
        String artifact = p + "/tracker.features/" + call("/sf/tracker/do/listArtifacts/" + p + "/tracker.features")
            .replaceFirst("(?s).*/viewArtifact/[^\"]*/(artf\\d+)\">.*", "$1");
        String view = call("/sf/tracker/do/viewArtifact/" + artifact);
        // Closing posts the artifact's current version and assigned user from its view page, so
        // only status and the comment change.
        call("/sf/tracker/do/viewArtifact/" + artifact, "_xsrftoken", token(), "version",
            view.replaceFirst("(?s).*name=\"version\" value=\"(\\d+)\".*", "$1"), "assignedUser",
            view.replaceFirst("(?s).*name=\"assignedUser\" value=\"([^\"]*)\".*", "$1"), "status", "Closed", "priority", "2",
            "comment", "done", "sfsubmit", "Save");
        ScheduledJobsIT.trigger("artifactStatisticsJob", "statisticsJobGroup");
        // Two artifacts were created and one closed since the baseline: with 5 created and 2
        // closed before, 7 and 3 are expected.
        assertEquals(created + 2, todays("created"));
        assertEquals(closed + 1, todays("closed"));

        String page = call("/sf/global/do/siteWideReports");
        assertEquals(page, 200, mStatus);
        // The reports table must list Artifacts by day and nothing by week.
        assertTrue(page, page.contains("<table border=\"1\" id=\"reports\">") && page.contains("<td>Artifacts by day</td>")
            && !page.contains("by week"));
        // The report id is the last dmrp<digits> in the page's report_id links.
        String report = page.replaceAll("(?s).*report_id=(dmrp\\d+)\">.*", "$1");
        assertTrue(call("/sf/global/do/reportData?request_action=load&report_id=" + report).contains("\"label\":\"Artifacts created\""));
        // A whole year asked for at day scale answers with a week timescale.
        String year = call("/sf/global/do/reportData?request_action=data&report_family=artifact&time_scale=day"
            + "&start_date=01/01/2020&end_date=12/31/2020");
        assertTrue(year, year.contains("\"timescale\":\"week\""));
        // A start date after the end date is refused with badRange.
        assertTrue(call("/sf/global/do/reportData?request_action=data&report_family=artifact&time_scale=day"
            + "&start_date=02/01/2020&end_date=01/01/2020").contains(text("global", "global.site_wide_reports.msg.badRange")));
        // An unknown report id answers exactly this JSON, compared after trim().
        assertEquals("{\"request_action\":\"load\",\"action\":\"error\",\"message\":\"Unknown report id\"}",
            call("/sf/global/do/reportData?request_action=load&report_id=nosuch").trim());
        // An unknown request_action is named in the answer.
        assertTrue(call("/sf/global/do/reportData?request_action=other").contains("Unknown request action: other"));
    }

    /** A group's members are chosen with the user picker (all users, several) beside the members field. */
    @Test
    public void aGroupsMembersComeFromTheUserPicker() throws Exception {
        String alice = loginAndCreateUser("gui1");
        String id = userId(alice);
        String group = "p" + Long.toString(System.nanoTime(), 36);
        assertTrue(call("/sf/ctf-api/users/createGroup", "{\"fullName\":\"" + group + "\",\"description\":\"d\"}").contains("GroupCreatedOk"));
        String page = call("/sf/global/do/viewGroup/" + group);
        // BrowserUiSession.pickerUrl reads the picker address that the page ties to the
        // groupMembers field.
        String picker = BrowserUiSession.pickerUrl(page, "groupMembers");
        // An empty userids search lists the user's id among the foundMultiple choices.
        assertTrue(call(picker, "_xsrftoken", token(), "userids", "", "sfsubmit", "true").contains("name=\"foundMultiple\" value=\"" + id + "\""));
        // Submitting ok hands the choice back; BrowserUiSession.handedBack must give the form
        // name, the field name and the id, separated by spaces.
        String done = call(picker, "_xsrftoken", token(), "userids", id, "sfsubmit", "ok");
        assertEquals(done, "addUsersToGroupForm groupMembers " + id, BrowserUiSession.handedBack(done));
        // The id is then posted in groupMembers, the field the picker handed it back for.
        call("/sf/global/do/addUsersToGroup/" + group, "_xsrftoken", token(), "groupId", page.replaceAll("(?s).*name=\"groupId\" value=\"([^\"]+)\".*", "$1"),
            "groupMembers", id, "sfsubmit", "Add");
        assertEquals(302, mStatus);
        assertTrue(call("/sf/global/do/viewGroup/" + group).contains("viewUser/" + alice));
    }

    /**
     * The site search lists the code hits of a searchable repository that an SCM server's indexer fed (as in
     * CodeSearchIT, each file naming its project) with file, project, repository and the word's line
     * (CodeSearchListController), for a member who may see the repository; a word found nowhere gives the common
     * "No results found.".
     */
    @Test
    public void theSearchListsTheCodeHitsOfAFedRepositoryAndAWordFoundNowhereGivesNoResults() throws Exception {
        // The project is made through REST with nanoTime modulo 10^8, at most eight digits, in its
        // name; its path and id come from the answer.
        String project = JsonApiIT.rest("/foundation/v1/projects", "{\"name\":\"code" + System.nanoTime() % 100000000
            + "\",\"title\":\"Code project\",\"description\":\"d\"}");
        String p = JsonApiIT.field(project, "path"), projectId = JsonApiIT.field(project, "id");
        // gui1 is PUT as a member; loginAndCreateUser also signs this session in.
        rest("projects/" + p + "/" + loginAndCreateUser("gui1"), null);
        // An SCM server of the MOCK_SCM adapter with repository root /cvsroot.
        String system = JsonApiIT.field(JsonApiIT.rest("/scm/v1/servers", "{\"adapterName\":\"MOCK_SCM\",\"title\":\"Code "
            + p + "\",\"description\":\"d\",\"adapterParameters\":{\"RepositoryRootPath\":\"/cvsroot\"}}"), "id");
        String directory = "src" + System.nanoTime() % 100000000;
        // The repository lives in a per-run directory and has search enabled.
        String repository = JsonApiIT.field(JsonApiIT.rest("/scm/v1/projects/" + projectId + "/repositories", "{\"projectId\":\""
            + projectId + "\",\"repositoryDirectory\":\"" + directory + "\",\"title\":\"Sources\",\"description\":\"s\",\"systemId\":\""
            + system + "\",\"searchEnabled\":true}"), "id");
        // Connects to the database directly, with names and credentials from CTF_DB_* environment
        // variables and ctf by default. It sets the repository's stored path to the root joined
        // with its directory, and exactly one row must change.
        try (java.sql.Connection db = java.sql.DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/"
                + System.getenv().getOrDefault("CTF_DB_NAME", "ctf"), System.getenv().getOrDefault("CTF_DB_USER", "ctf"),
                System.getenv().getOrDefault("CTF_DB_PASSWORD", "ctf"));
                java.sql.PreparedStatement update = db.prepareStatement("UPDATE scm_repository SET repository_path = ? WHERE id = ?")) {
            update.setString(1, "/cvsroot/" + directory);
            update.setString(2, repository);
            assertEquals(1, update.executeUpdate());
        }
        // The request key is made by ScmRequestKeyGenerator from the trimmed content of
        // target/integration.secret, and both indexer calls below carry it.
        String key = new com.jalvinex.sf.server.integration.scm.soap.ScmRequestKeyGenerator(new String(
            Files.readAllBytes(Paths.get("target/integration.secret")), StandardCharsets.UTF_8).trim()).createKeyString();
        // Registers the server's repositories with the code index; 200 is required.
        JsonApiIT.rest("POST", "/codesearchindex/v1/" + system + "/repositories", "{\"requestKey\":\"" + key + "\"}", 200);
        // One file document as escaped text inside the actions JSON string. An index action line
        // for id <repository>:lib/Gear.java comes first, then the document line with repository
        // <system>_<directory> and the content the search looks for; each line ends in an escaped
        // newline.
        String file = "{\\\"index\\\":{\\\"_type\\\":\\\"file\\\",\\\"_id\\\":\\\"" + repository + ":lib/Gear.java\\\"}}\\n{\\\"repository\\\":\\\""
            + system + "_" + directory + "\\\",\\\"projectId\\\":\\\"" + projectId + "\\\",\\\"repositoryId\\\":\\\"" + repository
            + "\\\",\\\"ref\\\":\\\"default\\\",\\\"path\\\":\\\"lib/Gear.java\\\",\\\"extension\\\":\\\"java\\\",\\\"size\\\":30,"
            + "\\\"sha\\\":\\\"s1\\\",\\\"content\\\":\\\"class Gear { int sprocketTeeth; }\\\"}\\n";
        // The document is indexed under the server, the directory and the default ref, with a
        // commit id.
        JsonApiIT.rest("POST", "/codesearchindex/v1/index/" + system + "/" + directory + "/default", "{\"requestKey\":\"" + key
            + "\",\"actions\":\"" + file + "\",\"commitId\":\"c1\"}", 200);
        // Back in the browser session, the permission page is fetched before the role posts.
        call("/sf/rbac/do/permissionAdmin/" + p);
        call("/sf/rbac/do/createRole/" + p, "_xsrftoken", token(), "title", "Readers", "sfsubmit", "Save");
        String role = mLocation.replaceAll(".*roleid=(role\\d+).*", "$1");
        call("/sf/rbac/do/editRole/" + p, "_xsrftoken", token(), "roleid", role, "fgpSettingMaxIndex", "-1", "sfsubmit", "Edit",
            "_listItem", "scm_view__wildcard__wildcard");
        call("/sf/rbac/do/addUsersToRole/" + p, "_xsrftoken", token(), "roleid", role, "usernames", userId("gui1"), "sfsubmit", "Add");
        String hits = "";
        // Retries the search up to 20 times with 500 ms pauses, about ten seconds in all, until
        // Gear.java shows in bold in the hits; each round signs in again as gui1 through search().
        for (int i = 0; i < 20 && !hits.contains("<b>Gear.java</b>"); i++) {
            Thread.sleep(500);
            for (String location = search("gui1", "sprocketTeeth", "Scm"); location != null; location = mLocation) {
                hits = call(location.substring(BASE.length()));
            }
        }
        // The hit must show the file, the project link, the repository path with its adapter, the
        // file path, and the line with the word in <em>.
        assertTrue(hits, hits.contains("<b>Gear.java</b>") && hits.contains(">Code project</a>") && hits.contains(p + "/scm.sources (MOCK_SCM)")
            && hits.contains("<br>lib/Gear.java") && hits.contains("class Gear { int <em>sprocketTeeth</em>; }"));
        // A word made of nowhere and nanoTime occurs in no file, so the list has a single row with
        // the common no-results text.
        for (String location = search("gui1", "nowhere" + System.nanoTime(), "Scm"); location != null; location = mLocation) {
            hits = call(location.substring(BASE.length()));
        }
        assertTrue(hits, hits.contains("<table border=\"1\" id=\"codeSearchList\">\n  <tr><td colspan=\"1\">"
            + text("common", "error.no-results-found") + "</td></tr>"));
    }

    /** A site search with every application that the form offers ticked leads to the results. */
    @Test
    public void aSiteSearchWithEveryOfferedApplicationTickedLeadsToTheResults() throws Exception {
        String user = loginAndCreateUser("gui1");
        // gui1 is signed in, so the form offers the applications open to that user.
        mCookies.clear();
        call("/sf/ctf-api/main/login", "{\"username\":\"" + user + "\",\"password\":\"Passw0rd!23\"}");
        java.util.List<String> offered = new java.util.ArrayList<String>();
        // Collects every applications checkbox value from the form in page order.
        java.util.regex.Matcher box = java.util.regex.Pattern.compile("name=\"applications\" value=\"(\\w+)\"").matcher(call("/sf/search/do/search"));
        while (box.find()) {
            offered.add(box.group(1));
        }
        // The user name itself is the term, and the search must redirect.
        String results = search(user, user, offered.toArray(new String[0]));
        assertEquals(offered.toString(), 302, mStatus);
        for (String location = results; location != null; location = mLocation) {
            call(location.substring(BASE.length()));
        }
        // The User results page for this key must list the user name after its link.
        String page = call(results.substring(BASE.length()).replaceAll("/results/(\\w+)/.*", "/results/$1/User"));
        assertTrue(page, page.contains("</a> " + user + " "));
    }

    /**
     * While new accounts need approval (a site setting the test support service sets), a
     * sign-up is opened from its row on the pending account requests and approved on its own page, where an approval
     * without a licence type shows the code's message.
     */
    @Test
    public void anAccountRequestIsOpenedFromThePendingListAndApprovedOnItsPage() throws Exception {
        String name = "acr" + Long.toString(System.nanoTime(), 36);
        // The setting is switched off in finally, so a failing sign-up does not leave approval
        // required for later tests.
        JsonApiIT.approveNewUserAccounts(true);
        try {
            // The sign-up runs without a session: empty jar, GET of the form, then the post.
            mCookies.clear();
            call("/sf/sfmain/do/createUser");
            call("/sf/sfmain/do/createUser", "_xsrftoken", token(), "username", name, "email", name + "@users.localhost", "fullName",
                "Asking " + name, "password", "Secret123x", "confirmPassword", "Secret123x", "localeString", "en", "sfsubmit", "Create");
        } finally {
            JsonApiIT.approveNewUserAccounts(false);
        }
        loginAndCreateUser("gui1");
        // Pending requests sit on a tab of the users admin list; its link and then the request
        // link for this name are followed.
        String users = call("/sf/sfmain/do/listUsersAdmin");
        String pending = call(users.replaceFirst("(?s).*href=\"(/sf/sfmain/do/listUsersAdmin\\?selectedTab=pendingUsers)\".*", "$1"));
        String page = call(pending.replaceFirst("(?s).*href=\"(/sf/global/do/viewUserRequest/rqst\\d+)\">" + name + "<.*", "$1"));
        assertTrue(page, page.contains("<td id=\"requestStatus\">Pending</td>"));
        // The request page's own post form has the request address as its action.
        String form = page.replaceFirst("(?s).*<form method=\"post\" action=\"(/sf/global/do/viewUserRequest/rqst\\d+)\">.*", "$1");
        // Approving without a licence type answers the page again with error.empty.licenseType.
        String refused = call(form, "_xsrftoken", token(), "selectedAction", "approve", "comment", "", "sfsubmit", "Save");
        assertTrue(refused, refused.contains(text("global", "error.empty.licenseType")));
        // With ALM the approval redirects to a page naming the user in the approval message; the
        // user is then removed.
        call(form, "_xsrftoken", token(), "selectedAction", "approve", "licenseType", "ALM", "comment", "welcome", "sfsubmit", "Save");
        assertEquals(302, mStatus);
        assertTrue(call(mLocation.substring(BASE.length())).contains(text("sfmain", "list_users_admin.message.approve.success", name)));
        call("/sf/sfmain/do/editUsersStatus", "_xsrftoken", token(), "_listItem", name, "sfsubmit", "Remove");
    }

    /**
     * A member's repository and replica requests on a system
     * that needs approval are opened from their rows on the external systems page; the repository request is approved
     * and the replica request rejected on their own pages.
     */
    @Test
    public void scmRequestsAreOpenedFromTheExternalSystemsPageAndHandledOnTheirPages() throws Exception {
        String p = projectWithMembers("scq");
        // substring(12) drops the first twelve characters of the path, projects. and three more,
        // to build a short name. The system port is 8280 plus OFFSET.
        String name = "q" + p.substring(12), port = String.valueOf(8280 + JobsIT.OFFSET);
        // A system that has RequireApproval true, so repository and replica requests wait for the
        // super user.
        call("/sf/sfmain/do/createSystem", "_xsrftoken", token(), "adapterType", "Subversion", "title", "Svn " + name, "description", "d",
            "value(HostName)", "localhost", "value(HostPort)", port, "value(HostSSL)", "false", "value(RepositoryRootPath)", "/svnroot",
            "value(RepositoryBaseUrl)", "http://localhost/svn", "value(ScmViewerUrl)", "http://localhost:" + port + "/viewvc",
            "value(RequireApproval)", "true", "sfsubmit", "Save");
        String system = call("/sf/sfmain/do/listSystems").replaceAll("(?s).*value=\"(exsy\\d+)\"></td><td>Svn " + name + "<.*", "$1");
        // A role with view and admin rights on SCM goes to gui1, who then asks for a repository on
        // the new system.
        call("/sf/rbac/do/createRole/" + p, "_xsrftoken", token(), "title", "Coders", "sfsubmit", "Save");
        String role = mLocation.replaceAll(".*roleid=(role\\d+).*", "$1");
        call("/sf/rbac/do/editRole/" + p, "_xsrftoken", token(), "roleid", role, "fgpSettingMaxIndex", "-1", "sfsubmit", "Edit",
            "_listItem", "scm_view__wildcard__wildcard", "_listItem", "scm_admin__wildcard__wildcard");
        call("/sf/rbac/do/addUsersToRole/" + p, "_xsrftoken", token(), "roleid", role, "usernames", userId("gui1"), "sfsubmit", "Add");
        // gui1's own session files the repository request: GET of the form, then the post.
        mCookies.clear();
        call("/sf/ctf-api/main/login", "{\"username\":\"gui1\",\"password\":\"Passw0rd!23\"}");
        call("/sf/scm/do/createRepository/" + p + "/scm");
        call("/sf/scm/do/createRepository/" + p + "/scm", "_xsrftoken", token(), "systemId", system, "repositoryName", name, "title",
            "Asked " + name, "sfsubmit", "Save");
        // The replica request goes through the SCM REST API with a bearer token that
        // SoapJobsIT.token gets for gui1 by password grant. Writing the body after setDoOutput
        // makes HttpURLConnection send it as a POST.
        HttpURLConnection c = (HttpURLConnection) new URL(BASE + "/ctfrest/scm/v1/servers/" + system + "/replicas").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Authorization", "Bearer " + SoapJobsIT.token("api-client",
            "grant_type=password&username=gui1&password=Passw0rd!23&scope=urn:ctf:services:ctf"));
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(("{\"title\":\"m" + name + "\",\"description\":\"d\",\"hostname\":\"m" + name + ".localhost\",\"consolePort\":8881,"
                + "\"port\":3690,\"ssl\":false,\"contextPath\":\"/v\"}").getBytes(StandardCharsets.UTF_8));
        }
        // 201 means the replica request was taken.
        assertEquals(201, c.getResponseCode());
        // Back to the super user to handle both requests.
        mCookies.clear();
        loginAndCreateUser("gui1");
        String systems = call("/sf/sfmain/do/listSystems");
        // Each row holds the systems tab, the request view action, the name on its link, the
        // handling action, the selectedAction value, and the message expected after the redirect.
        // The repository request is approved and the replica request rejected.
        String[][] requests = {{"integrationRequests", "viewRepositoryRequest", name, "handleRepositoryRequest", "Approve",
            text("scm", "view_repository_request.message.approve.success", "Asked " + name)}, {"replicaRequests", "viewReplicaRequest",
            "m" + name, "handleReplicaRequest", "Reject", text("scm", "view_replica_request.message.reject.success", "m" + name)}};
        for (String[] r : requests) {
            // Opens the tab, then the request link showing the row's name, checks the name cell,
            // and posts the request id read from the page with the chosen action.
            String tab = call(systems.replaceFirst("(?s).*href=\"(/sf/sfmain/do/listSystems\\?selectedTab=" + r[0] + ")\".*", "$1"));
            String page = call(tab.replaceFirst("(?s).*href=\"(/sf/global/do/" + r[1] + "/rqst\\d+)\">" + r[2] + "<.*", "$1"));
            assertTrue(page, page.contains("<td id=\"requestName\">" + r[2] + "</td>"));
            call("/sf/global/do/" + r[3], "_xsrftoken", token(), "requestId", after(page, "name=\"requestId\" value=\""), "selectedAction",
                r[4], "comment", "", "sfsubmit", "Save");
            assertTrue(call(mLocation.substring(BASE.length())).contains(r[5]));
        }
    }

    /** The results that the menu bar's search form of the page leads to, posted as a browser posts it: the term in the application. */
    private String searchBox(String page, String term, String application) throws IOException {
        // Matches the page's searchBox form: group 1 is its action, group 2 the options of the
        // applications select, and group 3 the submit button's value, which is posted back as
        // sfsubmit as a browser would.
        java.util.regex.Matcher box = java.util.regex.Pattern.compile("(?s)<form id=\"searchBox\" method=\"post\" action=\"([^\"]+)\">.*?"
            + "<select name=\"applications\">(.*?)</select>\\s*<input type=\"submit\" name=\"sfsubmit\" value=\"([^\"]+)\">").matcher(page);
        // The requested application must be one of the options.
        assertTrue(page, box.find() && box.group(2).contains("<option value=\"" + application + "\""));
        call(box.group(1), "_xsrftoken", token(), "term", term, "applications", application, "sfsubmit", box.group(3));
        assertEquals(302, mStatus);
        String results = null;
        // Follows the redirect chain and answers the body of the last page.
        for (String location = mLocation; location != null; location = mLocation) {
            results = call(location.substring(BASE.length()));
        }
        return results;
    }

    /** The menu bar of the home page, a project page and a site administration page searches the site. */
    @Test
    public void theMenuBarSearchesFromTheHomeAProjectAndASiteAdministrationPage() throws Exception {
        String p = projectWithMembers("mbs");
        // A new super user with a base 36 nanoTime name is created, and only that account runs the
        // three searches.
        String admin = "mbs" + Long.toString(System.nanoTime(), 36);
        call("/sf/sfmain/do/createUser", "_xsrftoken", token(), "username", admin, "email", admin + "@users.localhost", "fullName", "Finder "
            + admin, "password", "Secret123x", "confirmPassword", "Secret123x", "localeString", "en", "ngLicenseTypes", "ALM", "superUser", "on",
            "sfsubmit", "Create");
        // finally removes the account whatever the searches do. It signs scmadmin back in from an
        // empty jar and fetches the users list before posting the removal.
        try {
            mCookies.clear();
            call("/sf/ctf-api/main/login", "{\"username\":\"" + admin + "\",\"password\":\"Secret123x\"}");
            String home = call("/sf/sfmain/do/home");
            // substring(9) drops projects., leaving the project name that the search term and its
            // result row use.
            String results = searchBox(home, p.substring(9), "Project");
            assertTrue(results, results.contains("<td>Project " + p.substring(9) + "</td>"));
            results = searchBox(call("/sf/sfmain/do/viewProject/" + p), "gui2", "User");
            assertTrue(results, results.contains("</a> gui2 "));
            // The site administration page is reached by the siteAdmin link on the home page;
            // searching there for the admin's own name must list it.
            results = searchBox(call(home.replaceFirst("(?s).*id=\"siteAdmin\" href=\"([^\"]+)\".*", "$1")), admin, "User");
            assertTrue(results, results.contains("</a> " + admin + " "));
        } finally {
            mCookies.clear();
            loginAndCreateUser("gui1");
            call("/sf/sfmain/do/listUsersAdmin");
            call("/sf/sfmain/do/editUsersStatus", "_xsrftoken", token(), "_listItem", admin, "sfsubmit", "Remove");
        }
    }
}
