/*
 * Integration tests that drive the administration pages of a running server over HTTP the way a
 * browser would, with one cookie-holding client per session and redirects left for each test to
 * follow. Each test starts logged in as scmadmin. login and loginAsAdmin replace the session by
 * building a fresh client, so every call after them acts as the new user. The helpers call, upload
 * and multipart post forms with the session's _xsrftoken cookie as a field, send keeps each answer
 * in mAnswer, and follow reads the 302 Location that answer carries. Expected texts come from the
 * English message bundles through text and common, and created names carry RUN so that repeated
 * runs do not clash.
 */
package com.galroto.ctf.deploy;

import static com.galroto.ctf.deploy.BrowserUiSession.href;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;

/**
 * The sfmain pages of sfmain-admin.xml as a browser drives them, as the super user: the system tools, the custom
 * event handlers and monitoring (its mail read from GreenMail).
 */
public class SfmainAdminUiIT {

    private static final String BASE = "http://localhost:" + (8080 + JobsIT.OFFSET);

    /**
     * A run tag: the clock in milliseconds modulo 100000000, written in base 36, so at most six
     * digits and lowercase letters; 12345 becomes "9ix". Tags repeat only after that cycle of
     * about 27.8 hours.
     */
    private static final String RUN = Long.toString(System.currentTimeMillis() % 100000000L, 36);

    /**
     * The cookie store of the current browser session; token() reads the _xsrftoken cookie from
     * it, and newSession replaces it, which drops the login.
     */
    private CookieManager mCookies;

    /**
     * Built by newSession on mCookies with redirects never followed, so each 302 stays in mAnswer
     * for follow() or a status assertion.
     */
    private HttpClient mClient;

    /**
     * The last answer received through send. Tests read its status, headers and raw bytes right
     * after a call, and the next call overwrites it; rest() does not set it.
     */
    private HttpResponse<byte[]> mAnswer;

    /** GET, or a POST of the fields (name, value, ...) with the session's token; no redirect is followed. */
    private String call(String path, String... form) throws Exception {
        // Each request names a Referer under /sf/; with no form fields the builder stays a GET.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(BASE + path)).header("Referer", BASE + "/sf/");
        if (form.length > 0) {
            // The token field goes first; token() gives an empty string when the store holds no
            // _xsrftoken cookie yet, as before any page of the session was fetched.
            StringBuilder body = new StringBuilder("_xsrftoken=" + token());
            // form holds name, value pairs: names are appended as given and only values are
            // URL-encoded, so an odd count throws ArrayIndexOutOfBoundsException at form[i + 1]. A
            // name given twice, as selectedFields is in the export test, goes into the body twice.
            for (int i = 0; i < form.length; i += 2) {
                body.append('&').append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], UTF_8));
            }
            request.header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()));
        }
        // Returns the body as text; status and headers stay in mAnswer.
        return send(request);
    }

    /** A multipart POST of the token, the submit value and the file in the field. */
    private String upload(String path, String field, String fileName, byte[] file, String submit) throws Exception {
        // The body uses the fixed boundary XyZ, so the file's bytes must not hold a line starting
        // "--XyZ". The file part always says application/java-archive, whatever fileName is, and
        // an empty fileName with no bytes gives a part with no file.
        String head = "--XyZ\r\nContent-Disposition: form-data; name=\"_xsrftoken\"\r\n\r\n" + token()
            + "\r\n--XyZ\r\nContent-Disposition: form-data; name=\"sfsubmit\"\r\n\r\n" + submit
            + "\r\n--XyZ\r\nContent-Disposition: form-data; name=\"" + field + "\"; filename=\"" + fileName
            + "\"\r\nContent-Type: application/java-archive\r\n\r\n";
        // The file bytes go between head and tail unchanged, as ofByteArrays sends the three
        // arrays in list order, so binary content survives where a String would not.
        List<byte[]> parts = List.of(head.getBytes(UTF_8), file, "\r\n--XyZ--\r\n".getBytes(UTF_8));
        return send(HttpRequest.newBuilder(URI.create(BASE + path)).header("Referer", BASE + "/sf/")
            .header("Content-Type", "multipart/form-data; boundary=XyZ").POST(HttpRequest.BodyPublishers.ofByteArrays(parts)));
    }

    /** A multipart POST of the token and the fields (name, value, ...), as a form of enctype multipart/form-data sends them. */
    private String multipart(String path, String... fields) throws Exception {
        // Each part has only a name and its value written raw after a blank line, with no
        // Content-Type, like a browser's text fields; a value holding a line "--XyZ" would break
        // the body.
        StringBuilder body = new StringBuilder("--XyZ\r\nContent-Disposition: form-data; name=\"_xsrftoken\"\r\n\r\n" + token() + "\r\n");
        // fields must come in name, value pairs, as in call.
        for (int i = 0; i < fields.length; i += 2) {
            body.append("--XyZ\r\nContent-Disposition: form-data; name=\"").append(fields[i]).append("\"\r\n\r\n").append(fields[i + 1])
                .append("\r\n");
        }
        // The closing boundary "--XyZ--" is appended after the last part.
        return send(HttpRequest.newBuilder(URI.create(BASE + path)).header("Referer", BASE + "/sf/")
            .header("Content-Type", "multipart/form-data; boundary=XyZ").POST(HttpRequest.BodyPublishers.ofString(body + "--XyZ--\r\n")));
    }

    /** The first group of the pattern in the page. */
    private static String find(String regex, String page) {
        // The regex needs at least one capturing group; group(1) of the first match is returned.
        Matcher m = Pattern.compile(regex).matcher(page);
        // A page without a match fails the test with the regex and the whole page as its message,
        // rather than giving back null.
        assertTrue(regex + " in " + page, m.find());
        return m.group(1);
    }

    private String send(HttpRequest.Builder request) throws Exception {
        // The answer is kept as bytes in mAnswer before decoding, so downloads of binary files can
        // be compared against mAnswer.body() byte for byte.
        mAnswer = mClient.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
        // Decoded as UTF-8 for the page checks; bytes that are not valid UTF-8 turn into
        // replacement characters in this string only.
        return new String(mAnswer.body(), UTF_8);
    }

    /** The page a redirect leads to (with the session message it carries). */
    private String follow() throws Exception {
        // Must run right after the call that redirected; any other status fails here.
        assertEquals(302, mAnswer.statusCode());
        // The Location value is used as an absolute URI, so a relative one would make the request
        // builder throw. The follow-up GET carries no Referer and goes through the same client and
        // its cookies.
        return send(HttpRequest.newBuilder(URI.create(mAnswer.headers().firstValue("Location").get())));
    }

    private String token() {
        // Scans every cookie in the store; the first one named _xsrftoken wins.
        for (HttpCookie cookie : mCookies.getCookieStore().getCookies()) {
            if ("_xsrftoken".equals(cookie.getName())) {
                return cookie.getValue();
            }
        }
        // No token cookie yet: the empty value is still sent as the field.
        return "";
    }

    /** A new browser session, not logged in. */
    private void newSession() {
        // A fresh store holds no session cookie, so the next request is made logged out.
        mCookies = new CookieManager();
        mClient = HttpClient.newBuilder().cookieHandler(mCookies).followRedirects(HttpClient.Redirect.NEVER).build();
    }

    private void login(String username, String password) throws Exception {
        // Starts from a new session, so any earlier login, the superuser's included, is dropped.
        newSession();
        // The login page is fetched first so that cookies it sets, the token among them, are in
        // the store before the POST reads token().
        call("/sf/sfmain/do/login");
        call("/sf/sfmain/do/login", "username", username, "password", password, "sfsubmit", "login");
        // A successful login answers with a redirect, which is not followed; the username is the
        // failure message.
        assertEquals(username, 302, mAnswer.statusCode());
    }

    /**
     * Looks up key in the English strings/sfmain bundle on the class path and fills its
     * placeholders; text("remove.association.finish", 1) puts 1 into {0}.
     */
    private static String text(String key, Object... args) {
        return new MessageFormat(ResourceBundle.getBundle("strings/sfmain", Locale.ENGLISH).getString(key), Locale.ENGLISH)
            .format(args);
    }

    /**
     * The same lookup on strings/common; an argument may itself be looked up, as
     * common("monitor.item.monitor.success", common("ObjectType.DocumentFolder")) does.
     */
    private static String common(String key, Object... args) {
        return new MessageFormat(ResourceBundle.getBundle("strings/common", Locale.ENGLISH).getString(key), Locale.ENGLISH)
            .format(args);
    }

    /**
     * Runs before each test, so every test, and every later direct call to this method, starts as
     * scmadmin in a new session.
     */
    @Before
    public void logInAsTheSuperUser() throws Exception {
        // The password is read from target/scmadmin.password, relative to the working directory,
        // and trimmed of surrounding whitespace such as a final newline.
        login("scmadmin", new String(Files.readAllBytes(Paths.get("target/scmadmin.password")), UTF_8).trim());
    }

    @Test
    public void systemToolsSetTheBroadcastMessageRunAQueryAndChangeTheLogLevel() throws Exception {
        String tools = call("/sf/sfmain/do/systemTools");
        // The tools page must show the server status label and link the ad hoc query page.
        assertTrue(tools, tools.contains(text("admin.nav.serverStatus")) && tools.contains("/sf/sfmain/do/adhocQuery"));
        // An unknown selectedTab must still render the integrated application list.
        assertTrue(call("/sf/sfmain/do/integratedAppAdminList?selectedTab=nosuch").contains("id=\"plugCompList\""));
        String status = call("/sf/sfmain/do/serverStatus");
        // The server status page must report the mail server as ok.
        assertTrue(status, status.contains("id=\"emailServerStatus\">ok<"));
        // The broadcast text carries RUN, so a message left from an earlier run cannot satisfy the
        // home page check.
        call("/sf/sfmain/do/broadcastMessage", "broadcastMessage", "Maintenance " + RUN, "sfsubmit", "save");
        assertTrue(call("/sf/sfmain/do/home").contains("<div id=\"broadcastMessage\">Maintenance " + RUN));
        // Clearing the broadcast right away keeps it off the home pages that later tests load.
        call("/sf/sfmain/do/broadcastMessage", "sfsubmit", "clear");
        assertFalse(call("/sf/sfmain/do/home").contains("id=\"broadcastMessage\""));
        // A select over sfuser on the ods data store; its rows come back as table cells, ordered
        // by username.
        String rows = call("/sf/sfmain/do/adhocQuery", "query", "select username, email from sfuser where username in "
            + "('admin', 'scmadmin') order by username;", "dataStore", "ods", "sfsubmit", "Run");
        assertTrue(rows, rows.contains("<td>admin</td><td>admin@localhost</td>") && rows.contains("<td>scmadmin</td>"));
        // The JBOSS category is set to DEBUG, checked as selected on a fresh GET of the form, then
        // put back to INFO.
        call("/sf/sfmain/do/configureLogLevel", "LogCategory", "JBOSS", "LogLevel", "DEBUG", "sfsubmit", "submit");
        assertTrue(call("/sf/sfmain/do/configureLogLevel").contains("value=\"DEBUG\" selected"));
        call("/sf/sfmain/do/configureLogLevel", "LogCategory", "JBOSS", "LogLevel", "INFO", "sfsubmit", "submit");
        // The mail to project administrators answers with a redirect whose page carries the
        // success message.
        call("/sf/sfmain/do/sendMail", "subject", "Notice " + RUN, "mailContent", "To the project administrators", "sfsubmit", "Send");
        assertTrue(follow().contains(text("send_mail.success")));
        // The log list links server.log by a path relative to the log directory, and the file
        // itself must hold the text PAGE START.
        assertTrue(call("/sf/sfmain/do/listLogFile").contains("systemLogs?fileName=wildfly/server.log"));
        String log = call("/sf/sfmain/do/systemLogs?fileName=wildfly/server.log");
        assertTrue(log.contains("PAGE START"));
        // The about page is served from /sf/global rather than sfmain.
        String about = call("/sf/global/do/about");
        assertTrue(about, about.contains("<p id=\"version\">1.0.0</p>"));
    }

    @Test
    public void anAdHocQueryThatIsNoSelectShowsTheCodesMessage() throws Exception {
        // A statement that is not a select must come back with the error.onlyselectallowed text.
        String page = call("/sf/sfmain/do/adhocQuery", "query", "delete from sfuser", "dataStore", "ods", "sfsubmit", "Run");
        assertTrue(page, page.contains(text("error.onlyselectallowed")));
        // A failing select must still answer a page, and that page must contain the column name.
        page = call("/sf/sfmain/do/adhocQuery", "query", "select nosuchcolumn from sfuser", "dataStore", "ods", "sfsubmit", "Run");
        assertTrue(page, page.contains("nosuchcolumn"));
    }

    @Test
    public void anAdHocSelectWithABackslashDInItsRegexRunsAsTyped() throws Exception {
        // The Java literal "\\d" sends one backslash and a d; URLEncoder turns the backslash into
        // %5C, and the ~ match finds scmadmin only if the query reaches the data store as typed.
        String page = call("/sf/sfmain/do/adhocQuery", "query", "select username from sfuser where username ~ '^scmadmin\\d*$'",
            "dataStore", "ods", "sfsubmit", "Run");
        assertTrue(page, page.contains("<td>scmadmin</td>"));
    }

    @Test
    public void aLogFileOutsideTheLogDirectoryIsRefused() throws Exception {
        // The ../ climbs from the log directory into the server's configuration; the page must
        // show the permission denied title and none of that XML.
        String page = call("/sf/sfmain/do/systemLogs?fileName=../configuration/standalone.xml");
        assertFalse(page, page.contains("<server xmlns"));
        assertTrue(page, page.contains(common("error.permission-denied.title")));
    }

    /** Makes the customization jar the way JsonApiIT does, and takes it out of the events directory again. */
    private static byte[] customizationJar(String name, String apiLevel) throws Exception {
        // JsonApiIT writes the jar under this name and API level; the lines below read it from the
        // events directory of the server.
        JsonApiIT.writeCustomizationJar(name, apiLevel);
        // The server directory comes from the wildfly.home system property, with the target
        // directory in the code as the default when it is unset.
        Path jar = Paths.get(System.getProperty("wildfly.home", "target/wildfly-26.1.3.Final"), "standalone", "data", "sf", "var",
            "events", name);
        byte[] bytes = Files.readAllBytes(jar);
        // The bytes are read before the file is deleted; a missing jar makes readAllBytes throw
        // NoSuchFileException.
        Files.delete(jar);
        return bytes;
    }

    @Test
    public void anEventHandlerIsUploadedListedDisabledEnabledAndDeleted() throws Exception {
        // The jar name carries RUN, so the row found below is this run's handler.
        String name = "handler" + RUN + ".jar";
        // Level 6.2 is accepted: the add must redirect, which follow() asserts as 302, to the
        // handler list.
        upload("/sf/sfmain/do/addCustomEventHandler", "eventJarFile", name, customizationJar(name, "6.2"), "Add");
        String list = follow();
        // Group 1 is the checkbox value of the row whose name cell is this jar, group 2 its
        // enabled cell; DOTALL lets .*? cross line breaks, and being lazy it stops at the first
        // true or false after the name.
        Matcher row = Pattern.compile("value=\"(\\w+)\"></td>\\s*<td>" + Pattern.quote(name) + "</td>.*?<td>(true|false)</td>",
            Pattern.DOTALL).matcher(list);
        assertTrue(list, row.find());
        String id = row.group(1);
        // A new handler is listed as enabled.
        assertEquals("true", row.group(2));
        // Disable answers the list directly, with no redirect; matches needs the whole page, hence
        // (?s).* at both ends.
        assertTrue(call("/sf/sfmain/do/customEventHandler", "handlerIds", id, "sfsubmit", "Disable")
            .matches("(?s).*" + Pattern.quote(name) + "</td>.*?<td>false</td>.*"));
        assertTrue(call("/sf/sfmain/do/customEventHandler", "handlerIds", id, "sfsubmit", "Enable")
            .matches("(?s).*" + Pattern.quote(name) + "</td>.*?<td>true</td>.*"));
        // Download with no handler ticked must still answer 200 with a page naming the handler.
        String none = call("/sf/sfmain/do/customEventHandler", "sfsubmit", "Download");
        assertTrue(none, mAnswer.statusCode() == 200 && none.contains(name));
        // After Delete the page shows the deleted message and no longer names the jar.
        String deleted = call("/sf/sfmain/do/customEventHandler", "handlerIds", id, "sfsubmit", "Delete");
        assertTrue(deleted.contains(text("delete.custom.event.handler")));
        assertFalse(deleted.contains(name));
    }

    @Test
    public void anEventHandlerJarOfAnUnknownApiLevelOrNoFileShowsTheCodesMessage() throws Exception {
        String name = "unknown" + RUN + ".jar";
        // A jar built for level 5.0 gets the parse error text on the same page.
        String page = upload("/sf/sfmain/do/addCustomEventHandler", "eventJarFile", name, customizationJar(name, "5.0"), "Add");
        assertTrue(page, page.contains(text("add_custom_event_handler.parse.error")));
        // An empty file name with no bytes counts as no file.
        page = upload("/sf/sfmain/do/addCustomEventHandler", "eventJarFile", "", new byte[0], "Add");
        assertTrue(page, page.contains(text("add_custom_event_handler.errors.file.required")));
    }

    /** Sets the password of the site's "admin" through the reset mail its account is bound to, and logs in as admin. */
    private void loginAsAdmin() throws Exception {
        // Mail already waiting for admin is taken first, so the code found below comes from this
        // request.
        MailIT.takeMails("admin@localhost");
        newSession();
        // The GET first gives the new session its cookies before the Send POST.
        call("/sf/sfmain/do/forgotAdminPassword");
        call("/sf/sfmain/do/forgotAdminPassword", "sfsubmit", "Send");
        String code = null;
        // Polls up to 20 times, 500 ms apart, about 10 seconds in all, stopping once a code is
        // found.
        for (int i = 0; i < 20 && code == null; i++) {
            Thread.sleep(500);
            // All mails taken are joined and quoted-printable soft line breaks, an "=" at a line
            // end, are removed, so a code broken over two lines reads whole; the code is the first
            // run of non-space characters after "code: ".
            Matcher m = Pattern.compile("code: (\\S+)").matcher(String.join("\n", MailIT.takeMails("admin@localhost")).replace("=\n", "")
                .replace("=\r\n", ""));
            code = m.find() ? m.group(1) : null;
        }
        // A password that differs from run to run.
        String password = "Adm1n!" + RUN;
        // If no code arrived, code is null and URLEncoder.encode throws NullPointerException
        // inside call.
        call("/sf/sfmain/do/resetPassword", "username", "admin", "hashCode", code, "password", password, "passwordRetype", password,
            "sfsubmit", "Update");
        // login starts another new session, as admin with the new password.
        login("admin", password);
    }

    @Test
    public void twoFoldersAreMonitoredListedAndUnmonitoredAndAChangeIsMailed() throws Exception {
        JsonApiIT.logIn();
        // The project path is "projects." followed by the name createProject returns.
        String project = "projects." + JsonApiIT.createProject("mon");
        for (String title : new String[] {"Alpha", "Beta"}) {
            // Created in this class's session, as scmadmin.
            call("/sf/docman/do/createDocumentFolder/" + project + "/docman.root", "title", title, "sfsubmit", "Save");
        }
        // From here the session is admin's, who does the monitoring.
        loginAsAdmin();
        // The paths use the lowercase form of the titles created above: Alpha is
        // docman.root.alpha.
        for (String folder : new String[] {"alpha", "beta"}) {
            // A GET on monitorObject answers a redirect to monitorReturnTo, whose page carries the
            // success message with the folder type label.
            call("/sf/sfmain/do/monitorObject/" + project + "/docman.root." + folder + "?monitorReturnTo=/sfmain/do/home");
            assertTrue(follow().contains(common("monitor.item.monitor.success", common("ObjectType.DocumentFolder"))));
        }
        // Both folders must appear among admin's monitored objects.
        String mine = call("/sf/sfmain/do/myMonitoringSettings");
        assertTrue(mine, mine.contains("<td>Alpha</td>") && mine.contains("<td>Beta</td>"));
        // The users monitoring alpha must include admin.
        String users = call("/sf/sfmain/do/listMonitoringUsers/" + project + "/docman.root.alpha");
        assertTrue(users, users.contains("<td>admin</td>"));
        // Back to scmadmin, so the change below is made by another user than the monitor.
        logInAsTheSuperUser();
        // A new folder inside alpha is the change that must be mailed to admin.
        call("/sf/docman/do/createDocumentFolder/" + project + "/docman.root.alpha", "title", "Gamma", "sfsubmit", "Save");
        List<String> mails = new ArrayList<String>();
        // Polls up to 20 times, 500 ms apart, until a mail contains "Created: Gamma"; the mails of
        // every round are kept, so one taken early still counts.
        for (int i = 0; i < 20 && mails.stream().noneMatch(m -> m.contains("Created: Gamma")); i++) {
            Thread.sleep(500);
            mails.addAll(MailIT.takeMails("admin@localhost"));
        }
        assertTrue(mails.toString(), mails.stream().anyMatch(m -> m.contains("Created: Gamma")));
        // Admin again, in a new session, to stop monitoring both folders in two different ways.
        loginAsAdmin();
        // alpha is unmonitored through its GET link.
        call("/sf/sfmain/do/unMonitorObject/" + project + "/docman.root.alpha?monitorReturnTo=/sfmain/do/home");
        assertTrue(follow().contains(common("unmonitor.item.monitor.success", common("ObjectType.DocumentFolder"))));
        // beta is unmonitored through the list form: its docf id is the checkbox value of the row
        // titled Beta.
        Matcher beta = Pattern.compile("value=\"(docf\\d+)\"></td>\\s*<td>Beta</td>").matcher(
            call("/sf/sfmain/do/myMonitoringSettings"));
        assertTrue(beta.find());
        call("/sf/sfmain/do/editMonitoredObjects", "_listItem", beta.group(1), "sfsubmit", "UnMonitor");
        String none = follow();
        // The message is formatted with 1, the number of objects unmonitored, and neither folder
        // may be listed any more.
        assertTrue(none, none.contains(text("edit_monitoring_subscriptions.message.unmonitor.success", 1)));
        assertFalse(none, none.contains("<td>Beta</td>") || none.contains("<td>Alpha</td>"));
    }
    /** A POST of the body to the REST path as the super user; returns the answer. */
    private static String rest(String path, String contentType, byte[] body) throws Exception {
        // A separate client with no cookies, authorised only by the bearer token of
        // JsonApiIT.restToken(); its answer does not touch mAnswer.
        HttpResponse<String> answer = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(BASE + "/ctfrest" + path))
            .header("Authorization", "Bearer " + JsonApiIT.restToken()).header("Content-Type", contentType)
            .POST(HttpRequest.BodyPublishers.ofByteArray(body)).build(), HttpResponse.BodyHandlers.ofString());
        // Any status of 300 or more fails with the body as the message.
        assertTrue(answer.body(), answer.statusCode() < 300);
        return answer.body();
    }

    /**
     * Set by newArtifact to the id of the tracker it creates and read by the attachment test as
     * the target of an association; it holds the last value set.
     */
    private String mTracker;

    /** An artifact in a new tracker (mTracker) of a new project, through the REST API; its path. */
    private String newArtifact(String prefix) throws Exception {
        JsonApiIT.logIn();
        String project = "projects." + JsonApiIT.createProject(prefix);
        // The tracker id is cut out of the JSON answer with replaceFirst; were the key missing,
        // the whole answer would come back unchanged. The id is also kept in mTracker.
        String tracker = mTracker = rest("/tracker/v1/projects/" + project + "/trackers", "application/json",
            "{\"name\":\"bugs\",\"title\":\"Bugs\",\"description\":\"b\"}".getBytes(UTF_8)).replaceFirst(".*\"trackerId\":\"(\\w+)\".*", "$1");
        // The artifact is created with priority 1 and no estimated effort, the values the edit
        // test later expects unchanged.
        String artifact = rest("/tracker/v1/trackers/" + tracker + "/artifacts", "application/json",
            "{\"title\":\"Crash\",\"description\":\"on login\",\"status\":\"Open\",\"priority\":1}".getBytes(UTF_8))
            .replaceFirst(".*\"id\":\"(artf\\d+)\".*", "$1");
        // The path is project, tracker.bugs and the artifact id, as projects.x/tracker.bugs/artf1;
        // callers take the part after the last slash as the id.
        return project + "/tracker.bugs/" + artifact;
    }

    private static void attach(String artifact, String name, byte[] file) throws Exception {
        // The body is one file part under the boundary 4321MyBoundary, typed
        // application/octet-stream whatever the name.
        byte[] head = ("--4321MyBoundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name
            + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(UTF_8);
        byte[] tail = "\r\n--4321MyBoundary--\r\n".getBytes(UTF_8);
        // The three arrays are copied end to end: for first.txt the 16 bytes of "first attachment"
        // start at head.length and the tail at head.length + 16.
        byte[] body = new byte[head.length + file.length + tail.length];
        System.arraycopy(head, 0, body, 0, head.length);
        System.arraycopy(file, 0, body, head.length, file.length);
        System.arraycopy(tail, 0, body, head.length + file.length, tail.length);
        // Posted through rest, so with the REST token and a status below 300 required.
        rest("/filestorage/v1/objects/" + artifact + "/attachments", "multipart/form-data; boundary=4321MyBoundary", body);
    }

    @Test
    public void attachmentsAreListedDownloadedAndRemovedAndAnAssociationIsAddedAndRemoved() throws Exception {
        String path = newArtifact("att");
        // The artifact id is what follows the last slash of the path.
        String artifact = path.substring(path.lastIndexOf('/') + 1);
        // 3000 bytes from a Random seeded with 7, the same binary content on every run.
        byte[] second = new byte[3000];
        new java.util.Random(7).nextBytes(second);
        attach(artifact, "first.txt", "first attachment".getBytes(UTF_8));
        attach(artifact, "second.bin", second);
        String list = call("/sf/sfmain/do/viewAttachments/" + path);
        // The download link of second.bin gives its atch id; Pattern.quote keeps the dots of the
        // path literal.
        Matcher id = Pattern.compile("downloadAttachment/" + Pattern.quote(path) + "\\?id=(atch\\d+)\">second.bin<").matcher(list);
        assertTrue(list, list.contains(">first.txt<") && id.find());
        call("/sf/sfmain/do/downloadAttachment/" + path + "?id=" + id.group(1));
        // Compared against the raw bytes, as the string from call would have altered bytes that
        // are not UTF-8.
        assertTrue(java.util.Arrays.equals(second, mAnswer.body()));
        // first.txt's id is the checkbox value of the row that links first.txt.
        Matcher first = Pattern.compile("value=\"(atch\\d+)\"></td>\\s*<td><a [^>]*>first.txt<").matcher(list);
        assertTrue(first.find());
        // _submitterURL names the attachment list, which the redirect read by follow() below must
        // show without first.txt.
        call("/sf/sfmain/do/removeAttachments/" + path, "_listItem", first.group(1), "_submitterURL", "/sfmain/do/viewAttachments/" + path,
            "sfsubmit", "Remove");
        list = follow();
        assertFalse(list, list.contains(">first.txt<"));
        assertTrue(list, list.contains(">second.bin<"));
        // Associating the artifact with itself must give the cannot-associate-to-self text.
        call("/sf/sfmain/do/addAssociation?objid=" + artifact, "idSource", "idBox", "associationIdString", artifact, "sfsubmit", "submitItems");
        assertTrue(new String(mAnswer.body(), UTF_8).contains(text("add.association.error.cannotAssociateToSelf")));
        // The artifact's own tracker, created by newArtifact, is the association target.
        String target = mTracker;
        // Submitting the id first answers a page asking for a description, with the id as an
        // associationIds field.
        String describe = call("/sf/sfmain/do/addAssociation?objid=" + artifact, "idSource", "idBox", "associationIdString", target,
            "sfsubmit", "submitItems");
        assertTrue(describe, describe.contains("name=\"associationIds\" value=\"" + target + "\""));
        // Submitting the description stores the association.
        call("/sf/sfmain/do/addAssociation?objid=" + artifact, "associationIds", target, "description", "found in", "sfsubmit",
            "submitDescription");
        // A second add of the same target must now report a conflict.
        String again = call("/sf/sfmain/do/addAssociation?objid=" + artifact, "idSource", "idBox", "associationIdString", target,
            "sfsubmit", "submitItems");
        assertTrue(again, again.contains(text("admin.association.conflicts")));
        // Removing it redirects to a message counting 1 association removed.
        call("/sf/sfmain/do/removeAssociations/" + path, "_listItem", target, "_submitterURL", "/sfmain/do/systemTools", "sfsubmit", "Remove");
        assertTrue(follow().contains(text("remove.association.finish", 1)));
        // With the association removed, adding the same target reports no conflict.
        String clean = call("/sf/sfmain/do/addAssociation?objid=" + artifact, "idSource", "idBox", "associationIdString", target,
            "sfsubmit", "submitItems");
        assertFalse(clean, clean.contains(text("admin.association.conflicts")));
    }

    @Test
    public void aFileUploadedIntoAFolderIsShownAndAnUploadWithNoFileShowsTheCodesMessage() throws Exception {
        JsonApiIT.logIn();
        String folder = "projects." + JsonApiIT.createProject("upl") + "/docman.root";
        // A short byte string stored as logo.gif; the download must give these bytes back exactly.
        byte[] image = "GIF89a h18".getBytes(UTF_8);
        String stored = upload("/sf/sfmain/do/addAttachment/" + folder, "attachment", "logo.gif", image, "Upload");
        // The storedFile link is HTML, so &amp; is turned back into & before it is requested.
        Matcher link = Pattern.compile("id=\"storedFile\" href=\"([^\"]+)\"").matcher(stored);
        assertTrue(stored, link.find());
        String href = link.group(1).replace("&amp;", "&");
        call(href);
        assertTrue(java.util.Arrays.equals(image, mAnswer.body()));
        // The served type must start with image/gif; orElse("") makes a missing header fail the
        // check instead of throwing.
        String type = mAnswer.headers().firstValue("Content-Type").orElse("");
        assertTrue(href + " " + type, type.startsWith("image/gif"));
        // With everything from the first & dropped, the same bytes must come back.
        call(href.replaceFirst("&.*", ""));
        assertTrue(java.util.Arrays.equals(image, mAnswer.body()));
        // An upload with no name and no bytes must show the required error; its argument is the
        // literal key upload_image.fieldname, filled in as it stands and not as its label.
        String page = upload("/sf/sfmain/do/addAttachment/" + folder, "attachment", "", new byte[0], "Upload");
        assertTrue(page, page.contains(text("errors.required", "upload_image.fieldname")));
    }

    @Test
    public void aFolderIsRenamedAndItsAuditLogListsTheChangeAndTheApiAnswersItsJson() throws Exception {
        JsonApiIT.logIn();
        String project = "projects." + JsonApiIT.createProject("ren");
        // The title Drafts gives the folder path docman.root.drafts.
        call("/sf/docman/do/createDocumentFolder/" + project + "/docman.root", "title", "Drafts", "sfsubmit", "Save");
        String folder = project + "/docman.root.drafts";
        String form = call("/sf/sfmain/do/renameFolder/" + folder);
        // The folder's version is read from the edit form; were the field missing, replaceFirst
        // would return the whole form.
        String version = form.replaceFirst("(?s).*name=\"version\" value=\"(\\d+)\".*", "$1");
        // Version 0 is posted as a stale version and must redirect to the mismatch message.
        call("/sf/sfmain/do/renameFolder/" + folder, "title", "Final", "version", "0", "sfsubmit", "Update");
        assertTrue(follow().contains(common("error.version.mismatch.message")));
        // The version just read is accepted.
        call("/sf/sfmain/do/renameFolder/" + folder, "title", "Final", "version", version, "sfsubmit", "Update");
        assertTrue(follow().contains(common("rename_folder.success")));
        String audit = call("/sf/sfmain/do/auditLog/" + folder);
        // The audit row lists the field, then the old and the new title.
        assertTrue(audit, audit.matches("(?s).*<td>title</td><td>Drafts</td><td>Final</td>.*"));
        // The docf id is taken from the audit page heading and asked of the JSON API, whose answer
        // uses single-quoted values.
        String json = call("/sf/api/go/" + audit.replaceFirst("(?s).*<h1>[^<]*: (docf\\d+)</h1>.*", "$1"));
        assertTrue(json, json.contains("type:'DocumentFolder'") && json.contains("title:'Final'"));
        // An unknown id answers [] through the API but 404 through /sf/go.
        assertEquals("[]", call("/sf/api/go/nosuch999").trim());
        call("/sf/go/nosuch999");
        assertEquals(404, mAnswer.statusCode());
    }

    /** The task pages' JSON command project/taskmgr/{command} with the body; its answer. */
    private String taskCommand(String command, String json) throws Exception {
        // Posted as JSON with the session's cookies but without an _xsrftoken field; the answer
        // goes through send, so mAnswer holds it.
        return send(HttpRequest.newBuilder(URI.create(BASE + "/sf/ctf-api/project/taskmgr/" + command)).header("Referer", BASE + "/sf/")
            .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(json)));
    }

    /** A task named name of the group phase1, in the first week of 2027 ("more" adds fields). */
    private static String task(String project, String name, String more) {
        // Start and end are epoch milliseconds of midnight on 4 and 8 January 2027 in the JVM's
        // default time zone, as Timestamp.valueOf reads them, a Monday to a Friday. more is pasted
        // in after endDate before the closing brace, so it must start with a comma; "" adds
        // nothing.
        return "{\"projectPath\":\"" + project + "\",\"folderPath\":\"taskmgr.phase1\",\"taskName\":\"" + name
            + "\",\"taskDescription\":\"d\",\"status\":\"NotStarted\",\"priority\":\"3\",\"estimatedHours\":\"8\",\"startDate\":"
            + java.sql.Timestamp.valueOf("2027-01-04 00:00:00").getTime() + ",\"endDate\":"
            + java.sql.Timestamp.valueOf("2027-01-08 00:00:00").getTime() + more + "}";
    }

    @Test
    public void myTaskApprovalsAreListedAndAnApprovalOfNothingShowsTheCodesMessage() throws Exception {
        JsonApiIT.logIn();
        JsonApiIT.createProject("apr");
        // The approvals list must answer 200, carry its title and post to
        // handleChangeApprovalRequests.
        String list = call("/sf/sfmain/do/viewAllMyTaskApprovals");
        assertEquals(list, 200, mAnswer.statusCode());
        assertTrue(list, list.contains(text("my_lists.task_approvals")) && list.contains("/sf/sfmain/do/handleChangeApprovalRequests"));
        // Approving with no item ticked redirects to a page with the empty list message.
        call("/sf/sfmain/do/handleChangeApprovalRequests", "_submitterURL", "/sfmain/do/viewAllMyTaskApprovals", "sfsubmit", "approve");
        assertTrue(follow().contains(common("empty.list.error")));
    }

    @Test
    public void theDashboardOfAMemberListsEachOfItsProjects() throws Exception {
        // A user named per run, created by the superuser with an ALM license.
        String user = "dash" + RUN;
        call("/sf/sfmain/do/createUser", "username", user, "email", user + "@users.localhost", "fullName", "Test " + user, "password",
            "Secret123x", "confirmPassword", "Secret123x", "localeString", "en", "ngLicenseTypes", "ALM", "sfsubmit", "x");
        JsonApiIT.logIn();
        List<String> projects = List.of("projects." + JsonApiIT.createProject("dsa"), "projects." + JsonApiIT.createProject("dsb"));
        // For each project: a root group Phase1 and a task, then the user asks to join and the
        // superuser approves; each pass ends logged in as scmadmin again.
        for (String project : projects) {
            call("/sf/taskmgr/do/createRootTaskGroup/" + project + "/taskmgr", "title", "Phase1", "sfsubmit", "Save");
            // task() puts the task in taskmgr.phase1, the path of the group Phase1.
            taskCommand("createTask", task(project, "Design", ""));
            login(user, "Secret123x");
            call("/sf/sfmain/do/joinProject/" + project, "comment", "in", "sfsubmit", "x");
            logInAsTheSuperUser();
            call("/sf/sfmain/do/processProjectMembershipRequest/" + project, "requestType", "add", "_listItem", user, "sfsubmit", "Approve");
        }
        login(user, "Secret123x");
        String page = call("/sf/sfmain/do/dashboard");
        for (String project : projects) {
            // substring(9) drops "projects.", nine characters, so the link text is Project
            // followed by the name.
            assertTrue(page, page.contains("/sf/sfmain/do/viewProject/" + project + "\">Project " + project.substring(9) + "</a>"));
        }
        // its ALM seat goes back to the trial, whose seats are few
        JsonApiIT.remove(user);
    }

    @Test
    public void theTasksOfAGroupAreExportedAsCsvAndExcelAndAnExportWithoutFieldsShowsTheCodesMessage() throws Exception {
        JsonApiIT.logIn();
        String project = "projects." + JsonApiIT.createProject("exp");
        call("/sf/taskmgr/do/createRootTaskGroup/" + project + "/taskmgr", "title", "Phase1", "sfsubmit", "Save");
        for (String task : new String[] {"Design", "Build"}) {
            String answer = taskCommand("createTask", task(project, task, ""));
            assertTrue(answer, answer.contains("CreateTaskOK"));
        }
        // The export link is read from the task list of phase1.
        Matcher link = Pattern.compile("href=\"(/sf/sfmain/do/exportItems/[^\"]+)\"").matcher(call("/sf/taskmgr/do/listTasks/" + project
            + "/taskmgr.phase1"));
        assertTrue(link.find());
        // The export form's dataListKey hidden field names the list to export and is sent with
        // each export below.
        String key = call(link.group(1).replace("&amp;", "&")).replaceFirst("(?s).*name=\"dataListKey\" value=\"(\\w+)\".*", "$1");
        // An export with no selectedFields must show the required error.
        String page = call("/sf/sfmain/do/exportItems", "applicationName", "taskmgr", "dataListKey", key, "exportType", ".csv", "sfsubmit", "Export");
        assertTrue(page, page.contains(text("error.export-items.selectedFields-required")));
        // Both formats with the id and title fields, selectedFields being sent twice.
        for (String type : new String[] {".csv", ".xlsx"}) {
            Matcher download = Pattern.compile("id=\"downloadLink\" href=\"([^\"]+)\"").matcher(call("/sf/sfmain/do/exportItems",
                "applicationName", "taskmgr", "dataListKey", key, "selectedFields", "id", "selectedFields", "title", "exportType", type,
                "encoding", "utf-8", "sfsubmit", "Export"));
            assertTrue(download.find());
            String file = call(download.group(1));
            // The CSV starts with its ID,Title header and holds both tasks; an .xlsx file is a ZIP
            // archive, so its first bytes read PK.
            assertTrue(download.group(1), type.equals(".csv") ? file.startsWith("ID,Title,") && file.contains(",Design,") && file.contains(",Build,")
                : file.startsWith("PK"));
        }
    }

    @Test
    public void anExternalSystemIsCreatedEditedAndListedAndABadPortShowsTheCodesMessage() throws Exception {
        String name = "Mock " + RUN;
        // The parameters of the mock adapter, appended after the main fields.
        String[] params = {"value(HostName)", "localhost", "value(HostSSL)", "false", "value(RepositoryRootPath)", "/repos",
            "value(RepositoryBaseUrl)", "http://localhost/repos", "value(ScmViewerUrl)", "http://localhost/viewer",
            "value(RequireApproval)", "false", "value(MocksSystem)", "m"};
        // Indices matter below: 1 is the adapter type, 3 the title and 7 the port value, which
        // starts as the non-number "port".
        List<String> fields = new ArrayList<String>(List.of("adapterType", "MOCK_SCM", "title", name, "description", "d",
            "value(HostPort)", "port", "sfsubmit", "Save"));
        fields.addAll(List.of(params));
        // A port that is not a number must give the invalid HostPort text on the same page.
        String bad = call("/sf/sfmain/do/createSystem", fields.toArray(new String[0]));
        assertTrue(bad, bad.contains(text("sfmain.integrated_systems.param.invalid.HostPort")));
        // Index 7 is the value of value(HostPort).
        fields.set(7, "8081");
        call("/sf/sfmain/do/createSystem", fields.toArray(new String[0]));
        // The created system's exsy id is the checkbox value of the row with its title.
        Matcher row = Pattern.compile("value=\"(exsy\\d+)\"></td><td>" + Pattern.quote(name) + "</td>").matcher(follow());
        assertTrue(row.find());
        // edit on the list redirects to the edit form, which must show the stored port.
        call("/sf/sfmain/do/selectSystems", "_listItem", row.group(1), "sfsubmit", "edit");
        String edit = follow();
        assertTrue(edit, edit.contains("name=\"value(HostPort)\" value=\"8081\""));
        fields.set(3, name + " renamed");
        fields.set(1, "MOCK_SCM");
        // The edit post drops the first pair, adapterType, keeps the rest with the new title, and
        // adds systemId.
        List<String> editFields = new ArrayList<String>(fields.subList(2, fields.size()));
        editFields.addAll(List.of("systemId", row.group(1)));
        call("/sf/sfmain/do/editSystem", editFields.toArray(new String[0]));
        assertTrue(follow().contains("<td>" + name + " renamed</td>"));
        // A token for the SOAP calls from the scm-client grant with the request key; the grant
        // names scmadmin.
        String scm = SoapJobsIT.token("scm-client", "grant_type=" + URLEncoder.encode("urn:ctf:grant_type:scmrequestkey:scmadmin", UTF_8)
            + "&requestkey=" + URLEncoder.encode(SoapJobsIT.requestKey(), UTF_8) + "&scope=urn:ctf:services:soap60");
        // A replica of the new system is added over SOAP, and the id it returns opens the
        // replica's edit page.
        String replica = (String) SoapJobsIT.soap("ScmListener", "addExternalSystemReplica", scm, row.group(1), "rep" + RUN, "replica",
            "test", "rep.localhost", 8881, 3690, false, "/viewvc");
        assertTrue(call("/sf/sfmain/do/editReplica?replicaId=" + replica).contains("name=\"name\" value=\"rep" + RUN + "\""));
        // The name gains a trailing b, checked on a fresh GET after the success redirect.
        call("/sf/sfmain/do/editReplica", "replicaId", replica, "name", "rep" + RUN + "b", "description", "d", "commandPollPeriod", "30",
            "commandConcurrencyLong", "1", "commandConcurrencyShort", "2", "sfsubmit", "Save");
        assertTrue(follow().contains(text("sfmain.replicated_systems.edit.success")));
        assertTrue(call("/sf/sfmain/do/editReplica?replicaId=" + replica).contains("name=\"name\" value=\"rep" + RUN + "b\""));
    }

    @Test
    public void aSystemTheAdapterRefusesIsNotStored() throws Exception {
        String name = "Cvs " + RUN;
        // Index 9 holds the port value, 9 at first, where the connection is refused.
        String[] fields = {"adapterType", "UNMANAGED_CVS", "title", name, "description", "d", "value(HostName)", "localhost",
            "value(HostPort)", "9", "value(HostSSL)", "false", "value(RepositoryRootPath)", "/cvsroot",
            "value(ScmViewerUrl)", "http://localhost/viewvc", "value(RequireApproval)", "false", "sfsubmit", "Save"};
        String page = call("/sf/sfmain/do/createSystem", fields);
        // The adapter's refusal is shown through error.SYSTEM_INVALID with the connection error
        // text, and the system must not be listed.
        assertTrue(page, page.contains(text("error.SYSTEM_INVALID", "SCM server call verifyExternalSystem failed: java.net.ConnectException: Connection refused")));
        assertFalse(call("/sf/sfmain/do/listSystems").contains("<td>" + name + "</td>"));
        // the same system on the port of the SCM server stand-in is stored
        fields[9] = String.valueOf(8280 + JobsIT.OFFSET);
        // fields[9], the value of value(HostPort), now holds 8280 plus the offset, and the same
        // post redirects to a list that shows the system.
        call("/sf/sfmain/do/createSystem", fields);
        assertTrue(follow().contains("<td>" + name + "</td>"));
    }

    /**
     * "add" on a folder's monitoring users opens the user picker; the ticked user, posted as userids by its "ok",
     * becomes a monitor of the folder.
     */
    @Test
    public void aMonitorIsAddedThroughTheUserPicker() throws Exception {
        JsonApiIT.logIn();
        String project = "projects." + JsonApiIT.createProject("upk");
        // a folder title of its own: twoFoldersAreMonitoredListedAndUnmonitoredAndAChangeIsMailed counts the admin's monitored folders Alpha and Beta
        call("/sf/docman/do/createDocumentFolder/" + project + "/docman.root", "title", "Picked", "sfsubmit", "Save");
        // The monitoring users page of the folder Picked, whose path is docman.root.picked.
        String users = call("/sf/sfmain/do/listMonitoringUsers/" + project + "/docman.root.picked");
        // Its form's action is posted with add, which redirects to the user picker.
        call(users.replaceFirst("(?s).*<form method=\"post\" action=\"([^\"]+)\">.*", "$1"), "sfsubmit", "add");
        String picker = follow();
        // admin's user id is the value of the foundMultiple checkbox labelled Administrator
        // (admin); with no match, replaceFirst would return the whole page.
        String admin = picker.replaceFirst("(?s).*name=\"foundMultiple\" value=\"(user\\d+)\"> Administrator \\(admin\\).*", "$1");
        // The picker form's action is unescaped from &amp; and posted with that id; the redirect
        // leads back to the monitoring users, which must now list admin.
        call(picker.replaceFirst("(?s).*<form method=\"post\" id=\"userPickerForm\" action=\"([^\"]+)\".*", "$1").replace("&amp;", "&"),
            "userids", admin, "sfsubmit", "ok");
        users = follow();
        assertTrue(users, users.contains("<td>admin</td><td>Administrator</td>"));
    }

    /** The project's Reports button leads to the project's metrics page (it led to a path that no module serves). */
    @Test
    public void theReportsButtonOfAProjectOpensItsMetricsPage() throws Exception {
        JsonApiIT.logIn();
        String project = "projects." + JsonApiIT.createProject("rpt");
        // The button is the link with id reporting on the project page; its target must answer 200
        // with the project-wide activity report.
        Matcher button = Pattern.compile("<a id=\"reporting\" href=\"([^\"]+)\"").matcher(call("/sf/sfmain/do/viewProject/" + project));
        assertTrue(button.find());
        String metrics = call(button.group(1));
        assertEquals(metrics, 200, mAnswer.statusCode());
        assertTrue(metrics, metrics.contains("projectWideReportAllActivity"));
    }

    /**
     * On a public project the admin gives all users the view of one tracker and one document folder on the
     * per-tool default access page (linked from the Default access tab), which shows the stored levels again; a user who
     * is no member then sees that tracker's artifacts and that folder's documents and not the others', and a member
     * without the project's admin operation is refused the page.
     */
    @Test
    public void defaultAccessPerToolOpensOneTrackerAndOneFolderToAllUsers() throws Exception {
        JsonApiIT.logIn();
        String name = JsonApiIT.createProject("dap");
        String project = "projects." + name;
        // Sets the project-wide default view to 1 before any tool is created.
        call("/sf/rbac/do/editDefaultAccessPermissions/" + project, "Project_view_view", "1", "sfsubmit", "Save");
        for (String tracker : new String[] {"Bugs", "Features"}) {
            call("/sf/tracker/do/createTracker/" + project + "/tracker", "trackerTitle", tracker, "trackerDescription", "d", "sfsubmit", "Save");
            String path = "/sf/tracker/do/createArtifact/" + project + "/tracker." + tracker.toLowerCase();
            // The effort unit the create form holds is read and sent back for both effort fields.
            String unit = call(path).replaceFirst("(?s).*name=\"estimatedEffortUnit\" value=\"([^\"]*)\".*", "$1");
            call(path, "estimatedEffortUnit", unit, "remainingEffortUnit", unit, "status", "Open", "priority", "2", "description", "d",
                "title", "Artifact of " + tracker, "sfsubmit", "Save");
        }
        for (String folder : new String[] {"Open", "Closed"}) {
            // The titles Open and Closed give docman.root.open and docman.root.closed.
            call("/sf/docman/do/createDocumentFolder/" + project + "/docman.root", "title", folder, "sfsubmit", "Save");
            call("/sf/docman/do/createDocument/" + project + "/docman.root." + folder.toLowerCase(), "title", "Document of " + folder,
                "description", "d", "status", "Draft", "createOption", "fromText", "textContent", "t", "sfsubmit", "SaveAndView");
        }
        String page = "/sf/rbac/do/editDefaultAccessApplicationPermissions/" + project;
        // The Default access tab must link the per-tool page.
        assertTrue(call("/sf/rbac/do/permissionAdmin/" + project + "?selectedTab=defaultAccessPermissions").contains("href=\"" + page + "\""));
        // Field names join tool, level and path with double underscores; only bugs and open get
        // level 1.
        call(page, "tracker_view__folder__tracker.bugs", "1", "docman_view__folder__docman.root.open", "1", "sfsubmit", "Save");
        // The rbac bundle's success text, formatted with no arguments, must show on the redirect's
        // page.
        assertTrue(follow().contains(new MessageFormat(ResourceBundle.getBundle("strings/rbac", Locale.ENGLISH)
            .getString("edit_default_access_application_permissions.success"), Locale.ENGLISH).format(new Object[0])));
        String levels = call(page);
        for (String view : new String[] {"tracker_view__folder__tracker.", "docman_view__folder__docman.root."}) {
            // For bugs and open, option 1 is selected after any earlier options; for features and
            // closed, option 0 is the first one and is selected.
            assertTrue(levels, Pattern.compile("name=\"" + view + "(bugs|open)\">(<option[^>]*>[^<]*</option>)*<option value=\"1\" selected>")
                .matcher(levels).find());
            assertTrue(levels, Pattern.compile("name=\"" + view + "(features|closed)\"><option value=\"0\" selected>").matcher(levels).find());
        }
        // one user, first no member, then a member (the trial's ALM seats are few)
        String user = JsonApiIT.createUser("dap");
        try {
            // The new user is not yet a member.
            login(user, "Passw0rd!" + user);
            assertTrue(call("/sf/tracker/do/listArtifacts/" + project + "/tracker.bugs").contains("Artifact of Bugs"));
            // The tracker left without default view must answer 404 to the non-member.
            call("/sf/tracker/do/listArtifacts/" + project + "/tracker.features");
            assertEquals(404, mAnswer.statusCode());
            assertTrue(call("/sf/docman/do/listDocuments/" + project + "/docman.root.open").contains("Document of Open"));
            // The closed folder's list loads but without its document.
            assertFalse(call("/sf/docman/do/listDocuments/" + project + "/docman.root.closed").contains("Document of Closed"));
            JsonApiIT.addMember(name, user);
            // After joining, the user logs in anew; as a member without the project's admin
            // operation, the per-tool page shows the permission denied title.
            login(user, "Passw0rd!" + user);
            assertTrue(call(page).contains(common("error.permission-denied.title")));
        } finally {
            // Restores the superuser session so the user can be removed even when an assertion
            // failed.
            logInAsTheSuperUser();
            JsonApiIT.remove(user);
        }
    }

    /**
     * A site administrator's user list, reached from the home page, shows "Page 1 of n" and its
     * browsing links; its username header sorts it, its link to the last page leads to the last user by name, and the
     * header again turns the order round.
     */
    @Test
    public void theUserListPagesToItsLastUserAndItsHeaderSortsIt() throws Exception {
        // The number of users before any are added, read from the "n users" text.
        int count = Integer.parseInt(find("(\\d+) users</span>", call("/sf/sfmain/do/listUsersAdmin")));
        String last = null;
        // two users at least, and more than a page of them with the admin below (each removed at once, which gives its
        // seat back to the trial before the admin takes one)
        int added = Math.max(2, 15 - count);
        for (int i = 0; i < added; i++) {
            // Names are zz, RUN and a two-digit index, so they sort in order of creation; last
            // keeps the final one.
            last = "zz" + RUN + String.format("%02d", i);
            call("/sf/sfmain/do/createUser", "username", last, "email", last + "@users.localhost", "fullName", "Paged " + last, "password",
                "Secret123x", "confirmPassword", "Secret123x", "localeString", "en", "ngLicenseTypes", "ALM", "sfsubmit", "x");
            // Each user is removed right after being created.
            call("/sf/sfmain/do/editUsersStatus", "_listItem", last, "sfsubmit", "Remove");
        }
        String admin = "pga" + RUN;
        call("/sf/sfmain/do/createUser", "username", admin, "email", admin + "@users.localhost", "fullName", "Pages " + admin, "password",
            "Secret123x", "confirmPassword", "Secret123x", "localeString", "en", "ngLicenseTypes", "ALM", "superUser", "on", "sfsubmit", "x");
        // count now includes every user added and the new superuser; pages rounds up at 15 a page,
        // so 16 users give (16 + 14) / 15 = 2.
        count += added + 1;
        int pages = (count + 14) / 15;
        try {
            login(admin, "Secret123x");
            // The list is reached as a browser would, from home to site administration to users.
            String users = call(href(call(href(call("/sf/sfmain/do/home"), "siteAdmin")), "users"));
            assertTrue(users, users.contains(common("common.page.xofy", 1, pages)) && users.contains("id=\"pageNav_right\""));
            // The username header sorts the list; its link to the last page must show that page
            // number and the last user.
            String sorted = call(href(users, "_sort_userDataList_username"));
            String end = call(href(sorted, "pageNav_page_" + pages));
            assertTrue(end, end.contains(common("common.page.xofy", pages, pages)) && end.contains("name=\"_listItem\" value=\"" + last + "\""));
            // The header once more reverses the order, so the first checkbox on the page is the
            // last user's.
            assertEquals(last, find("name=\"_listItem\" value=\"([^\"]+)\"", call(href(end, "_sort_userDataList_username"))));
        } finally {
            logInAsTheSuperUser();
            // The superuser removes the second administrator whatever happened above.
            call("/sf/sfmain/do/editUsersStatus", "_listItem", admin, "sfsubmit", "Remove");
        }
    }

    /**
     * An object id of the site's audit log, reached from the system tools, leads to its own history;
     * the log heads its columns.
     */
    @Test
    public void anObjectOfTheAuditLogLeadsToItsOwnHistory() throws Exception {
        // A new site-wide role gives the audit log at least one fresh entry.
        call("/sf/sfmain/do/createSiteWideRole", "title", "Audited " + RUN, "description", "d", "sfsubmit", "Create");
        // The audit log is the system tools link ending in auditLogList; its header must name the
        // user and object columns.
        String log = call(find("href=\"([^\"]+/auditLogList)\"", call("/sf/sfmain/do/systemTools")));
        assertTrue(log, log.contains("<th>" + text("admin.session_activity.user") + "</th><th>" + text("admin.audit_log.object") + "</th>"));
        // The first object link of the log; its history must answer 200 and name the object in its
        // heading.
        String object = find("href=\"/sf/sfmain/do/auditLog/(\\w+)\"", log);
        String history = call("/sf/sfmain/do/auditLog/" + object);
        assertEquals(history, 200, mAnswer.statusCode());
        assertTrue(history, history.contains("<h1>" + text("admin.audit_log.pagetitle") + ": " + object + "</h1>"));
    }

    /**
     * The Monitoring button of My Page (from the home page's role requests) of a user in no project,
     * made through the pages, offers the monitored objects only (the applications and notification tabs are a project's);
     * once the user is in a project (logged in anew), those two tabs show their forms.
     */
    @Test
    public void theMonitoringTabsOfAUserInNoProjectAreTheObjectsOnlyAndThoseOfAProjectShowTheirForms() throws Exception {
        String user = "mon" + RUN;
        // A user with a DEVOPS license and no project.
        call("/sf/sfmain/do/createUser", "username", user, "email", user + "@users.localhost", "fullName", "Monitoring " + user, "password",
            "Secret123x", "confirmPassword", "Secret123x", "localeString", "en", "ngLicenseTypes", "DEVOPS", "sfsubmit", "x");
        try {
            login(user, "Secret123x");
            // My Page is reached from home through the role requests page, and from there its
            // monitoring link.
            String monitoring = call(href(call(href(call("/sf/sfmain/do/home"), "viewAllMyRoleRequestsForApproval")), "monitoring"));
            // The tabs are the contents of the monitoringTabs paragraph; without DOTALL the greedy
            // .* stays on one line and runs to the last </p> on it.
            String tabs = find("id=\"monitoringTabs\">(.*)</p>", monitoring);
            // Only the objects tab, in bold as the current one, may appear while the user is in no
            // project.
            assertTrue(tabs, mAnswer.statusCode() == 200 && tabs.contains("<b>" + text("admin.monitoring.tab.objects") + "</b>")
                && !tabs.contains(text("admin.monitoring.tab.apps")) && !tabs.contains(text("admin.monitoring.tab.notification")));
            JsonApiIT.logIn();
            String project = "projects." + JsonApiIT.createProject("tabs");
            logInAsTheSuperUser();
            // The superuser adds the user to the new project, and the user then logs in anew for
            // the tabs to change.
            call("/sf/sfmain/do/addUser/" + project, "searchString", user, "userNames", user, "sfsubmit", "finish");
            login(user, "Secret123x");
            tabs = find("id=\"monitoringTabs\">(.*)</p>", call(href(call(href(call("/sf/sfmain/do/home"), "viewAllMyRoleRequestsForApproval")), "monitoring")));
            String[][] forms = {{"apps", "editMonitoredApplications"}, {"notification", "editMonitoringNotification"}};
            for (String[] form : forms) {
                // Each tab link ending in its selectedTab must open a page with a form posting to
                // that tab's action for the project.
                String page = call(find("href=\"([^\"]+\\?selectedTab=" + form[0] + ")\"", tabs));
                assertTrue(page, mAnswer.statusCode() == 200 && page.contains("action=\"/sf/sfmain/do/" + form[1] + "/" + project + "\""));
            }
        } finally {
            logInAsTheSuperUser();
            // Removes the user as the superuser even when a check failed.
            call("/sf/sfmain/do/editUsersStatus", "_listItem", user, "sfsubmit", "Remove");
        }
    }

    /**
     * My Page's monitored objects of a project head their columns with labels and show a monitored
     * folder's title and type under the chosen project; its applications tab names each application by its title.
     */
    @Test
    public void monitoredObjectsHaveLabelledColumnsAndTheApplicationsTabNamesTheApplications() throws Exception {
        JsonApiIT.logIn();
        String name = JsonApiIT.createProject("labels");
        String project = "projects." + name;
        call("/sf/docman/do/createDocumentFolder/" + project + "/docman.root", "title", "Watched", "sfsubmit", "Save");
        // scmadmin is added to the project, so the superuser's monitoring pages have this project
        // to choose.
        call("/sf/sfmain/do/addUser/" + project, "searchString", "scmadmin", "userNames", "scmadmin", "sfsubmit", "finish");
        logInAsTheSuperUser();
        // Here monitorReturnTo is a field of a POST rather than a query parameter.
        call("/sf/sfmain/do/monitorObject/" + project + "/docman.root.watched", "monitorReturnTo", "/sfmain/do/home");
        String monitoring = call(href(call(href(call("/sf/sfmain/do/home"), "viewAllMyRoleRequestsForApproval")), "monitoring"));
        // The objects tab for this project, linked from the monitoring page.
        String objects = call(find("href=\"([^\"]+/" + project + "\\?selectedTab=objects)\"", monitoring));
        // Column headers come from bundle labels, the raw name objectKey must not show, and the
        // Watched row shows its title, another cell and the document folder type label.
        assertTrue(objects, objects.contains("<b>Project " + name + "</b>") && objects.contains("<th>" + BrowserUiSession.text("taskmgr",
            "Task.title") + "</th>") && !objects.contains("objectKey") && objects.matches("(?s).*<td>Watched</td><td>[^<]+</td><td>"
            + common("ObjectType.DocumentFolder") + "</td>.*"));
        // The applications tab must name TaskMgr by its bundle title, never by the raw name.
        String apps = call(find("href=\"([^\"]+\\?selectedTab=apps)\"", objects));
        assertTrue(apps, apps.contains("> " + common("application_title.TaskMgr") + "</label>") && !apps.contains("TaskMgr<"));
    }

    /**
     * Reached by their links, the site's groups list shows "All Users" (which has no view) unlinked, and
     * My task progress's status choices, the release list's status, Create artifact's second button, the reset ranks
     * page's project id box and the monitoring notification tab's applications read as their bundle labels.
     */
    @Test
    public void theGroupsListShowsAllUsersUnlinkedAndFivePagesShowLabelsForStoredNames() throws Exception {
        // d carries its own session and project path, mProject, set by logInToANewProject.
        DocmanTaskUiIT d = new DocmanTaskUiIT();
        d.logInToANewProject();
        String p = d.mProject;
        d.call("/sf/sfmain/do/addUser/" + p, "searchString", "scmadmin", "userNames", "scmadmin", "sfsubmit", "finish");
        d.call("/sf/taskmgr/do/createRootTaskGroup/" + p + "/taskmgr", "title", "Mine", "sfsubmit", "Save");
        // The task is assigned to scmadmin through the user id d.userId finds.
        d.createTask("mine", "Mine", "2027-01-04", "2027-01-08", d.userId("scmadmin"));
        d.call("/sf/frs/do/createPackage/" + p + "/frs", "title", "Core", "description", "d", "sfsubmit", "Save");
        d.call("/sf/frs/do/createRelease/" + p + "/frs.core", "title", "One", "description", "d", "status", "pending", "sfsubmit", "Save");
        d.call("/sf/tracker/do/createTracker/" + p + "/tracker", "trackerTitle", "Bugs", "trackerDescription", "d", "sfsubmit", "Save");
        // the planning settings, which link the reset ranks page, need the site mode
        d.mCookies.clear();
        d.call("/sf/sfmain/do/setSiteMode");
        d.call("/sf/sfmain/do/setSiteMode", "siteMode", "ALM", "sfsubmit", "Save");
        d.logIn("scmadmin", BrowserUiSession.scmadminPassword());
        String home = d.call("/sf/sfmain/do/home");
        String groups = d.call(href(d.call(href(home, "siteAdmin")), "groups"));
        // The All Users group must show as a plain cell, with no link.
        assertTrue(groups, groups.contains("<td>All Users</td>"));
        String project = d.call("/sf/sfmain/do/viewProject/" + p);
        String tasks = d.call(href(project, "taskmgr"));
        // Status choices must show their taskmgr labels, the stored name appearing only as the
        // option value.
        assertTrue(tasks, tasks.contains("<option value=\"NotStarted\" selected>"
            + BrowserUiSession.text("taskmgr", "Task.status.value.NotStarted") + "</option>"));
        // The release list of package Core must show the pending status by its frs label.
        String releases = d.call(BrowserUiSession.linkTitled(d.call(href(project, "frs")), "Core"));
        assertTrue(releases, releases.contains("<td>" + BrowserUiSession.text("frs", "Release.status.pending") + "</td>"));
        // Create artifact's SaveAndView button must show its tracker label.
        String create = d.call(href(d.call(BrowserUiSession.linkTitled(d.call(href(project, "tracker")), "Bugs")), "createArtifact"));
        assertTrue(create, create.contains("value=\"SaveAndView\">" + BrowserUiSession.text("tracker", "create_artifact.save_and_view") + "<"));
        // The project's admin link redirects; d.follow reads the page it leads to, which links
        // planning admin and then reset ranks.
        d.call(href(project, "admin"));
        String reset = d.call(href(d.call(href(d.follow(), "planningAdmin")), "resetRanks"));
        // The project id box must be labelled from the planning bundle.
        assertTrue(reset, reset.contains("<label>" + BrowserUiSession.text("planning", "reset_ranks.project_id")
            + " <input type=\"text\" name=\"projectId\""));
        // The notification tab, reached from the objects tab for project p, must label each
        // application's select.
        String monitoring = d.call(href(d.call(href(home, "viewAllMyRoleRequestsForApproval")), "monitoring"));
        String objects = d.call(find("href=\"([^\"]+/" + p + "\\?selectedTab=objects)\"", monitoring));
        String notification = d.call(find("href=\"([^\"]+/" + p + "\\?selectedTab=notification)\"", objects));
        assertTrue(notification, notification.contains("<label>" + common("application_title.TaskMgr") + " <select name=\"value(TaskMgr)\">"));
    }

    /**
     * The external systems page leads to the
     * site-wide linked applications, whose form refuses an empty title and creates one; the menu bar then opens it, and
     * the other applications page.
     */
    @Test
    public void siteLinkedApplicationsAreReachedFromTheExternalSystemsPageAndOpenedFromTheMenuBar() throws Exception {
        // From home to site administration to integration, and on to the site linked applications
        // list.
        String admin = call(href(call("/sf/sfmain/do/home"), "siteAdmin"));
        String list = call(href(call(href(admin, "integration")), "siteLinkedApplications"));
        // The create link's path is posted as a multipart form.
        String create = find("href=\"(/sf/linkedapplication/do/createSiteLinkedApplication/[^\"]*)\"", list);
        // form[1] is the title, empty at first so that the form is refused.
        String[] form = {"title", "", "applicationUrl", BASE + "/sf/help" + RUN, "applicationType", "iframe", "sfsubmit", "Save"};
        String refused = multipart(create, form);
        ResourceBundle strings = ResourceBundle.getBundle("strings/linkedapplication", Locale.ENGLISH);
        // The expected text fills errors.required with the title label, both from the
        // linkedapplication bundle.
        assertTrue(refused, refused.contains(new MessageFormat(strings.getString("errors.required"), Locale.ENGLISH)
            .format(new Object[] {strings.getString("linked_application.title")})));
        // With a per-run title the same post succeeds, and its redirect page, the site list, is
        // kept for the delete below.
        form[1] = "Help " + RUN;
        multipart(create, form);
        String site = follow();
        String home = call("/sf/sfmain/do/home");
        // The menu bar on the home page must link the new application by its title.
        String view = call(find("href=\"(/sf/linkedapplication/do/viewSiteLinkedApplication\\?id=lapp\\d+)\">Help " + RUN + "<", home));
        // The view page embeds the URL with sfUsername=scmadmin appended.
        assertTrue(view, view.contains("src=\"" + BASE + "/sf/help" + RUN + "?sfUsername=scmadmin\""));
        // The ocn link of home must answer 200 with the ocn title.
        call(href(home, "ocn"));
        assertEquals(200, mAnswer.statusCode());
        assertTrue(new String(mAnswer.body(), UTF_8).contains("<title>" + text("ocn.title") + "</title>"));
        // The id comes from the row of the site list holding Help with RUN, the tempered
        // (?:(?!</tr>).)* keeping the match inside one row; the submitter URL is read from the
        // same page.
        call("/sf/linkedapplication/do/selectSiteLinkedApplications/projects", "_listItem", find("(?s)value=\"(lapp\\d+)\"></td>(?:(?!</tr>).)*>Help "
            + RUN + "<", site), "sfsubmit", "delete", "_submitterURL", find("name=\"_submitterURL\" value=\"([^\"]+)\"", site));
        // After the delete the redirect's page must no longer show the application.
        assertFalse(follow().contains(">Help " + RUN + "<"));
    }

    /** Linked applications: a reorder of a project's applications with a position out of range shows the code's message. */
    @Test
    public void aReorderOfLinkedApplicationsWithAPositionOutOfRangeShowsTheCodesMessage() throws Exception {
        JsonApiIT.logIn();
        String project = "projects." + JsonApiIT.createProject("lro");
        for (String title : new String[] {"Wiki", "Board"}) {
            // Two linked applications in the project, each posted as multipart.
            multipart("/sf/linkedapplication/do/createLinkedApplication/" + project, "title", title, "applicationUrl", BASE + "/sf/", "sfsubmit",
                "Save");
        }
        // The second create's redirect page links the reorder page.
        String reorder = find("href=\"(/sf/linkedapplication/do/reorderLinkedApplications/[^\"]+)\"", follow());
        // Position fields are named objectPosition(lapp followed by digits), one per application.
        Matcher position = Pattern.compile("name=\"(objectPosition\\(lapp\\d+\\))\"").matcher(call(reorder));
        assertTrue(position.find());
        String first = position.group(1);
        assertTrue(position.find());
        // With two applications, 5 is out of range; the reorder must answer 200 with the unknown
        // error message.
        String page = call(reorder, first, "5", position.group(1), "0", "sfsubmit", "Save");
        assertEquals(page, 200, mAnswer.statusCode());
        assertTrue(page, page.contains(common("error.unknown.message")));
    }

    /** A stored image is served with the type of its name, whatever type its link names. */
    @Test
    public void aStoredImageIsServedWithTheTypeOfItsNameWhateverTheLinkSays() throws Exception {
        JsonApiIT.logIn();
        String folder = "projects." + JsonApiIT.createProject("img") + "/docman.root";
        // A short byte string stored under the name photo.png.
        String stored = upload("/sf/sfmain/do/addAttachment/" + folder, "attachment", "photo.png", "PNG h18".getBytes(UTF_8), "Upload");
        String href = find("id=\"storedFile\" href=\"([^\"]+)\"", stored).replace("&amp;", "&");
        // The mime parameter and everything after it are replaced by text/plain.
        call(href.replaceFirst("&mime=.*", "&mime=text/plain"));
        assertEquals(200, mAnswer.statusCode());
        String type = mAnswer.headers().firstValue("Content-Type").orElse("");
        // The type must still follow the .png name.
        assertTrue(type, type.startsWith("image/png"));
    }

    /**
     * An artifact edit through the JSON API that is not stored answers no success: a priority the tracker has not, an estimated
     * effort that the tracker refuses to store.
     */
    @Test
    public void anArtifactEditThroughTheApiThatIsNotStoredAnswersNoSuccess() throws Exception {
        // The API path is /sf/api/go/ with the artifact id, the part after the last slash of the
        // artifact path.
        String api = "/sf/api/go/" + newArtifact("edt").replaceFirst(".*/", "");
        // A title edit is stored and answers {code:'SUCCESS'}.
        assertEquals("{code:'SUCCESS'}", call(api, "submit", "edit", "title", "Crash twice").trim());
        // Priority 9, which the tracker does not have, and an effort of -1 must each answer {}.
        assertEquals("{}", call(api, "submit", "edit", "priority", "9").trim());
        assertEquals("{}", call(api, "submit", "edit", "estimatedEffort", "-1").trim());
        // The stored values must show the new title, priority 1 from creation and effort 0.
        String json = call(api);
        assertTrue(json, json.contains("title:'Crash twice'") && json.contains("priority:'1'") && json.contains("estimatedEffort:'0'"));
    }
}
