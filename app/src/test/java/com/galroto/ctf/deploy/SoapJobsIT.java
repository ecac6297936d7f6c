/*
 * Integration tests that call the server's SOAP services under /sf/services through a bare Axis
 * RPC client, then check both their answers and the faults they raise for a wrong key, secret or
 * token. The site options are read once when the class loads. secret() and requestKey() turn those
 * options into the shared secret and a fresh request key, and soap() and refused() send each call.
 * Tests that need data first create projects, trackers, SCM objects and users through the REST
 * applications, using tokens from token(). Names from unique() keep one run's objects apart from
 * another's.
 */
package com.galroto.ctf.deploy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jalvinex.sf.server.integration.scm.soap.ScmRequestKeyGenerator;

import com.jalvinex.sf.server.services.scm.RolePathListDO;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.namespace.QName;

import org.apache.axis.AxisFault;
import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.encoding.ser.ArrayDeserializerFactory;
import org.apache.axis.encoding.ser.ArraySerializerFactory;
import org.apache.axis.encoding.ser.BeanDeserializerFactory;
import org.apache.axis.encoding.ser.BeanSerializerFactory;
import org.junit.Test;

/**
 * Drives the SOAP services of /sf/services the way their callers do (an Axis client, RPC style): the SCM servers,
 * the mail server, the operations tools, the ETL server and the profiler trigger and the integrated
 * applications. Keys are made with the code's own key class from the secret that the site setting holds.
 */
public class SoapJobsIT {

    private static final String BASE = "http://localhost:" + (8080 + JobsIT.OFFSET) + "/sf";

    /** The site options that bin/start gave the server. */
    private static final Properties OPTIONS = new Properties();

    static {
        // The options file sits under the directory named by the wildfly.home system property, so
        // that property must be set before this class loads.
        try (InputStream in = Files.newInputStream(Paths.get(System.getProperty("wildfly.home"),
                "standalone/data/sf/runtime/conf/site-options.properties"))) {
            OPTIONS.load(in);
        } catch (IOException e) {
            // Rethrowing as an unchecked exception makes the class fail to initialise, so every
            // test in it errors instead of running without a secret.
            throw new IllegalStateException(e);
        }
    }

    private static String secret() {
        // Returns null when the options file lacks this key. A null secret then flows into every
        // key and mail-in call.
        return OPTIONS.getProperty("sfmain.integration.security.shared_secret");
    }

    static String requestKey() {
        // Each call builds a new key from the site's secret. Several tests call this once per SOAP
        // request rather than reusing one key.
        return new ScmRequestKeyGenerator(secret()).createKeyString();
    }

    /** Calls an operation of a service of /sf/services, as an Axis client does. */
    static Object soap(String service, String operation, Object... arguments) throws Exception {
        // A new Service and Call are made for every request, so no type mappings or settings carry
        // over between calls. Answers that need a bean mapping must build their own Call.
        Call call = (Call) new Service().createCall();
        call.setTargetEndpointAddress(new URL(BASE + "/services/" + service));
        // The operation's namespace is the service name itself, for example
        // {ScmListener}getRolePaths.
        call.setOperationName(new QName(service, operation));
        // Axis serializes each argument from its Java type. The returned object is whatever the
        // answer deserializes to, such as a String, Boolean, Integer or String[].
        return call.invoke(arguments);
    }

    /** Calls an operation that must be refused; returns the fault. */
    private static AxisFault refused(String service, String operation, Object... arguments) throws Exception {
        try {
            Object answer = soap(service, operation, arguments);
            // fail throws an AssertionError, which the catch below does not take, so a call that
            // succeeds ends the test. The return after it only satisfies the compiler.
            fail(service + "." + operation + " answered " + answer);
            return null;
        } catch (AxisFault e) {
            return e;
        }
    }

    /** A file that bin/start left under app/target (the super user's password, the OAuth clients' secrets). */
    private static String target(String file, String key) throws IOException {
        Properties p = new Properties();
        // The path is resolved against the parent of the wildfly.home directory, where the
        // password and client-secret files are kept.
        try (InputStream in = Files.newInputStream(Paths.get(System.getProperty("wildfly.home"), "..", file))) {
            p.load(in);
        }
        // With a null key the name of a property is returned instead of a value. Every caller here
        // passes a key.
        return key == null ? p.stringPropertyNames().iterator().next() : p.getProperty(key);
    }

    /** An access token of the identity provider for a client and its grant. */
    static String token(String client, String grant) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(BASE.replace("/sf", "/oauth/auth/token")).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        // HTTP Basic credentials are the client id joined by a colon to that client's secret from
        // the secrets file, then base64-encoded below.
        String credentials = client + ":" + target("oauth-client-secrets.properties", client);
        c.setRequestProperty("Authorization",
                "Basic " + java.util.Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        try (OutputStream out = c.getOutputStream()) {
            // The grant is written as a form-encoded body exactly as the caller built it. Callers
            // must URL-encode any values that contain spaces or colons.
            out.write(grant.getBytes(StandardCharsets.UTF_8));
        }
        String answer = read(c);
        // A non-2xx status already fails inside read(), so only a successful answer reaches the
        // token lookup.
        return field(answer, "access_token");
    }

    /** The super user's token for the REST applications and the SOAP services. */
    private static String adminToken() throws IOException {
        // The password file is trimmed so that a trailing newline does not become part of the
        // password. The two scopes are joined by a space and encoded together, so the space
        // travels as "+".
        return token("api-client", "grant_type=password&username=scmadmin&password="
                + URLEncoder.encode(Files.readString(Paths.get(System.getProperty("wildfly.home"), "..",
                        "scmadmin.password")).trim(), "UTF-8")
                + "&scope=" + URLEncoder.encode("urn:ctf:services:ctf urn:ctf:services:soap60", "UTF-8"));
    }

    /** Sends JSON to a REST application as the token's user; returns the answer. */
    private static String rest(String token, String path, String json) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(BASE.replace("/sf", "/ctfrest") + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Authorization", "Bearer " + token);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        return read(c);
    }

    private static String read(HttpURLConnection c) throws IOException {
        // getResponseCode sends the request, so the body must be written before this is called.
        int status = c.getResponseCode();
        // Error statuses are read from the error stream so that the failing assertion can show the
        // server's message next to the status.
        try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
            String answer = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // Any status of 400 or more fails the test here, so callers only ever see successful
            // bodies.
            assertTrue(status + ": " + answer, status < 400);
            return answer;
        }
    }

    private static String field(String json, String name) {
        // Only string values match, and only the first occurrence is taken. In
        // {"id":"proj1001","title":"x"} the name "id" yields proj1001, while a numeric value fails
        // the assertion.
        Matcher m = Pattern.compile("\"" + name + "\":\"([^\"]*)\"").matcher(json);
        assertTrue(json, m.find());
        return m.group(1);
    }

    /** A name no earlier run took. */
    private static String unique(String prefix) {
        // The current milliseconds are appended in base 36, so at 1000 ms unique("scm") gives
        // "scmrs". Two calls within the same millisecond return the same name.
        return prefix + Long.toString(System.currentTimeMillis(), 36);
    }

    /** The id of a user with an ALM licence, made on the first run (the trial's licence has few seats). */
    private static String user(String token, String username) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(BASE.replace("/sf", "/ctfrest")
                + "/foundation/v1/users/by-username/" + username).openConnection();
        c.setRequestProperty("Authorization", "Bearer " + token);
        // Any status other than 200, such as not found, leads to creating the user below.
        if (c.getResponseCode() == 200) {
            return field(read(c), "id");
        }
        // The password given here is "Passw0rd!" followed by the username, which the SCM test
        // later uses to check the new user's read permission.
        return field(rest(token, "/foundation/v1/users", "{\"username\":\"" + username + "\",\"email\":\"" + username
                + "@example.com\",\"fullname\":\"" + username + " Tester\",\"organization\":\"QA\",\"superUser\":false,"
                + "\"restrictedUser\":false,\"licenseTypes\":[\"ALM\"],\"locale\":\"en\",\"timezone\":\"UTC\","
                + "\"password\":\"Passw0rd!" + username + "\"}"), "id");
    }

    private static String get(String token, String path) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(BASE.replace("/sf", "/ctfrest") + path).openConnection();
        c.setRequestProperty("Authorization", "Bearer " + token);
        // A status of 400 or more fails inside read().
        return read(c);
    }

    private static String get(String path) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(BASE + path).openConnection();
        // Unlike the token-based get, this one sends no credentials and demands exactly 200.
        assertEquals(path, 200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void everyServiceDescribesItsOperations() throws Exception {
        // Each pair names a service and one operation that its WSDL must list.
        String[][] services = {{"ScmListener", "getRolePathsList"}, {"DiscussionListener", "createPost"},
            {"TrackerListener", "createArtifactByEmail"}, {"DocmanListener", "submitDocumentReviewByEmail"},
            {"MessagingListener", "blacklistEmailAddress"}, {"SimbelListener", "getUsersCountByLicenseType"},
            {"EtlListener", "deleteArtifactHistory"}, {"CodeSearchListener", "checkProjectExists"},
            {"IAFSoapService", "listPluggableComponentsByCategory"}, {"IntegratedAppTestSoap", "getObjectTitle"},
            {"IAFDummyService", "scmPreCommit"}};
        for (String[] service : services) {
            String wsdl = get("/services/" + service[0] + "?wsdl");
            // The check is a plain text search for the wsdl:operation element with that name
            // attribute.
            assertTrue(service[0], wsdl.contains("<wsdl:operation name=\"" + service[1] + "\""));
        }
        // Besides listing its operations, the ScmListener WSDL must not list getUserSessionKey.
        assertTrue(get("/services/ScmListener?wsdl"), !get("/services/ScmListener?wsdl").contains("getUserSessionKey"));
    }

    @Test
    public void scmRequestWithAKeyOfAnotherSecretIsRefusedWithTheIntegrationFault() throws Exception {
        // The key is made in the same way as a real one, but from a different secret, so only the
        // secret tells it apart.
        String key = new ScmRequestKeyGenerator("not the site's secret").createKeyString();
        assertEquals("Invalid request key", refused("ScmListener", "getRolePaths", key, "scmadmin", "exsy1001", "repo")
                .getFaultString());
    }

    @Test
    public void mailInWithAWrongSecretIsRefused() throws Exception {
        // Appending "x" guarantees a secret that differs from the site's one.
        AxisFault fault = refused("MessagingListener", "blacklistEmailAddress", secret() + "x", "someone@localhost");
        assertEquals("Server.PermissionDenied", fault.getFaultCode().getLocalPart());
        assertEquals("Invalid shared secret key", fault.getFaultString());
    }

    @Test
    public void etlCallWithAWrongSecretIsRefused() throws Exception {
        assertEquals("Invalid user credentials",
                refused("EtlListener", "deleteArtifactHistory", "wrong", new java.util.Date()).getFaultString());
    }

    @Test
    public void theEtlFailureMailGivesAnAfternoonTimeOnTheTwentyFourHourClock() throws Exception {
        String job = unique("load");
        // The first take's result is ignored. Only what the second take returns after the call
        // below is checked.
        MailIT.takeMails("admin@localhost");
        soap("EtlListener", "sendTemplatedSystemEmailToAdmin", secret(), job, "disk full",
                new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2024-01-10 15:04:05"));
        // Removing "=" followed by a newline undoes quoted-printable soft line breaks, so a
        // wrapped line is read whole.
        String mails = String.join("\n", MailIT.takeMails("admin@localhost")).replace("=\n", "");
        // The failure time was parsed as 15:04:05, so the mail must show 15:04:05 and not an
        // afternoon hour on a twelve-hour clock.
        assertTrue(mails, mails.contains("The data load " + job + " failed at ") && mails.contains(" 2024 15:04:05 "));
    }

    @Test
    public void profilerTriggersAnswer() throws Exception {
        for (String trigger : new String[] {"Snapshot", "Resume", "Clear", "Pause"}) {
            // Each capitalised trigger name is answered with that name followed by the fixed
            // sentence.
            assertEquals(trigger + " trigger for JProbe!", get("/JProbeTriggerServlet?Trigger=" + trigger));
        }
        // A lower-case trigger name is answered with an empty body, so the names match
        // case-sensitively.
        assertEquals("", get("/JProbeTriggerServlet?Trigger=snapshot"));
    }

    @Test
    public void integratedAppListingWithAWrongTokenIsRefused() throws Exception {
        assertTrue(refused("IAFSoapService", "listPluggableComponentsByCategory", "not-a-token", "ALL")
                .getFaultString().contains("Invalid sessionID: not-a-token"));
    }

    @Test
    public void scmServerCommitsChecksPermissionsReadsRolePathsAndWorksTheReplicaQueue() throws Exception {
        String admin = adminToken();
        String name = unique("scm");
        // The project, the SCM server and the repository are made through REST, each taking the id
        // from the previous answer.
        String project = field(rest(admin, "/foundation/v1/projects", "{\"name\":\"" + name + "\",\"title\":\"" + name
                + "\",\"description\":\"SCM callbacks\"}"), "id");
        String system = field(rest(admin, "/scm/v1/servers", "{\"adapterName\":\"Subversion\",\"title\":\"" + name
                + "\",\"description\":\"the SCM server stand-in\",\"adapterParameters\":{\"HostName\":\"localhost\","
                + "\"HostPort\":\"" + (8280 + JobsIT.OFFSET) + "\",\"RepositoryRootPath\":\"/svnroot\","
                + "\"RepositoryBaseUrl\":\"http://localhost/svn\",\"RequireApproval\":\"false\"}}"), "id");
        String repository = field(rest(admin, "/scm/v1/projects/" + project + "/repositories", "{\"projectId\":\"" + project
                + "\",\"repositoryDirectory\":\"" + name + "\",\"title\":\"" + name + "\",\"description\":\"code\","
                + "\"systemId\":\"" + system + "\",\"parameters\":[]}"), "id");

        // After the key, user, system and repository path come parallel arrays, one entry per
        // changed file: paths, revisions, change kinds and two empty columns. trunk/a.c goes with
        // "2" and "M", and trunk/b.c with "1" and "A".
        String commit = (String) soap("ScmListener", "createCommit", requestKey(), "scmadmin", system, "/svnroot/" + name,
                "Fix &amp; test", new String[] {"trunk/a.c", "trunk/b.c"}, new String[] {"2", "1"},
                new String[] {"M", "A"}, new String[] {"", ""}, new String[] {"", ""}, "");
        assertTrue(commit, commit.startsWith("cmmt"));
        // A repository path that was never registered, "/svnroot/x" plus the name, must give the
        // not-found fault.
        String unknown = refused("ScmListener", "createCommit", requestKey(), "scmadmin", system, "/svnroot/x" + name, "m",
                new String[0], new String[0], new String[0], new String[0], new String[0], "").getFaultString();
        assertTrue(unknown, unknown.startsWith("java.rmi.RemoteException: repository not found"));

        String password = Files.readString(Paths.get(System.getProperty("wildfly.home"), "..", "scmadmin.password")).trim();
        // The same user and system give 0 with the right password and 1 when "x" is appended to
        // it.
        assertEquals(0, soap("ScmListener", "checkPermission", requestKey(), "w", "scmadmin", password, system,
                "/svn/" + name + "/trunk"));
        assertEquals(1, soap("ScmListener", "checkPermission", requestKey(), "w", "scmadmin", password + "x", system,
                "/svn/" + name));
        // This call for the super user must not fault. The same call for the new user below must
        // be refused.
        soap("ScmListener", "checkTriggerPermission", requestKey(), "scmadmin", system, "/svnroot/" + name);
        String user = "soapdev";
        // Makes sure the ordinary user exists; its password follows the rule in user().
        user(admin, user);
        assertEquals("Server.PermissionDenied",
                refused("ScmListener", "checkTriggerPermission", requestKey(), user, system, "/svnroot/" + name)
                .getFaultCode().getLocalPart());
        // For the ordinary user with its own password, a read check answers 2.
        assertEquals(2, soap("ScmListener", "checkPermission", requestKey(), "r", user, "Passw0rd!" + user, system,
                "/svn/" + name));
        // The super user gets the single role path "commit:/" and the ordinary user "none:/".
        assertEquals(Arrays.asList("commit:/"),
                Arrays.asList((String[]) soap("ScmListener", "getRolePaths", requestKey(), "scmadmin", system, name)));
        assertEquals(Arrays.asList("none:/"),
                Arrays.asList((String[]) soap("ScmListener", "getRolePaths", requestKey(), user, system, name)));
        // soap() registers no type mappings. This call maps RolePathListDO and its array to their
        // names in urn:ScmListener so the answer's beans can be deserialized.
        Call call = (Call) new Service().createCall();
        QName bean = new QName("urn:ScmListener", "RolePathListDO");
        call.registerTypeMapping(RolePathListDO.class, bean, new BeanSerializerFactory(RolePathListDO.class, bean),
                new BeanDeserializerFactory(RolePathListDO.class, bean));
        call.registerTypeMapping(RolePathListDO[].class, new QName("urn:ScmListener", "ArrayOfRolePathListDO"),
                new ArraySerializerFactory(bean, null), new ArrayDeserializerFactory(bean));
        call.setTargetEndpointAddress(new URL(BASE + "/services/ScmListener"));
        call.setOperationName(new QName("ScmListener", "getRolePathsList"));
        assertTrue(call.invoke(new Object[] {requestKey(), "scmadmin", system, name}) instanceof Object[]);

        // The SCM client gets its token with a grant type whose name ends with the username,
        // paired with a fresh request key. That token, not the key, is then the first argument of
        // the replica operations.
        String scm = token("scm-client", "grant_type=" + URLEncoder.encode("urn:ctf:grant_type:scmrequestkey:scmadmin", "UTF-8")
                + "&requestkey=" + URLEncoder.encode(requestKey(), "UTF-8") + "&scope=urn:ctf:services:soap60");
        String replica = (String) soap("ScmListener", "addExternalSystemReplica", scm, system, name, "replica of " + name,
                "test", name + ".localhost", 8881, 3690, false, "/viewvc");
        // The queue comes back as one flat string array in which each value follows its name, so
        // for […, "id", "c1", "command", "replicaApprove"] the element after "command" is the
        // command.
        List<String> queue = Arrays.asList((String[]) soap("ScmListener", "getReplicaQueuedCommands", scm, replica, null));
        assertEquals(queue.toString(), "replicaApprove", queue.get(queue.indexOf("command") + 1));
        // Reporting success for the queued command's id must leave the replica's queue empty, as
        // the next check requires.
        soap("ScmListener", "uploadCommandResult", scm, replica, queue.get(queue.indexOf("id") + 1), true);
        assertEquals(0, ((String[]) soap("ScmListener", "getReplicaQueuedCommands", scm, replica, null)).length);
        // replaceAll strips everything up to "RemoteException: ", so "java.rmi.RemoteException:
        // The name…" compares as "The name…".
        assertEquals("The name of the replica server must be provided.", refused("ScmListener", "addExternalSystemReplica",
                scm, system, "", "d", "c", "x.localhost", 1, 1, false, "/").getFaultString().replaceAll(".*RemoteException: ", ""));
        // its ALM seat goes back to the trial, whose seats are few
        JsonApiIT.logIn();
        JsonApiIT.remove(user);
    }

    @Test
    public void mailInCreatesAndEditsAnArtifactAndABounceBlacklistsTheAddress() throws Exception {
        String admin = adminToken();
        String name = unique("mail");
        String project = field(rest(admin, "/foundation/v1/projects", "{\"name\":\"" + name + "\",\"title\":\"" + name
                + "\",\"description\":\"mail-in\"}"), "id");
        // The tracker answer names its id "trackerId", not "id".
        String tracker = field(rest(admin, "/tracker/v1/projects/" + project + "/trackers", "{\"name\":\"bugs\","
                + "\"title\":\"Bugs\",\"description\":\"bugs by mail\"}"), "trackerId");
        assertEquals(Boolean.TRUE, soap("TrackerListener", "isFillableTracker", secret(), "admin@localhost", tracker));
        soap("TrackerListener", "createArtifactByEmail", secret(), "admin@localhost", tracker, "Login page crashes",
                "Steps: open the login page.", null);
        // An empty title is refused, so the tracker keeps only the one artifact created just
        // before.
        assertTrue(refused("TrackerListener", "createArtifactByEmail", secret(), "admin@localhost", tracker, "", "no subject",
                null).getFaultString().endsWith("Title must not be empty"));
        String artifacts = rest(admin, "/tracker/v1/trackers/" + tracker + "/artifacts/filter", "{\"offset\":0,\"count\":10}");
        assertTrue(artifacts, artifacts.contains("\"title\":\"Login page crashes\",\"description\":\"Steps: open the login page.\""));
        // The first string "id" in the filter answer is taken as the artifact.
        String artifact = field(artifacts, "id");
        soap("TrackerListener", "editArtifactByEmail", secret(), "admin@localhost", artifact, "Re: Login page crashes",
                "Also on the second try.", null);
        // A mail whose subject starts with "Re:" to an existing artifact must show up as a comment
        // holding the mail's body.
        assertTrue(get(admin, "/foundation/v1/objects/" + artifact + "/comments").contains("\"description\":\"Also on the second try.\""));

        String user = "soapbounce";
        String id = user(admin, user);
        String address = user + "@example.com";
        assertEquals(Boolean.TRUE, soap("MessagingListener", "isSfUser", secret(), address));
        assertEquals(Boolean.FALSE, soap("MessagingListener", "isSfUser", secret(), "x" + address));
        soap("MessagingListener", "blacklistEmailAddress", secret(), address);
        // The single id is cast to Object so the array is sent as one argument rather than spread
        // as varargs.
        soap("SimbelListener", "resetPasswordsForUsers", (Object) new String[] {id});
        // After the blacklisting, no password-reset mail may reach the address.
        for (String mail : MailIT.takeMails(address)) {
            assertTrue(mail, !mail.contains("Subject: Reset your password"));
        }
        JsonApiIT.logIn();
        JsonApiIT.remove(user);
    }

    @Test
    public void operationsToolCountsUsersReindexesFlushesCachesAndResetsAPassword() throws Exception {
        String admin = adminToken();
        String user = "soapreset";
        String id = user(admin, user);
        // The count refresh is asked for before counting, so the new user is included.
        soap("SimbelListener", "userCountNeedsRefresh");
        int users = (Integer) soap("SimbelListener", "getUsersCountByLicenseType", "ALM");
        int limit = (Integer) soap("SimbelListener", "getUserLimit", "ALM");
        assertTrue(users + " of " + limit, users > 0 && users <= limit);
        // canCreateUser must be true exactly when fewer users hold the licence than its limit
        // allows.
        assertEquals(users < limit, soap("SimbelListener", "canCreateUser", "ALM"));
        String index = unique("index");
        String project = field(rest(admin, "/foundation/v1/projects", "{\"name\":\"" + index + "\",\"title\":\"" + index
                + "\",\"description\":\"reindexed\"}"), "id");
        soap("SimbelListener", "updateSearchIndexForProject", project);
        soap("SimbelListener", "flushAllCaches");

        MailIT.takeMails(user + "@example.com");
        soap("SimbelListener", "resetPasswordsForUsers", (Object) new String[] {id});
        List<String> mails = MailIT.takeMails(user + "@example.com");
        // the welcome mail of the user made just before may come late
        mails.removeIf(mail -> !mail.contains("Subject: Reset your password"));
        assertEquals(1, mails.size());
        assertTrue(mails.get(0), mails.get(0).contains("Subject: Reset your password")
                && mails.get(0).contains("To choose a new password for " + user + ", use this code: actv"));
        // An id that names no user fails the whole reset with the id in the message.
        assertTrue(refused("SimbelListener", "resetPasswordsForUsers", (Object) new String[] {"user0"}).getFaultString()
                .startsWith("could not reset password for user with id: user0"));

        // The same secret as secret() gives, so this call must succeed where the wrong-secret test
        // is refused.
        soap("EtlListener", "deleteArtifactHistory", OPTIONS.getProperty("sfmain.integration.security.shared_secret"),
                new java.util.Date());
        JsonApiIT.logIn();
        JsonApiIT.remove(user);
    }

    @Test
    public void integratedAppListingAnswersTheIdentityProvidersToken() throws Exception {
        // The super user's token from the identity provider is accepted where a session id is
        // expected. The answer is JSON array text.
        String list = (String) soap("IAFSoapService", "listPluggableComponentsByCategory", adminToken(), "ALL");
        assertTrue(list, list.startsWith("[") && list.endsWith("]"));
    }

    /** An integrated application registered through the site's pages is in the listing of its category. */
    @Test
    public void integratedAppListingShowsAnApplicationRegisteredOnTheSite() throws Exception {
        ProjectPagesUiIT site = new ProjectPagesUiIT();
        site.logInToANewProject();
        // nanoTime in base 36 keeps the application name apart from those of earlier runs.
        String name = "ia" + Long.toString(System.nanoTime(), 36);
        site.registerIntegratedApplication(name);
        // The application is looked up under the category "generic"; its name must appear as a
        // quoted JSON string.
        String list = (String) soap("IAFSoapService", "listPluggableComponentsByCategory", adminToken(), "generic");
        assertTrue(list, list.contains("\"" + name + "\""));
    }

    /**
     * A mail to a forum's list "<list name>-<project name>" becomes a topic of the forum, and a reviewer's mail
     * answers a review made on the review pages; the mail server hands subject and content over in base64.
     */
    @Test
    public void mailInPostsToAForumAndAnswersADocumentReview() throws Exception {
        DocmanTaskUiIT ui = new DocmanTaskUiIT();
        ui.logInToANewProject();
        // mProject looks like "projects.name", so dropping that prefix leaves the project's name
        // for the list address.
        String project = ui.mProject.substring("projects.".length());
        // The form turns on mail posting and a mailing list named "dev", so the list's address
        // becomes "dev-" followed by the project name.
        ui.call("/sf/discussion/do/createForum/" + ui.mProject + "/discussion", "title", "Dev", "description", "by mail",
            "forumType", "public", "forumModerated", "false", "moderators", "", "trustedUsers", "", "captcha", "NO",
            "webPosting", "1", "emailPosting", "1", "emailMonitoring", "1", "listEnabled", "true", "listName", "dev",
            "prefix", "", "footer", "", "messageSize", "0", "replyTo", "1", "sfsubmit", "Save");
        java.util.Base64.Encoder base64 = java.util.Base64.getEncoder();
        // The subject and content are sent base64-encoded, as the mail server sends them. The null
        // arguments carry no extra data or attachments.
        soap("DiscussionListener", "createPost", secret(), "dev-" + project, unique("m") + "@localhost", null,
            "admin@localhost", base64.encodeToString("Hello by mail".getBytes(StandardCharsets.UTF_8)),
            base64.encodeToString("Sent from a mail client.".getBytes(StandardCharsets.UTF_8)), null, null);
        String topics = ui.call("/sf/discussion/do/listTopics/" + ui.mProject + "/discussion.dev");
        // (?s) lets the pattern span the whole page. Without a link named "Hello by mail" the page
        // is left whole and the next request fails.
        String topic = topics.replaceFirst("(?s).*href=\"/sf/discussion/do/listPosts/([^\"]+)\">Hello by mail</a>.*", "$1");
        assertTrue(ui.call("/sf/discussion/do/listPosts/" + topic).contains("Sent from a mail client."));
        assertTrue(refused("DiscussionListener", "createPost", secret(), "nolist-" + project, "x@localhost", null,
            "admin@localhost", "", "", null, null).getFaultString().contains("Failed to get forum data from list name"));

        String review = ui.createReview(ui.createDocument("Spec"), "By mail", ui.userId("admin"), "");
        // The review's id is the last segment of the path that createReview returns.
        String id = review.substring(review.lastIndexOf('/') + 1);
        assertEquals(Boolean.TRUE, soap("DocmanListener", "isReviewSubmittable", secret(), "admin@localhost", id));
        soap("DocmanListener", "submitDocumentReviewByEmail", secret(), "admin@localhost", id, "Approved by mail", null);
        String view = ui.call("/sf/docman/do/viewDocumentReview/" + review);
        // The view must name the reviewer and show the mailed comment as its own paragraph.
        assertTrue(view, view.contains("<p>admin, ") && view.contains("<p>Approved by mail</p>"));
        // An address that belongs to no user of the project is refused.
        assertTrue(refused("DocmanListener", "submitDocumentReviewByEmail", secret(), "nobody@example.com", id, "x", null)
            .getFaultString().contains("permission denied"));
    }

    /**
     * The mail server hands over the whole message of a mailed-in post; its attachment, sent in base64 on several
     * lines, is stored with the attachment's own size.
     */
    @Test
    public void aMailedInAttachmentKeepsItsSize() throws Exception {
        DocmanTaskUiIT ui = new DocmanTaskUiIT();
        ui.logInToANewProject();
        String project = ui.mProject.substring("projects.".length());
        ui.call("/sf/discussion/do/createForum/" + ui.mProject + "/discussion", "title", "Dev", "description", "by mail",
            "forumType", "public", "forumModerated", "false", "moderators", "", "trustedUsers", "", "captcha", "NO",
            "webPosting", "1", "emailPosting", "1", "emailMonitoring", "1", "listEnabled", "true", "listName", "dev",
            "prefix", "", "footer", "", "messageSize", "0", "replyTo", "1", "sfsubmit", "Save");
        // The 3000 bytes become 4000 base64 characters, which the MIME encoder splits into
        // 76-character lines joined by CRLF, giving 53 lines.
        byte[] notes = new byte[3000];
        Arrays.fill(notes, (byte) 'n');
        String message = "From: admin@localhost\r\nSubject: Notes\r\nMIME-Version: 1.0\r\n"
            + "Content-Type: multipart/mixed; boundary=\"part\"\r\n\r\n--part\r\nContent-Type: text/plain\r\n\r\n"
            + "The notes are attached.\r\n--part\r\nContent-Type: application/octet-stream\r\n"
            + "Content-Disposition: attachment; filename=\"notes.bin\"\r\nContent-Transfer-Encoding: base64\r\n\r\n"
            + java.util.Base64.getMimeEncoder().encodeToString(notes) + "\r\n--part--\r\n";
        java.util.Base64.Encoder base64 = java.util.Base64.getEncoder();
        // The raw message is passed as the last argument: a list whose only element is an Object
        // array holding the message's bytes.
        soap("DiscussionListener", "createPost", secret(), "dev-" + project, unique("m") + "@localhost", null,
            "admin@localhost", base64.encodeToString("Notes".getBytes(StandardCharsets.UTF_8)),
            base64.encodeToString("The notes are attached.".getBytes(StandardCharsets.UTF_8)), null,
            new java.util.ArrayList<Object>(Arrays.asList((Object) new Object[] {message.getBytes(StandardCharsets.UTF_8)})));
        String topics = ui.call("/sf/discussion/do/listTopics/" + ui.mProject + "/discussion.dev");
        String topic = topics.replaceFirst("(?s).*href=\"/sf/discussion/do/listPosts/([^\"]+)\">Notes</a>.*", "$1");
        // The post's id is taken from the element id "post_postNNN", so post_post1234 yields
        // post1234.
        String post = ui.call("/sf/discussion/do/listPosts/" + topic).replaceFirst("(?s).*id=\"post_(post\\d+)\".*", "$1");
        String attachments = get(adminToken(), "/filestorage/v1/objects/" + post + "/attachments");
        // The size must be followed by a non-digit, so a size of 30000 does not pass as 3000.
        assertTrue(attachments, attachments.matches("(?s).*\"fileSize\":3000\\D.*"));
    }
}
