package com.galroto.ctf.deploy;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URI;
import java.net.URLClassLoader;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.tools.ToolProvider;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Scheduled jobs (S) and event-driven behaviour (E) of the started program: each job is triggered once by hand through
 * the Quartz scheduler's MBean over the server's management port, on data the program made.
 */
public class ScheduledJobsIT {

    private static final int OFFSET = JobsIT.OFFSET;
    private static final String BASE = "http://localhost:" + (8080 + OFFSET);
    private static final String HOME = System.getProperty("wildfly.home");

    private static int status;
    private static String password;
    private static String token;

    @BeforeClass
    public static void logIn() throws Exception {
        CookieHandler.setDefault(new CookieManager());
        password = new String(Files.readAllBytes(Paths.get(HOME).resolve("../scmadmin.password")), UTF_8).trim();
        String login = post("/sf/ctf-api/main/login", "{\"username\":\"scmadmin\",\"password\":\"" + password + "\"}");
        assertTrue(login, login.contains("LoginOk"));
    }

    /** The cookie handler is the JVM's: the other tests of the run start without this session. */
    @AfterClass
    public static void forgetTheSession() {
        CookieHandler.setDefault(null);
    }

    private static String post(String path, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(BASE + path).openConnection();
        c.setRequestMethod("POST");
        c.setRequestProperty("Referer", BASE + "/sf/");
        c.setRequestProperty("Content-Type", "application/json");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(json.getBytes(UTF_8));
        }
        status = c.getResponseCode();
        try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
            return in == null ? "" : new String(in.readAllBytes(), UTF_8);
        }
    }

    /** A REST call of the super user, with a token of the password grant of the client api-client. */
    private static String rest(String path, String json) throws Exception {
        if (token == null) {
            Properties secrets = new Properties();
            try (InputStream in = Files.newInputStream(Paths.get(HOME, "../oauth-client-secrets.properties"))) {
                secrets.load(in);
            }
            HttpURLConnection c = (HttpURLConnection) new URL(BASE + "/oauth/auth/token").openConnection();
            c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(
                ("api-client:" + secrets.getProperty("api-client")).getBytes(UTF_8)));
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(("grant_type=password&scope=urn:ctf:services:ctf&username=scmadmin&password="
                    + password).getBytes(UTF_8));
            }
            try (InputStream in = c.getInputStream()) {
                token = new String(in.readAllBytes(), UTF_8).replaceAll("(?s).*\"access_token\":\"([^\"]+)\".*", "$1");
            }
        }
        HttpResponse<String> answer = send("POST", path, "application/json", json);
        status = answer.statusCode();
        return answer.body();
    }

    /** Triggers a scheduled job once, as an operator does, and gives it time to run. */
    static void trigger(String job, String group) throws Exception {
        File client = new File(HOME, "bin/client/jboss-client.jar");
        ClassLoader loader = new URLClassLoader(new URL[] {client.toURI().toURL()}, ClassLoader.getPlatformClassLoader());
        Map<String, Object> env = new HashMap<String, Object>();
        env.put(JMXConnectorFactory.PROTOCOL_PROVIDER_CLASS_LOADER, loader);
        ClassLoader own = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(loader);
        try (JMXConnector jmx = JMXConnectorFactory.connect(
                new JMXServiceURL("service:jmx:remote+http://127.0.0.1:" + (9990 + OFFSET)), env)) {
            MBeanServerConnection server = jmx.getMBeanServerConnection();
            ObjectName scheduler = server.queryNames(new ObjectName("quartz:type=QuartzScheduler,*"), null)
                .iterator().next();
            server.invoke(scheduler, "triggerJob", new Object[] {job, group, new HashMap<String, Object>()},
                new String[] {String.class.getName(), String.class.getName(), Map.class.getName()});
            // the job runs on the scheduler's own thread: wait until it has ended (over many projects it takes a while)
            Thread.sleep(3000);
            for (int i = 0; i < 120 && ((javax.management.openmbean.TabularData) server.getAttribute(scheduler, "CurrentlyExecutingJobs"))
                    .values().stream().anyMatch(row -> job.equals(((javax.management.openmbean.CompositeData) row).get("jobName"))); i++) {
                Thread.sleep(500);
            }
        } finally {
            Thread.currentThread().setContextClassLoader(own);
        }
    }

    private static Connection db() throws Exception {
        return DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/"
            + System.getenv().getOrDefault("CTF_DB_NAME", "ctf"), System.getenv().getOrDefault("CTF_DB_USER", "ctf"),
            System.getenv().getOrDefault("CTF_DB_PASSWORD", "ctf"));
    }

    private static int count(String sql, String value) throws Exception {
        try (Connection c = db(); PreparedStatement s = c.prepareStatement(sql)) {
            s.setString(1, value);
            try (ResultSet r = s.executeQuery()) {
                r.next();
                return r.getInt(1);
            }
        }
    }

    private static int update(String sql, String value) throws Exception {
        try (Connection c = db(); PreparedStatement s = c.prepareStatement(sql)) {
            s.setString(1, value);
            return s.executeUpdate();
        }
    }

    /** The subjects of the mails in a GreenMail mailbox, read over POP3 and deleted there. */
    private static String takeSubjects(String address) throws Exception {
        StringBuilder subjects = new StringBuilder();
        try (Socket socket = new Socket("localhost", 3110 + OFFSET)) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), UTF_8));
            Writer out = new OutputStreamWriter(socket.getOutputStream(), UTF_8);
            in.readLine();
            for (String command : new String[] {"USER " + address, "PASS any", "STAT"}) {
                out.write(command + "\r\n");
                out.flush();
                subjects.setLength(0);
                subjects.append(in.readLine());
            }
            int mails = Integer.parseInt(subjects.toString().split(" ")[1]);
            subjects.setLength(0);
            for (int i = 1; i <= mails; i++) {
                out.write("RETR " + i + "\r\nDELE " + i + "\r\n");
                out.flush();
                for (String line = in.readLine(); !".".equals(line); line = in.readLine()) {
                    if (line.startsWith("Subject: ")) {
                        subjects.append(line.substring(9)).append('\n');
                    }
                }
                in.readLine();
            }
            out.write("QUIT\r\n");
            out.flush();
        }
        return subjects.toString();
    }

    /** The version-update job reads the site's update file and the site information shows the version. */
    @Test
    public void versionCheckRecordsTheVersionOfTheUpdateFile() throws Exception {
        String version = "9.0." + System.currentTimeMillis();
        Path file = Paths.get(HOME, "standalone/data/sf/var/autoupdate.txt");
        Files.write(file, (version + "\n").getBytes(UTF_8));
        trigger("ctfUpdateVersionJob", "ctfUpdateVersionJobGroup");
        String update = post("/sf/ctf-api/site/getCtfVersionUpdate", "{}");
        assertTrue(update, update.contains("\"newVersion\":\"" + version + "\""));
    }

    /**
     * The licence job mails the site administrators the end of the code's own trial on the days it warns of; the
     * trial is aged (its first audit entry moved back 23 days) so that a warning day has come, and stays in force.
     */
    @Test
    public void licenceJobMailsTheTrialsEndToTheSiteAdministrators() throws Exception {
        update("UPDATE audit_entry SET date_created = now() - CAST(? AS interval) WHERE id = (SELECT id FROM audit_entry"
            + " ORDER BY date_created LIMIT 1) AND date_created > now() - interval '23 days'", "23 days");
        takeSubjects("admin@localhost");
        trigger("expiredLicenseJob", "expiredLicenseJobGroup");
        trigger("expiredLicenseJob", "expiredLicenseJobGroup");
        String subjects = takeSubjects("admin@localhost");
        assertTrue(subjects, subjects.matches("(?s).*Licence [1-7] days?\n.*"));
        assertTrue(post("/sf/ctf-api/site/getLicenseStatus", "{}").contains("license/notExpired/trial/admin"));
    }

    /** The statistics jobs write today's rows again after they are gone. */
    @Test
    public void statisticsJobWritesTodaysRows() throws Exception {
        String today = "CAST(now() AS date)";
        update("DELETE FROM task_statistic WHERE CAST(stat_date AS date) = " + today + " AND ? <> ''", "x");
        trigger("taskStatisticsJob", "statisticsJobGroup");
        assertTrue(count("SELECT count(*) FROM task_statistic WHERE CAST(stat_date AS date) = " + today
            + " AND ? <> ''", "x") > 0);
    }

    /**
     * Creating a project records its audit entry and recent access; the purge removes the entries older than
     * three weeks and keeps at most 20 of a kind per user. A second project with the same name is refused with the code's own message.
     */
    @Test
    public void recentAccessOfANewProjectIsRecordedAndPurgedWhenOld() throws Exception {
        String name = "jobs" + System.currentTimeMillis();
        String project = rest("/ctfrest/foundation/v1/projects",
            "{\"name\":\"" + name + "\",\"title\":\"Jobs " + name + "\",\"description\":\"recent access\"}");
        assertTrue(project, project.contains("\"path\":\"projects." + name + "\""));
        String id = project.replaceAll("(?s).*?\"id\":\"(proj\\d+)\".*", "$1");
        assertTrue(count("SELECT count(*) FROM recent_access WHERE object_id = ?", id) > 0);
        assertTrue(count("SELECT count(*) FROM audit_entry WHERE object_id = ? AND operation = 'create'", id) > 0);

        int aged = update("UPDATE recent_access SET date_created = now() - interval '22 days' WHERE object_id = ?", id);
        trigger("purgeRecentAccessMaxAgeAndMaxEntriesJob", "recentAccessJobGroup");
        assertTrue(aged > 0);
        assertEquals(0, count("SELECT count(*) FROM recent_access WHERE object_id = ?", id));
        // and each user keeps at most 20 entries of a kind, the newest
        assertTrue(count("SELECT count(*) FROM recent_access WHERE object_id <> ?", id) > 0);
        assertTrue(count("SELECT max(n) FROM (SELECT count(*) n FROM recent_access WHERE object_id <> ?"
            + " GROUP BY user_id, access_type) c", id) <= 20);

        String again = rest("/ctfrest/foundation/v1/projects",
            "{\"name\":\"" + name + "\",\"title\":\"Again\",\"description\":\"x\"}");
        assertEquals(again, 400, status);
        assertTrue(again, again.contains("\"code\":\"duplicate\",\"message\":\"projects." + name + "\""));
    }
    /** A new project of the given name; its id. */
    private static String newProject(String name) throws Exception {
        return rest("/ctfrest/foundation/v1/projects", "{\"name\":\"" + name + "\",\"title\":\"" + name
            + "\",\"description\":\"m\"}").replaceAll("(?s).*?\"id\":\"(proj\\d+)\".*", "$1");
    }

    /** A new tracker in the given project; its id. */
    private static String newTracker(String project) throws Exception {
        return rest("/ctfrest/tracker/v1/projects/" + project + "/trackers",
            "{\"title\":\"Bugs\",\"description\":\"b\"}").replaceAll("(?s).*?trackers/(tracker\\d+).*", "$1");
    }

    /** A REST call of the super user (once rest() has its token) with any method and content type. */
    private static HttpResponse<String> send(String method, String path, String type, String body) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(BASE + path)).header("Authorization",
            "Bearer " + token).header("Content-Type", type).method(method, BodyPublishers.ofString(body)).build(),
            BodyHandlers.ofString());
    }

    /**
     * A new artifact in a tracker that the site administrator monitors is mailed to the administrator (whose ALM
     * seat the seed gives; the maker of the change, scmadmin, takes no mail), with the HTML part of its template; so is
     * its change. Each change also records a history entry, whose event is not monitored (no ERROR in the log).
     */
    @Test
    public void aNewArtifactInAMonitoredTrackerIsMailedToItsMonitor() throws Exception {
        String name = "mon" + System.currentTimeMillis();
        String tracker = newTracker(newProject(name));
        rest("/ctfrest/foundation/v1/monitoring/users/by-username/admin/objects/" + tracker, "{}");
        awaitSubjects("admin@localhost");

        String artifact = rest("/ctfrest/tracker/v1/trackers/" + tracker + "/artifacts",
            "{\"title\":\"Login fails\",\"description\":\"d\",\"status\":\"Open\",\"priority\":2}")
            .replaceAll("(?s).*?\"id\":\"(artf\\d+)\".*", "$1");
        assertEquals(201, status);
        assertEquals("[" + name + "] Created: Login fails\n", awaitSubjects("admin@localhost"));
        assertEquals(200, patch(artifact, "{\"status\":\"Closed\"}").statusCode());
        assertEquals("[" + name + "] Login fails\n", awaitSubjects("admin@localhost"));
        assertEquals(2, count("SELECT count(*) FROM artifact_history WHERE artifact_id = ?", artifact));
        assertFalse(new String(Files.readAllBytes(Paths.get(HOME, "standalone/log/wildfly/server.log")), UTF_8)
            .contains("NoSuchOperationException: Tracker.ArtifactHistory"));
    }

    /** The subjects of the mails that reach a mailbox within ten seconds (the tracker's own creation mail, say). */
    private static String awaitSubjects(String address) throws Exception {
        String subjects = "";
        for (int i = 0; i < 20 && subjects.isEmpty(); i++) {
            Thread.sleep(500);
            subjects = takeSubjects(address);
        }
        return subjects;
    }

    /**
     * The clean-up job removes the subscriptions to items that are gone (deleted here behind the program's back, so
     * that its own delete listener does not remove them first) and keeps those of live ones.
     */
    @Test
    public void orphanedSubscriptionsAreRemovedByTheCleanUpJob() throws Exception {
        String tracker = newTracker(newProject("orph" + System.currentTimeMillis()));
        String[] artifacts = new String[2];
        for (int i = 0; i < 2; i++) {
            artifacts[i] = rest("/ctfrest/tracker/v1/trackers/" + tracker + "/artifacts",
                "{\"title\":\"A" + i + "\",\"description\":\"d\",\"status\":\"Open\",\"priority\":2}")
                .replaceAll("(?s).*?\"id\":\"(artf\\d+)\".*", "$1");
            rest("/ctfrest/foundation/v1/monitoring/users/myself/objects/" + artifacts[i], "{}");
        }
        String subscriptions = "SELECT count(*) FROM mntr_subscription WHERE object_key = ?";
        assertEquals(1, count(subscriptions, artifacts[0]));
        update("UPDATE item SET is_deleted = true WHERE id = ?", artifacts[0]);
        trigger("cleanMntrSubscJob", "cleanMntrSubscJobGroup");
        assertEquals(0, count(subscriptions, artifacts[0]));
        assertEquals(1, count(subscriptions, artifacts[1]));
    }

    private static void setMonitorNotification(String username, String value) throws Exception {
        HttpResponse<String> set = send("PATCH", "/ctfrest/foundation/v1/users/by-username/" + username
            + "/preferences", "application/json", "{\"preferences\":[{\"name\":\"monitorNotification\",\"value\":\""
            + value + "\"}]}");
        assertEquals(set.body(), 204, set.statusCode());
    }

    /**
     * A monitor who takes monitoring mail as a digest gets none per change; the digest job mails the collected
     * changes of a project in one mail and empties the digest.
     */
    @Test
    public void digestJobMailsTheCollectedChangesOnce() throws Exception {
        String name = "dig" + System.currentTimeMillis();
        String tracker = newTracker(newProject(name));
        rest("/ctfrest/foundation/v1/monitoring/users/by-username/admin/objects/" + tracker, "{}");
        awaitSubjects("admin@localhost");
        setMonitorNotification("admin", "digest");
        try {
            for (String title : new String[] {"First", "Second"}) {
                rest("/ctfrest/tracker/v1/trackers/" + tracker + "/artifacts",
                    "{\"title\":\"" + title + "\",\"description\":\"d\",\"status\":\"Open\",\"priority\":2}");
            }
            Thread.sleep(3000);
            assertEquals("", takeSubjects("admin@localhost"));
            trigger("messageDigestJob", "messagingJobGroup");
            String subjects = takeSubjects("admin@localhost");
            assertEquals(subjects, 1, subjects.split("Digest: " + name + "\n", -1).length - 1);
            trigger("messageDigestJob", "messagingJobGroup");
            assertFalse(takeSubjects("admin@localhost").contains(name));
        } finally {
            setMonitorNotification("admin", "email");
        }
    }

    /**
     * An artifact moved into a planning folder takes the folder's next rank (the highest of an empty folder
     * is 0), and the snapshot job stores the statistics of the day before of a project active that day: one open artifact.
     */
    @Test
    public void planningFolderSnapshotCountsItsOpenArtifacts() throws Exception {
        String name = "pf" + System.currentTimeMillis();
        String project = newProject(name);
        String tracker = newTracker(project);
        String folder = send("POST", "/ctfrest/planning/v1/projects/" + project + "/planningfolders",
            "application/json+v1", "{\"title\":\"Sprint\",\"description\":\"s\"}").body()
            .replaceAll("(?s).*?\"planningFolderId\":\"(plan\\d+)\".*", "$1");
        for (String title : new String[] {"In", "Out"}) {
            String artifact = rest("/ctfrest/tracker/v1/trackers/" + tracker + "/artifacts", "{\"title\":\"" + title
                + "\",\"description\":\"d\",\"status\":\"Open\",\"priority\":2}")
                .replaceAll("(?s).*?\"id\":\"(artf\\d+)\".*", "$1");
            if ("In".equals(title)) {
                HttpResponse<String> moved = send("PUT", "/ctfrest/tracker/v1/planningfolders/" + folder + "/artifacts/"
                    + artifact, "application/json", "{}");
                assertTrue(moved.body(), moved.statusCode() < 300);
            }
        }
        // the job snapshots the projects active the day before it runs: this one is made so, once the activity listener
        // has counted the changes above
        Thread.sleep(3000);
        update("UPDATE project_activity SET date_last_modified = date_last_modified - interval '1 day'"
            + " WHERE project_id = ?", project);
        trigger("snapshotPlanningFolderStatsJob", "planningFolderJobGroup");
        assertEquals(1, count("SELECT count(*) FROM pf_stats_snapshots WHERE planning_folder_id = ? AND open = 1"
            + " AND snapshot_date < CAST(now() AS date)", folder));
    }

    /**
     * The synchronous handler of a customization jar that the site administrator loaded runs on each new artifact:
     * it refuses one whose title it forbids, with its own message, and lets the others be made; deleted, it runs no more.
     */
    @Test
    public void customEventHandlerOfALoadedJarRefusesAnArtifact() throws Exception {
        Path classes = Files.createTempDirectory("handler");
        Path source = Files.createDirectories(classes.resolve("demo")).resolve("RefusingHandler.java");
        Files.write(source, ("package demo; public class RefusingHandler extends com.jalvinex.sf.events.EventHandler {"
            + " public void processEvent() throws Exception { Object artifact = getUpdatedData();"
            + " if (String.valueOf(artifact.getClass().getMethod(\"getTitle\").invoke(artifact)).contains(\"forbidden\"))"
            + " { throw new Exception(\"No forbidden titles\"); } } }").getBytes(UTF_8));
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp",
            System.getProperty("java.class.path"), source.toString()));
        String jar = "refusing" + System.currentTimeMillis() + ".jar";
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().putValue("CTF-Customization-Name", "customization " + jar);
        Path events = Files.createDirectories(Paths.get(HOME, "standalone/data/sf/var/events"));
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(events.resolve(jar)), manifest)) {
            out.putNextEntry(new JarEntry("META-INF/event.xml"));
            out.write(("<handler><description>Refuses forbidden titles</description><event mode=\"synchronous\""
                + " api=\"6.2\"><type>artifact</type><operation>create</operation><handler>demo.RefusingHandler</handler>"
                + "</event></handler>").getBytes(UTF_8));
            out.putNextEntry(new JarEntry("demo/RefusingHandler.class"));
            out.write(Files.readAllBytes(classes.resolve("demo/RefusingHandler.class")));
        }
        String loaded = post("/sf/ctf-api/customizations/loadCustomization", "{\"jarName\":\"" + jar + "\"}");
        assertTrue(loaded, loaded.endsWith("null"));
        String tracker = newTracker(newProject("handler" + System.currentTimeMillis()));
        String artifact = "{\"title\":\"A forbidden title\",\"description\":\"d\",\"status\":\"Open\",\"priority\":2}";
        String refused = rest("/ctfrest/tracker/v1/trackers/" + tracker + "/artifacts", artifact);
        assertTrue(refused, status >= 400 && refused.contains("Error processing event"));
        assertEquals(0, count("SELECT count(*) FROM item WHERE folder_id = ? AND title LIKE '%forbidden%'", tracker));
        rest("/ctfrest/tracker/v1/trackers/" + tracker + "/artifacts", artifact.replace("forbidden", "fine"));
        assertEquals(201, status);

        String list = post("/sf/ctf-api/customizations/listCustomizations", "{}");
        String id = list.replaceAll("(?s).*(\\{[^{}]*" + jar + "[^{}]*\\}).*", "$1").replaceAll(".*\"id\":\"([^\"]+)\".*", "$1");
        post("/sf/ctf-api/customizations/deleteCustomization", "{\"customizationKey\":\"" + id + "\"}");
        rest("/ctfrest/tracker/v1/trackers/" + tracker + "/artifacts", artifact);
        assertEquals(201, status);
    }

    /** A new artifact of the tracker with the given JSON fields after the required ones; its id. */
    private static String artifact(String tracker, String fields) throws Exception {
        return rest("/ctfrest/tracker/v1/trackers/" + tracker + "/artifacts", "{\"title\":\"A\",\"description\":\"d\","
            + "\"status\":\"Open\",\"priority\":2" + fields + "}").replaceAll("(?s).*?\"id\":\"(artf\\d+)\".*", "$1");
    }

    /** PATCHes an artifact at its current version (If-Match); the answer. */
    private static HttpResponse<String> patch(String artifact, String json) throws Exception {
        String version = send("GET", "/ctfrest/tracker/v1/artifacts/" + artifact, "application/json", "").body()
            .replaceAll("(?s).*\"version\":(\\d+).*", "$1");
        return send("PATCH", "/ctfrest/tracker/v1/artifacts/" + artifact + "?$If-Match=W%2F%22" + version + "%22",
            "application/json", json);
    }

    /** The value of one field of an artifact read through REST. */
    private static String field(String artifact, String name) throws Exception {
        return send("GET", "/ctfrest/tracker/v1/artifacts/" + artifact, "application/json", "").body()
            .replaceAll("(?s).*?\"" + name + "\":\"?([^,\"]*)\"?[,}].*", "$1");
    }

    /**
     * Roll-ups: an auto-summing parent sums the efforts and points of the children linked to it, and follows a
     * child's change and deletion.
     */
    @Test
    public void autoSummingParentSumsItsChildrensEffortsAndPoints() throws Exception {
        String tracker = newTracker(newProject("sum" + System.currentTimeMillis()));
        String parent = artifact(tracker, ",\"autoSumming\":true,\"autoSummingPoints\":true");
        String first = artifact(tracker, ",\"estimatedEffort\":5,\"remainingEffort\":3,\"points\":8");
        String second = artifact(tracker, ",\"estimatedEffort\":5,\"remainingEffort\":3,\"points\":8");
        for (String child : new String[] {first, second}) {
            rest("/ctfrest/tracker/v1/artifacts/" + parent + "/dependencies/children/" + child, "");
            assertEquals(200, status);
        }
        assertEquals("10 6 16", field(parent, "estimatedEffort") + " " + field(parent, "remainingEffort") + " "
            + field(parent, "points"));
        assertEquals(200, patch(first, "{\"estimatedEffort\":9,\"points\":1}").statusCode());
        assertEquals("14 9", field(parent, "estimatedEffort") + " " + field(parent, "points"));
        send("DELETE", "/ctfrest/tracker/v1/artifacts/" + second, "application/json", "");
        assertEquals("9 1", field(parent, "estimatedEffort") + " " + field(parent, "points"));
    }

    /** Close date: closing an artifact stamps it, reopening clears it; a stale version is refused. */
    @Test
    public void closingAnArtifactStampsItsCloseDate() throws Exception {
        String artifact = artifact(newTracker(newProject("close" + System.currentTimeMillis())), "");
        assertEquals("null", field(artifact, "closeDate"));
        assertEquals(200, patch(artifact, "{\"status\":\"Closed\"}").statusCode());
        assertTrue(field(artifact, "closeDate").matches("\\d+"));
        HttpResponse<String> stale = send("PATCH", "/ctfrest/tracker/v1/artifacts/" + artifact + "?$If-Match=W%2F%22100%22",
            "application/json", "{\"status\":\"Open\"}");
        assertEquals(stale.body(), 409, stale.statusCode());
        assertEquals(200, patch(artifact, "{\"status\":\"Open\"}").statusCode());
        assertEquals("null", field(artifact, "closeDate"));
    }

    /** Close date (ArtifactCloseDateEventListener): a status value moved to the Close class closes its artifacts. */
    @Test
    public void statusValueMovedToTheCloseClassStampsItsArtifacts() throws Exception {
        String tracker = newTracker(newProject("meta" + System.currentTimeMillis()));
        String pending = artifact(tracker, "");
        String open = artifact(tracker, "");
        patch(pending, "{\"status\":\"Pending\"}");
        String fields = send("GET", "/ctfrest/tracker/v1/trackers/" + tracker + "/fields", "application/json", "").body();
        String statusField = fields.replaceAll("(?s).*\"id\":\"(fild\\d+)\",\"name\":\"status\".*", "$1");
        String values = send("GET", "/ctfrest/tracker/v1/fields/" + statusField, "application/json", "").body()
            .replaceAll("(?s).*?\"items\":(\\[.*?\\]),\"paged\".*", "$1").replace("\"_type\":\"GetFieldValueEntity\",", "")
            .replaceAll(",\"displayOrder\":\\d+,\"dependentValues\":null", "")
            .replace("\"value\":\"Pending\",\"valueClass\":\"Open\"", "\"value\":\"Pending\",\"valueClass\":\"Close\"");
        HttpResponse<String> changed = send("PATCH", "/ctfrest/tracker/v1/fields/" + statusField + "?$If-Match=W%2F%220%22",
            "application/json", "{\"fieldValues\":" + values + "}");
        assertEquals(changed.body(), 200, changed.statusCode());
        assertTrue(field(pending, "closeDate").matches("\\d+"));
        assertEquals("null", field(open, "closeDate"));
    }

    /** Rank: artifacts planned into a folder take its next ranks in turn; a deleted artifact's rank goes. */
    @Test
    public void plannedArtifactsTakeTheFoldersNextRanks() throws Exception {
        String project = newProject("rank" + System.currentTimeMillis());
        String tracker = newTracker(project);
        String folder = send("POST", "/ctfrest/planning/v1/projects/" + project + "/planningfolders",
            "application/json+v1", "{\"title\":\"Sprint\",\"description\":\"s\"}").body()
            .replaceAll("(?s).*?\"planningFolderId\":\"(plan\\d+)\".*", "$1");
        String first = artifact(tracker, "");
        String second = artifact(tracker, "");
        for (String artifact : new String[] {first, second}) {
            assertEquals(200, patch(artifact, "{\"planningFolderId\":\"" + folder + "\"}").statusCode());
        }
        assertEquals(1, count("SELECT count(*) FROM item_rank a JOIN item_rank b ON b.assigned_pf_id = a.assigned_pf_id"
            + " WHERE a.item_id = ? AND b.rank = a.rank + 1000000", first));
        send("DELETE", "/ctfrest/tracker/v1/artifacts/" + second, "application/json", "");
        assertEquals(0, count("SELECT count(*) FROM item_rank WHERE item_id = ?", second));
    }

    /** Unassign: a member removed from a project is unassigned from its artifacts; an unknown user is refused. */
    @Test
    public void removedMemberIsUnassignedFromTheProjectsArtifacts() throws Exception {
        String project = newProject("unassign" + System.currentTimeMillis());
        String tracker = newTracker(project);
        String user = "ua" + System.currentTimeMillis();
        rest("/ctfrest/foundation/v1/users", "{\"username\":\"" + user + "\",\"email\":\"" + user
            + "@localhost.localdomain\",\"fullname\":\"U A\",\"superUser\":true,\"licenseTypes\":[\"ALM\"],"
            + "\"locale\":\"en\",\"timezone\":\"UTC\",\"password\":\"Passw0rd!" + user + "\"}");
        assertEquals(201, status);
        send("PUT", "/ctfrest/foundation/v1/users/by-username/" + user + "/projects/" + project, "application/json", "");
        String[] artifacts = {artifact(tracker, ""), artifact(tracker, "")};
        for (String artifact : artifacts) {
            patch(artifact, "{\"assignedTo\":\"" + user + "\"}");
            assertEquals(user, field(artifact, "assignedTo"));
        }
        assertEquals(204, send("DELETE", "/ctfrest/foundation/v1/projects/" + project + "/" + user, "application/json", "")
            .statusCode());
        Thread.sleep(3000);
        for (String artifact : artifacts) {
            assertEquals("nobody", field(artifact, "assignedTo"));
        }
        HttpResponse<String> unknown = send("DELETE", "/ctfrest/foundation/v1/projects/" + project + "/nosuch" + user,
            "application/json", "");
        assertTrue(unknown.body(), unknown.statusCode() == 404 && unknown.body().contains("invalidusername"));
        // its ALM seat goes back to the trial, whose seats are few
        send("DELETE", "/ctfrest/foundation/v1/users/by-username/" + user, "application/json", "");
    }

    /** (TrackerUnitEventListener): deleting a project deletes the effort units its tracker made. */
    @Test
    public void deletedProjectLosesItsTrackerUnits() throws Exception {
        String project = newProject("units" + System.currentTimeMillis());
        newTracker(project);
        assertEquals(1, count("SELECT count(*) FROM tracker_unit WHERE project_id = ? AND NOT is_deleted", project));
        assertEquals(204, send("DELETE", "/ctfrest/foundation/v1/projects/" + project, "application/json", "").statusCode());
        Thread.sleep(3000);
        assertEquals(0, count("SELECT count(*) FROM tracker_unit WHERE project_id = ? AND NOT is_deleted", project));
    }

    /**
     * With the site's password security on (90 days' expiry, warned from 14 days before), the daily check warns a
     * user whose password is 80 days old that it expires in 9 days (whole days, less the seconds since it was aged), and
     * expires one of 100 days, with the expiry mail.
     */
    @Test
    public void passwordCheckWarnsAnAgedUserAndExpiresAnOlderOne() throws Exception {
        String[] users = {"pw" + System.currentTimeMillis(), "px" + System.currentTimeMillis()};
        for (int i = 0; i < users.length; i++) {
            rest("/ctfrest/foundation/v1/users", "{\"username\":\"" + users[i] + "\",\"email\":\"" + users[i]
                + "@localhost.localdomain\",\"fullname\":\"P W\",\"licenseTypes\":[\"DEVOPS\"],\"locale\":\"en\","
                + "\"timezone\":\"UTC\",\"password\":\"Passw0rd!" + users[i] + "\"}");
            assertEquals(201, status);
            update("UPDATE password_history SET date_changed = date_changed - interval '" + (80 + 20 * i) + " days'"
                + " WHERE user_surrogate_id = (SELECT surrogate_id FROM sfuser WHERE username = ?)", users[i]);
        }
        trigger("passwordCheckJob", "passwordCheckJobGroup");
        // (the mail of the user's creation may come first)
        String warned = awaitSubjects(users[0] + "@localhost.localdomain");
        assertTrue(warned, warned.contains("Your password expires in 9 days\n"));
        String expired = awaitSubjects(users[1] + "@localhost.localdomain");
        assertTrue(expired, expired.contains("Your password has expired\n"));
    }

    /**
     * Statistics: a status value moved to the Close class in a status field last changed long ago leaves the counts of
     * the project's earlier days as they were; its artifacts' counts move from the day of the change on.
     */
    @Test
    public void statusValueMovedToTheCloseClassLeavesEarlierDaysStatistics() throws Exception {
        String name = "hist" + System.currentTimeMillis();
        String tracker = newTracker(newProject(name));
        patch(artifact(tracker, ""), "{\"status\":\"Pending\"}");
        String context = "projects." + name;
        update("INSERT INTO artifact_statistic (id, context, stat_date, created, edited, opened, closed)"
            + " SELECT 'arts' || md5(c), c, CAST(now() AS date) - 3, 0, 0, 1, 0 FROM (SELECT CAST(? AS varchar) AS c) s", context);
        String fields = send("GET", "/ctfrest/tracker/v1/trackers/" + tracker + "/fields", "application/json", "").body();
        String statusField = fields.replaceAll("(?s).*\"id\":\"(fild\\d+)\",\"name\":\"status\".*", "$1");
        update("UPDATE field SET date_last_modified = now() - interval '10 days' WHERE id = ?", statusField);
        String values = send("GET", "/ctfrest/tracker/v1/fields/" + statusField, "application/json", "").body()
            .replaceAll("(?s).*?\"items\":(\\[.*?\\]),\"paged\".*", "$1").replace("\"_type\":\"GetFieldValueEntity\",", "")
            .replaceAll(",\"displayOrder\":\\d+,\"dependentValues\":null", "")
            .replace("\"value\":\"Pending\",\"valueClass\":\"Open\"", "\"value\":\"Pending\",\"valueClass\":\"Close\"");
        HttpResponse<String> changed = send("PATCH", "/ctfrest/tracker/v1/fields/" + statusField + "?$If-Match=W%2F%220%22",
            "application/json", "{\"fieldValues\":" + values + "}");
        assertEquals(changed.body(), 200, changed.statusCode());
        // (the field's statistics are counted before the change is answered)
        assertEquals(1, count("SELECT opened - closed FROM artifact_statistic WHERE context = ?"
            + " AND stat_date = CAST(now() AS date) - 3", context));
    }
}
