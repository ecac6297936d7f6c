/*
 * Drives the account, project-membership and licence pages the way a browser does, over plain
 * HttpURLConnection requests that share one hand-kept cookie map. Each call stores the status code
 * and Location of its response in fields the test reads next. Redirects are never followed, so a
 * test checks where a form sends it and then fetches that path itself. Reset codes are read
 * straight from the POP3 port, and other mailed links are read through MailIT.takeMails with a
 * poll. Tests make users with clock-based names, and most end by logging in as scmadmin and
 * removing them.
 */
package com.galroto.ctf.deploy;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * The sfmain account pages of sfmain-accounts.xml as a browser drives them: user creation and the password reset
 * by mail, the mail read from GreenMail over POP3; several users at once and their status. SfmainUiIT
 * drives its pages through these calls.
 */
public class SfmainAccountsUiIT {

    private static final String BASE = "http://localhost:" + (8080 + JobsIT.OFFSET);

    /**
     * Cookie name to value in insertion order; a Set-Cookie for a known name replaces its value,
     * and login empties the map to begin a new session.
     */
    final Map<String, String> mCookies = new LinkedHashMap<String, String>();

    /**
     * Status code of the latest call.
     */
    int mStatus;

    /**
     * Location header of the latest call, null when the response has none; tests cut BASE off it
     * to fetch the target.
     */
    String mLocation;

    /** GET, or POST of the form fields (name, value, ...) with the session's token; no redirect is followed. */
    String call(String path, String... form) throws IOException {
        // Redirects are left unfollowed so a 302 reaches the test with its Location.
        HttpURLConnection c = (HttpURLConnection) new URL(BASE + path).openConnection();
        c.setInstanceFollowRedirects(false);
        StringBuilder cookies = new StringBuilder();
        for (Map.Entry<String, String> cookie : mCookies.entrySet()) {
            cookies.append(cookies.length() == 0 ? "" : "; ").append(cookie.getKey()).append('=').append(cookie.getValue());
        }
        // Sent on every request, as an empty header when no cookie is held yet.
        c.setRequestProperty("Cookie", cookies.toString());
        c.setRequestProperty("Referer", BASE + "/sf/");
        if (form.length > 0) {
            // The token comes from the cookie map, so a POST needs an earlier GET in the same
            // session; with no such cookie the body carries the text null.
            StringBuilder body = new StringBuilder("_xsrftoken=" + mCookies.get("_xsrftoken"));
            // A form without sfsubmit gets sfsubmit=x, so callers name it only when a page needs a
            // value such as Save or Remove. The check looks at every element, names and values
            // alike.
            if (!java.util.Arrays.asList(form).contains("sfsubmit")) {
                body.append("&sfsubmit=x");
            }
            for (int i = 0; i < form.length; i += 2) {
                body.append('&').append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
            }
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(UTF_8));
            }
        }
        // Reading the code sends the request; status and Location are saved before the body is
        // read.
        mStatus = c.getResponseCode();
        mLocation = c.getHeaderField("Location");
        for (Map.Entry<String, java.util.List<String>> header : c.getHeaderFields().entrySet()) {
            if ("Set-Cookie".equalsIgnoreCase(header.getKey())) {
                for (String cookie : header.getValue()) {
                    // Only the name=value before the first semicolon is kept, split at the first
                    // equals sign: JSESSIONID=ab=c; Path=/ stores JSESSIONID with value ab=c.
                    String pair = cookie.split(";", 2)[0];
                    mCookies.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
                }
            }
        }
        // Statuses of 400 and above are read from the error stream, which may be null, and the
        // caller then gets an empty string.
        try (InputStream in = mStatus < 400 ? c.getInputStream() : c.getErrorStream()) {
            return in == null ? "" : new String(in.readAllBytes(), UTF_8);
        }
    }

    static String text(String key, Object... args) {
        // Expected texts are built from the same English bundles the pages use, so the asserts
        // follow the wording there.
        String pattern = ResourceBundle.getBundle("strings/sfmain", Locale.ENGLISH).getString(key);
        // args fill the pattern's numbered placeholders in order, as with create_user.confirm_mail
        // and the new address.
        return new java.text.MessageFormat(pattern, Locale.ENGLISH).format(args);
    }

    void login(String username, String password) throws IOException {
        // Emptying the map drops the previous user's session; the GET then gives fresh cookies and
        // a token for the login POST, which gets sfsubmit=x added.
        mCookies.clear();
        call("/sf/sfmain/do/login");
        call("/sf/sfmain/do/login", "username", username, "password", password);
    }

    void loginScmadmin() throws IOException {
        // Trimmed so the newline at the file's end is not sent as part of the password.
        login("scmadmin", new String(Files.readAllBytes(Paths.get("target/scmadmin.password")), UTF_8).trim());
    }

    String createUser(String username) throws IOException {
        // Leaves the session logged in as scmadmin, which later calls in the tests rely on for
        // admin pages.
        loginScmadmin();
        // Every created user has password Secret123x and the address <name>@users.localhost, which
        // the login and mail steps below assume; the page body is returned for tests that expect a
        // refusal.
        return call("/sf/sfmain/do/createUser", "username", username, "email", username + "@users.localhost",
            "fullName", "Test " + username, "password", "Secret123x", "confirmPassword", "Secret123x",
            "localeString", "en", "ngLicenseTypes", "DEVOPS");
    }

    /** The reset code of the newest mail with one in a GreenMail mailbox, waiting up to 10 s for it to arrive. */
    /**
     * Sets the user's password through the password reset by mail, as the user does from the login page (the older mails
     * of the address taken first, so that the code read is the one this reset sends).
     */
    static void resetPasswordByMail(String username, String address, String password) throws Exception {
        // Runs through a new BrowserUiSession rather than any instance of this class, and the code
        // is read only after the forgot-password POST has gone out.
        MailIT.takeMails(address);
        BrowserUiSession web = new BrowserUiSession() { };
        web.call("/sf/sfmain/do/forgotPassword");
        web.call("/sf/sfmain/do/forgotPassword", "username", username, "sfsubmit", "Send");
        String code = lastResetCode(address);
        // The reset page is opened with the code in its query before the new password is posted
        // with that code.
        web.call("/sf/sfmain/do/resetPassword?username=" + username + "&hashcode=" + code);
        web.call("/sf/sfmain/do/resetPassword", "username", username, "hashCode", code, "password", password,
            "passwordRetype", password, "sfsubmit", "Update");
    }

    static String lastResetCode(String address) throws Exception {
        // Up to 20 attempts 500 ms apart, about 9.5 s of waiting. An AssertionError (no mail yet,
        // or none with a code) is retried and the last one is rethrown, while an IOException ends
        // the wait at once.
        for (int attempt = 1; ; attempt++) {
            try {
                return readResetCode(address);
            } catch (AssertionError e) {
                if (attempt == 20) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
    }

    private static String readResetCode(String address) throws IOException {
        // A new connection per attempt, so each read sees the mailbox as it is now; the port is
        // 3110 shifted by JobsIT.OFFSET.
        try (Socket socket = new Socket("localhost", 3110 + JobsIT.OFFSET)) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), UTF_8));
            Writer out = new OutputStreamWriter(socket.getOutputStream(), UTF_8);
            // A null command only reads the server's greeting line.
            pop3(in, out, null);
            pop3(in, out, "USER " + address);
            pop3(in, out, "PASS any");
            // STAT answers +OK <count> <size>, so +OK 3 4521 gives 3 messages.
            int count = Integer.parseInt(pop3(in, out, "STAT").split(" ")[1]);
            // No mail fails the attempt, which lastResetCode retries.
            assertTrue(address + " has no mail", count > 0);
            // the newest mail with a code: the welcome mail of a new user may arrive after the reset mail
            for (int i = count; i > 0; i--) {
                // No DELE is sent, so every later read sees these messages again.
                pop3(in, out, "RETR " + i);
                StringBuilder mail = new StringBuilder();
                // A multi-line RETR answer ends at a line holding only a dot.
                for (String line = in.readLine(); !".".equals(line); line = in.readLine()) {
                    mail.append(line).append('\n');
                }
                // Dropping =\n joins quoted-printable soft line breaks, so a code split across
                // lines is read whole; the code is the first run of non-space characters after
                // code: .
                Matcher code = Pattern.compile("code: (\\S+)").matcher(mail.toString().replace("=\n", ""));
                if (code.find()) {
                    // QUIT is sent only on success; on the failure paths the socket closes without
                    // it.
                    pop3(in, out, "QUIT");
                    return code.group(1);
                }
            }
            // Also retried by lastResetCode, since it is an AssertionError.
            throw new AssertionError(address + " has no mail with a code");
        }
    }

    /**
     * Writes the command with CRLF and flushes before reading, and fails on any reply not starting
     * with +OK; the failure message carries both command and reply.
     */
    private static String pop3(BufferedReader in, Writer out, String command) throws IOException {
        if (command != null) {
            out.write(command + "\r\n");
            out.flush();
        }
        String reply = in.readLine();
        assertTrue(command + ": " + reply, reply.startsWith("+OK"));
        return reply;
    }

    @Test
    public void aForgottenPasswordIsResetThroughTheMailedCodeAndTheUserLogsInWithTheNewOne() throws Exception {
        // Clock milliseconds mod 10^8 keep at most eight digits, e.g. 1234567890123 gives
        // reset67890123.
        String username = "reset" + (System.currentTimeMillis() % 100000000L);
        createUser(username);
        // Creation ends in a redirect to the user list.
        assertEquals(302, mStatus);
        assertTrue(mLocation, mLocation.contains("/sf/sfmain/do/listUsersAdmin"));
        // From here on the requests come from a visitor with no session.
        mCookies.clear();
        call("/sf/sfmain/do/forgotPassword");
        // The forgot-password POST sends only the username.
        String sent = call("/sf/sfmain/do/forgotPassword", "username", username);
        // The sent page must say the mail went out and hold the code form, with the username
        // filled in and a hashcode field.
        assertTrue(sent, sent.contains(text("forgot_password.sent")) && sent.contains("name=\"username\" value=\"" + username + "\"")
            && sent.contains("name=\"hashcode\""));
        String code = lastResetCode(username + "@users.localhost");
        // the sent page's form opens resetPassword with the username and the code typed into it
        String reset = sent.replaceFirst("(?s).*<form method=\"get\" action=\"([^\"]+)\" id=\"resetPasswordCodeForm\">.*", "$1");
        // The form's action is opened as a GET with the username and the code, as a browser
        // submitting it would.
        assertTrue(call(reset + "?username=" + username + "&hashcode=" + code).contains("id=\"resetPasswordForm\""));
        // A mismatched retype must be refused; the same code is posted again below, so the refusal
        // must leave it usable.
        String page = call("/sf/sfmain/do/resetPassword", "username", username, "hashCode", code, "password", "NewPass123y",
            "passwordRetype", "Other123y");
        assertTrue(page, page.contains(text("error.password-mismatch")));
        call("/sf/sfmain/do/resetPassword", "username", username, "hashCode", code, "password", "NewPass123y",
            "passwordRetype", "NewPass123y");
        // A good reset redirects to the login page.
        assertTrue(mLocation, mLocation.endsWith("/sf/sfmain/do/login"));
        login(username, "NewPass123y");
        // The new password reaches home; the old one leaves the login page at 200, with no
        // redirect.
        assertTrue(mLocation, mLocation.endsWith("/sf/sfmain/do/home"));
        login(username, "Secret123x");
        assertEquals(200, mStatus);
        // Removal as scmadmin cleans up the user.
        loginScmadmin();
        call("/sf/sfmain/do/editUsersStatus", "_listItem", username, "sfsubmit", "Remove");
    }

    @Test
    public void aUsersOwnNewAddressWaitsForTheMailedLinkThatConfirmsIt() throws Exception {
        String username = "mail" + (System.currentTimeMillis() % 100000000L);
        // An address apart from the one createUser sets, so the confirmation mail lands in its own
        // mailbox.
        String address = username + "@new.example";
        createUser(username);
        login(username, "Secret123x");
        // The edit form carries a version field that must be posted back; (?s) lets the pattern
        // cross lines, e.g. value="7" gives 7.
        String version = call("/sf/global/do/editUser/" + username).replaceFirst("(?s).*name=\"version\" value=\"(\\d+)\".*", "$1");
        // Posted by the user himself, still logged in from the login above.
        call("/sf/global/do/editUser", "username", username, "version", version, "status", "Active", "ngLicenseTypes", "DEVOPS",
            "fullName", "Test " + username, "email", address, "localeString", "en", "timeZone", "Etc/UTC",
            "userDatePattern", "MM/dd/yyyy", "userTimePattern", "hh:mm a", "sfsubmit", "Save");
        // Follows the save's redirect; this expects Location to start with BASE.
        String page = call(mLocation.substring(BASE.length()));
        // Until it is confirmed, the page shows the old address with the new one in parentheses.
        assertTrue(page, page.contains(ResourceBundle.getBundle("strings/global", Locale.ENGLISH).getString("edit_user.email.message.success"))
            && page.contains("E-mail: " + username + "@users.localhost (" + address + ")"));
        String mail = "";
        // Polls up to 20 times with 500 ms after each round and stops once hashcode= appears; soft
        // breaks are joined and =3D decoded to =, so hashcode=3Dab1 reads hashcode=ab1.
        for (int i = 0; i < 20 && !mail.contains("hashcode="); i++, Thread.sleep(500)) {
            mail += String.join("\n", MailIT.takeMails(address)).replace("=\n", "").replace("=3D", "=");
        }
        // The link must name this user; \w+ takes the code up to the first non-word character.
        Matcher link = Pattern.compile("/sf/sfmain/do/confirmEmail\\?username=" + username + "&hashcode=\\w+").matcher(mail);
        assertTrue(mail, link.find());
        // A made-up code is refused while the user's session is still open.
        assertTrue(call("/sf/sfmain/do/confirmEmail?username=" + username + "&hashcode=wrong").contains(text("confirm_email.failed")));
        // The mailed link is then opened without any session.
        mCookies.clear();
        call(link.group());
        // Confirmation redirects to a page that reports success.
        assertTrue(call(mLocation.substring(BASE.length())).contains(text("sfmain.confirm_email.success")));
        login(username, "Secret123x");
        // After confirming, the new address comes first on the profile.
        assertTrue(call("/sf/global/do/viewUser/" + username).contains("E-mail: " + address + " ("));
        loginScmadmin();
        call("/sf/sfmain/do/editUsersStatus", "_listItem", username, "sfsubmit", "Remove");
    }

    @Test
    public void aVisitorSignsUpWithALicenceTypeThePageOffers() throws Exception {
        String username = "visit" + (System.currentTimeMillis() % 100000000L);
        // The sign-up page, seen with no session, must offer the DEVOPS box; this GET also gives
        // the token for the POSTs.
        assertTrue(call("/sf/sfmain/do/createUser").contains("name=\"ngLicenseTypes\" value=\"DEVOPS\""));
        String[] form = {"username", username, "email", username + "@users.localhost", "fullName", "Visitor " + username,
            "password", "Secret123x", "confirmPassword", "Secret123x", "localeString", "en", "ngLicenseTypes", "DEVOPS"};
        // copyOf drops the last pair, ngLicenseTypes and DEVOPS, leaving 12 of the 14 entries, so
        // the form goes without a licence type.
        String page = call("/sf/sfmain/do/createUser", java.util.Arrays.copyOf(form, form.length - 2));
        assertTrue(page, page.contains(text("error.empty.licenseType")));
        page = call("/sf/sfmain/do/createUser", form);
        // The full form succeeds with a page asking the visitor to confirm by mail at that
        // address.
        assertTrue(page, page.contains(text("create_user.confirm_mail", username + "@users.localhost")));
        // Logging in as scmadmin drops the visitor's cookies before the removal.
        loginScmadmin();
        call("/sf/sfmain/do/editUsersStatus", "_listItem", username, "sfsubmit", "Remove");
    }

    @Test
    public void aVisitorConfirmsTheAccountThroughTheLinkOfTheWelcomeMail() throws Exception {
        String username = "conf" + (System.currentTimeMillis() % 100000000L);
        // The GET gives the visitor session its token for the sign-up POST.
        call("/sf/sfmain/do/createUser");
        call("/sf/sfmain/do/createUser", "username", username, "email", username + "@users.localhost", "fullName", "Visitor " + username,
            "password", "Secret123x", "confirmPassword", "Secret123x", "localeString", "en", "ngLicenseTypes", "DEVOPS");
        String mail = "";
        // Same poll as for the address change, here for the welcome mail's confirmUser link.
        for (int i = 0; i < 20 && !mail.contains("hashcode="); i++, Thread.sleep(500)) {
            mail += String.join("\n", MailIT.takeMails(username + "@users.localhost")).replace("=\n", "").replace("=3D", "=");
        }
        Matcher link = Pattern.compile("/sf/sfmain/do/confirmUser\\?username=" + username + "&hashcode=\\w+").matcher(mail);
        assertTrue(mail, link.find());
        // A wrong code is refused before the real link is used.
        assertTrue(call("/sf/sfmain/do/confirmUser?username=" + username + "&hashcode=wrong").contains(text("confirm_user.failed")));
        mCookies.clear();
        call(link.group());
        // Confirming redirects to login, after which the new account can sign in.
        assertTrue(mLocation, mLocation.endsWith("/sf/sfmain/do/login"));
        login(username, "Secret123x");
        assertTrue(mLocation, mLocation.endsWith("/sf/sfmain/do/home"));
        loginScmadmin();
        call("/sf/sfmain/do/editUsersStatus", "_listItem", username, "sfsubmit", "Remove");
    }

    @Test
    public void aResetWithAWrongCodeShowsTheFailurePage() throws Exception {
        // The first GET only gathers the session cookies; the second, sent with them, is the one
        // checked.
        call("/sf/sfmain/do/resetPassword?username=admin&hashcode=wrong");
        assertTrue(text("reset_password.failed"), call("/sf/sfmain/do/resetPassword?username=admin&hashcode=wrong")
            .contains(text("reset_password.failed")));
    }

    @Test
    public void theAdministratorsResetMailGoesToAdmin() throws Exception {
        // As above, a first GET sets the cookies before the page is checked.
        call("/sf/sfmain/do/forgotAdminPassword");
        assertTrue(call("/sf/sfmain/do/forgotAdminPassword").contains("forgotAdminPasswordForm"));
        // Any form makes call POST; x=y is a filler pair, so the POST carries only the token, the
        // filler and sfsubmit=x.
        call("/sf/sfmain/do/forgotAdminPassword", "x", "y");
        // The mail goes to admin@localhost, and its newest code opens the reset form; no new
        // password is posted.
        String code = lastResetCode("admin@localhost");
        String page = call("/sf/sfmain/do/resetPassword?username=admin&hashcode=" + code);
        assertTrue(page, page.contains("resetPasswordForm"));
    }

    @Test
    public void aUserNameTheCodeRejectsShowsItsMessage() throws Exception {
        // The space and ! make a name the page refuses: it answers 200 with the form and the
        // message filled with the name, not with a redirect.
        String page = createUser("bad name!");
        assertEquals(200, mStatus);
        assertTrue(page, page.contains(text("error.invalid-username", "bad name!")));
    }

    @Test
    public void twoUsersCreatedAtOnceAreListedFoundDeactivatedAndRemoved() throws Exception {
        // Both names come from clock reads that may match, so only the prefixes keep them apart.
        String a = "multa" + (System.currentTimeMillis() % 100000000L);
        String b = "multb" + (System.currentTimeMillis() % 100000000L);
        loginScmadmin();
        // One line per user, split by \n: name, address, quoted full name, and for b a trailing
        // Restricted.
        call("/sf/sfmain/do/createMultipleUser", "users", a + " " + a + "@users.example \"Multi A\"\n" + b + " " + b
            + "@users.example \"Multi B\" Restricted", "ngLicenseTypes", "DEVOPS");
        assertTrue(mLocation, mLocation.contains("/sf/sfmain/do/listUsersAdmin"));
        // A page size of 1000 keeps both new users on the one page read.
        String list = call("/sf/sfmain/do/listUsersAdmin?_pagesize=1000");
        assertTrue(list, list.contains(a) && list.contains(b));
        assertTrue(call("/sf/sfmain/do/searchUsers", "match", a).contains("Multi A"));
        // Deactivation answers with a page, not a redirect, holding the message for b.
        String page = call("/sf/sfmain/do/editUsersStatus", "_listItem", b, "sfsubmit", "Deactivate");
        assertTrue(page, page.contains(text("edit_users_status.message.deactivated.success", b)));
        // Two _listItem pairs remove both users in one POST; the message is checked for a only.
        page = call("/sf/sfmain/do/editUsersStatus", "_listItem", a, "_listItem", b, "sfsubmit", "Remove");
        assertTrue(page, page.contains(text("edit_users_status.message.removed.success", a)));
    }

    @Test
    public void aLineWithoutQuotesAroundASpacedNameIsRefusedWithTheCodesMessage() throws Exception {
        loginScmadmin();
        // The full name Line X Y Z W has spaces and no quotes.
        String page = call("/sf/sfmain/do/createMultipleUser", "users", "linex linex@users.example Line X Y Z W",
            "ngLicenseTypes", "ALM");
        String pattern = ResourceBundle.getBundle("strings/global", Locale.ENGLISH).getString("error.invalid-usersformat");
        // The message is compared from just after its first placeholder, since the text filled in
        // there is not known; a pattern A {0} B would be checked as " B".
        assertTrue(page, page.contains(pattern.substring(pattern.indexOf('}') + 1)));
    }

    /**
     * A member made with DEVOPS (no discussions) is refused the project's forums and has no Discussions tab; made
     * ALM on the change-licence-type page, he has both at his next login; made DEVOPS again on his edit page (whose boxes
     * show ALM, and which wants one ticked), he is refused them again. The user is removed (a trial seat).
     */
    @Test
    public void aMembersNewLicenceTypeHoldsAtHisNextLoginWithoutARestart() throws Exception {
        // nanoTime mod 10^9 for the name; createUser leaves scmadmin logged in for the setup
        // below.
        String user = "lic" + (System.nanoTime() % 1000000000L);
        createUser(user);
        String project = "projects.lic" + Long.toString(System.nanoTime(), 36);
        String forums = "/sf/discussion/do/listForums/" + project + "/discussion";
        // substring(9) drops the nine characters of projects., giving the bare project name the
        // form wants.
        call("/sf/sfmain/do/createProject", "title", "Title " + project, "projectName", project.substring(9), "description", "d");
        // The forum General is what the member sees once he is allowed.
        call("/sf/discussion/do/createForum/" + project + "/discussion", "title", "General", "description", "d", "forumType",
            "public", "forumModerated", "false", "moderators", "", "trustedUsers", "", "captcha", "NO", "webPosting", "1",
            "emailPosting", "1", "emailMonitoring", "1", "listName", "", "prefix", "", "footer", "", "messageSize", "0", "replyTo",
            "1", "sfsubmit", "Save");
        call("/sf/rbac/do/createRole/" + project, "title", "Readers", "description", "d", "sfsubmit", "Save");
        // The new role's id is taken from the redirect, e.g. ...roleid=role42... gives role42.
        String role = mLocation.replaceAll(".*roleid=(role\\d+).*", "$1");
        // The role gets the wildcard discussion view permission, the only one listed.
        call("/sf/rbac/do/editRole/" + project, "roleid", role, "fgpSettingMaxIndex", "-1", "_listItem",
            "discussion_view__wildcard__wildcard", "sfsubmit", "Edit");
        call("/sf/sfmain/do/addUser/" + project, "searchString", user, "userNames", user, "sfsubmit", "finish");
        // Ticks the box for this user and role in the user-role matrix.
        call("/sf/rbac/do/userRoleMatrix/" + project, user, "true", "user_role_" + user + "_" + role, "true", "sfsubmit", "Save");
        // The permission-denied title, read from the English common bundle.
        String denied = ResourceBundle.getBundle("strings/common", Locale.ENGLISH).getString("error.permission-denied.title");
        login(user, "Secret123x");
        String page = call(forums);
        // With DEVOPS the forums page is refused and carries no discussion tab element.
        assertTrue(page, page.contains(denied) && !page.contains("id=\"discussion\""));
        loginScmadmin();
        // The mass update switches the user to ALM; his next login must see it.
        call("/sf/sfmain/do/massUpdateUserLicenseType", "userList", user, "licenseType", "ALM", "sfsubmit", "Save");
        login(user, "Secret123x");
        page = call(forums);
        assertTrue(page, page.contains(">General</a>") && page.contains("id=\"discussion\""));
        loginScmadmin();
        String edit = call("/sf/global/do/editUser/" + user);
        // The edit page shows ALM ticked before it is changed back.
        assertTrue(edit, edit.contains("name=\"ngLicenseTypes\" value=\"ALM\" checked"));
        String version = edit.replaceFirst("(?s).*name=\"version\" value=\"(\\d+)\".*", "$1");
        // ngLicenseTypes DEVOPS is the last pair so that copyOf below can drop it; the other
        // fields repeat the profile.
        String[] form = {"username", user, "version", version, "status", "Active", "fullName", "Test " + user, "email",
            user + "@users.example", "localeString", "en", "timeZone", "Etc/UTC", "userDatePattern", "MM/dd/yyyy",
            "userTimePattern", "hh:mm a", "sfsubmit", "Save", "ngLicenseTypes", "DEVOPS"};
        page = call("/sf/global/do/editUser", java.util.Arrays.copyOf(form, form.length - 2));
        // Without a ticked box, the edit page refuses with error.empty.licenseType from the global
        // bundle.
        assertTrue(page, page.contains(ResourceBundle.getBundle("strings/global", Locale.ENGLISH).getString("error.empty.licenseType")));
        call("/sf/global/do/editUser", form);
        // The full form saves and redirects to the user's profile.
        assertTrue(mLocation, mLocation.contains("/sf/global/do/viewUser/" + user));
        login(user, "Secret123x");
        page = call(forums);
        // After the next login he is refused again.
        assertTrue(page, page.contains(denied) && !page.contains("id=\"discussion\""));
        loginScmadmin();
        call("/sf/sfmain/do/editUsersStatus", "_listItem", user, "sfsubmit", "Remove");
    }

    /**
     * A project from a template holding an integrated application that asks a per-project prefix leads to the
     * prefix page, which refuses an empty and a too long prefix with the code's messages and creates the project with the
     * application under a good one.
     */
    @Test
    public void aProjectFromATemplateWhoseApplicationAsksAPrefixIsCreatedWithThePrefixTyped() throws Exception {
        // A ProjectPagesUiIT session registers the integrated application; its returned id becomes
        // PlugAppId and part of the prefix field's name.
        ProjectPagesUiIT site = new ProjectPagesUiIT();
        site.logInToANewProject();
        String run = Long.toString(System.nanoTime(), 36);
        String app = "ia" + run;
        String appId = site.registerIntegratedApplication(app, true);
        // Back to this class's own session as scmadmin.
        loginScmadmin();
        String source = "tplsrc" + run;
        call("/sf/sfmain/do/createProject", "title", "Source " + run, "projectName", source, "description", "d");
        // The source project's prefix is S plus the last five characters of run, upper-cased, e.g.
        // run abc12xyz gives S12XYZ.
        call("/sf/pluggable/do/configurePluggableApplication/projects." + source, "PlugAppId", appId,
            "PlugAppPrefix", "S" + run.substring(run.length() - 5).toUpperCase(), "param_server", "main", "sfsubmit", "Save");
        // The template is made from the source project, so it holds the configured application.
        call("/sf/sfmain/do/createTemplate/projects." + source, "title", "Template " + run, "description", "d", "contentChoices", "1");
        // The template's key is read from the admin project list, which shows up to 1000 projects.
        Matcher template = Pattern.compile("templateKey=(proj\\d+)\">Template " + run)
            .matcher(call("/sf/sfmain/do/listProjectsAdmin?_pagesize=1000"));
        assertTrue(template.find());
        String name = "fromtpl" + run;
        // Creating from the template does not create the project yet: it shows the prefix page
        // with the application's field and the templateId carried along.
        String page = call("/sf/sfmain/do/createProject", "title", "From " + run, "projectName", name, "description", "d",
            "templateId", template.group(1));
        assertTrue(page, page.contains("name=\"_ia_prefix_" + appId + "\"") && page.contains("name=\"templateId\" value=\"" + template.group(1)));
        // The prefix is the last element, so the lines below change it in place: empty, then seven
        // letters, then a good one.
        String[] form = {"projectName", name, "title", "From " + run, "description", "d", "templateId", template.group(1),
            "sfsubmit", "integratedAppProjectSubmit", "_ia_prefix_" + appId, ""};
        // An empty prefix is refused with a message naming the application.
        assertTrue(call("/sf/sfmain/do/createProjectIntegratedApp", form).contains(text("error.project.integratedApp.param.prefix.required", app)));
        form[form.length - 1] = "ABCDEFG";
        // ABCDEFG, seven letters, is refused as too long.
        assertTrue(call("/sf/sfmain/do/createProjectIntegratedApp", form).contains(text("errors.prefix.exceeds.limit", "ABCDEFG")));
        // N plus five characters, six in all, is accepted.
        String prefix = "N" + run.substring(run.length() - 5).toUpperCase();
        form[form.length - 1] = prefix;
        call("/sf/sfmain/do/createProjectIntegratedApp", form);
        // Success redirects to the new project's page.
        assertTrue(mLocation, mLocation.endsWith("/sf/sfmain/do/viewProject/projects." + name));
        String apps = call("/sf/pluggable/do/listPluggableApplications/projects." + name);
        // The project's application list shows the application with the typed prefix.
        assertTrue(apps, apps.contains(">" + app + "</a>") && apps.contains("<td>" + prefix + "</td>"));
    }

    /**
     * A user's request to join a public and a private project reads as sent, on the project's request page,
     * which he may see; each request waits on its project's pending list. The user is removed (a trial seat).
     */
    @Test
    public void aRequestToJoinAPublicAndAPrivateProjectReadsAsSentOnAPageTheUserMaySee() throws Exception {
        String user = "joiner" + (System.nanoTime() % 1000000000L);
        createUser(user);
        String run = Long.toString(System.nanoTime(), 36);
        // The two projects differ only by prefix; substring(9) strips projects. again when
        // creating them.
        String[] projects = {"projects.pub" + run, "projects.priv" + run};
        for (String project : projects) {
            call("/sf/sfmain/do/createProject", "title", "Title " + project, "projectName", project.substring(9), "description", "d");
        }
        // Only the pub project's default access gets the view permission.
        call("/sf/rbac/do/editDefaultAccessPermissions/" + projects[0], "Project_view_view", "1", "sfsubmit", "Save");
        login(user, "Secret123x");
        for (String project : projects) {
            call("/sf/sfmain/do/joinProject/" + project, "comment", "let me in " + project);
            // Each join redirects; the page there must load with 200 and read as sent, with the
            // existing-request note.
            String page = call(mLocation.substring(BASE.length()));
            assertTrue(page, mStatus == 200 && page.contains(text("join_project.message.success")) && page.contains(text("membership.existing_request")));
        }
        loginScmadmin();
        for (String project : projects) {
            // Each project's pending list holds the user's comment.
            assertTrue(call("/sf/sfmain/do/listPendingProjectMembershipRequests/" + project).contains("let me in " + project));
        }
        call("/sf/sfmain/do/editUsersStatus", "_listItem", user, "sfsubmit", "Remove");
    }

    /**
     * A member's request to leave a private project reads as sent (not as done), on the project's page, which
     * he still may see; once the project admin approves it he is no longer a member. The user is removed (a trial seat).
     */
    @Test
    public void aRequestToLeaveAPrivateProjectReadsAsSentAndItsApprovalEndsTheMembership() throws Exception {
        String user = "leaver" + (System.nanoTime() % 1000000000L);
        createUser(user);
        String project = "projects.left" + Long.toString(System.nanoTime(), 36);
        call("/sf/sfmain/do/createProject", "title", "Title " + project, "projectName", project.substring(9), "description", "d");
        login(user, "Secret123x");
        // The member joins by a request that scmadmin approves as add.
        call("/sf/sfmain/do/joinProject/" + project, "comment", "let me in");
        loginScmadmin();
        call("/sf/sfmain/do/processProjectMembershipRequest/" + project, "requestType", "add", "_listItem", user, "sfsubmit", "Approve");
        login(user, "Secret123x");
        call("/sf/sfmain/do/leaveProject/" + project, "comment", "let me go");
        // The leave request also redirects, and the page it leads to must still load for him.
        String page = call(mLocation.substring(BASE.length()));
        // Here the expected text is a literal, not read from a bundle.
        assertTrue(page, mStatus == 200 && page.contains("Your request to leave the project was sent."));
        loginScmadmin();
        assertTrue(call("/sf/sfmain/do/listPendingProjectMembershipRequests/" + project).contains("let me go"));
        // Approving the remove request ends the membership.
        call("/sf/sfmain/do/processProjectMembershipRequest/" + project, "requestType", "remove", "_listItem", user, "sfsubmit", "Approve");
        page = call("/sf/sfmain/do/listProjectMembers/" + project + "?_pagesize=1000");
        // The member list, 1000 per page, no longer names the user.
        assertTrue(page, mStatus == 200 && !page.contains(user));
        call("/sf/sfmain/do/editUsersStatus", "_listItem", user, "sfsubmit", "Remove");
    }
}
