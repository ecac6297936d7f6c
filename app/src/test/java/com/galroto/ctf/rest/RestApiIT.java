package com.galroto.ctf.rest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Drives the REST applications under /ctfrest of the started server as their callers do: with a bearer token from
 * the identity provider's password grant (client api-client) for scmadmin, and for a second user made through the
 * API itself.
 */
public class RestApiIT {

    private static final String BASE = "http://localhost:"
            + (8080 + Integer.parseInt(System.getenv().getOrDefault("CTF_PORT_OFFSET", "0")));

    /** The port of the SCM servers' integration daemon (the stand-in of stubs/scm-server that bin/start starts). */
    private static final int SCM_PORT = 8280 + Integer.parseInt(System.getenv().getOrDefault("CTF_PORT_OFFSET", "0"));

    /** Tells this run's users and projects from earlier runs' against the same database. */
    private static final String RUN = Long.toString(System.currentTimeMillis() % 100000000L, 36);

    private static String admin;

    private static int status;

    @BeforeClass
    public static void signIn() throws Exception {
        admin = token("scmadmin", new String(Files.readAllBytes(Paths.get("target/scmadmin.password")),
                StandardCharsets.UTF_8).trim());
    }

    /** The access token of the password grant for the user. */
    private static String token(String username, String password) throws IOException {
        Properties secrets = new Properties();
        try (InputStream in = new FileInputStream("target/oauth-client-secrets.properties")) {
            secrets.load(in);
        }
        HttpURLConnection c = (HttpURLConnection) new URL(BASE + "/oauth/auth/token").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(
                ("api-client:" + secrets.getProperty("api-client")).getBytes(StandardCharsets.UTF_8)));
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(("grant_type=password&scope=urn:ctf:services:ctf&username=" + username + "&password=" + password)
                    .getBytes(StandardCharsets.UTF_8));
        }
        String answer = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return field(answer, "access_token");
    }

    private static String call(String token, String method, String path, String json) throws IOException {
        return new String(send(token, method, path, json == null ? null : json.getBytes(StandardCharsets.UTF_8),
                "application/json"), StandardCharsets.UTF_8);
    }

    /** Sends the body, if any, under /ctfrest with the token, if any; keeps the status and returns the answer. */
    private static byte[] send(String token, String method, String path, byte[] body, String type) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(BASE + "/ctfrest" + path).openConnection();
        c.setRequestMethod(method);
        if (token != null) {
            c.setRequestProperty("Authorization", "Bearer " + token);
        }
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", type);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body);
            }
        }
        status = c.getResponseCode();
        try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
            return in == null ? new byte[0] : in.readAllBytes();
        }
    }

    /** Uploads the bytes to the file storage and returns their storage id. */
    private static String upload(String token, byte[] bytes) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(("--4321MyBoundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"f.bin\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(bytes);
        body.write("\r\n--4321MyBoundary--\r\n".getBytes(StandardCharsets.UTF_8));
        String answer = new String(send(token, "POST", "/filestorage/v1/files", body.toByteArray(),
                "multipart/form-data; boundary=4321MyBoundary"), StandardCharsets.UTF_8);
        assertEquals(answer, 200, status);
        return field(answer, "guid");
    }

    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\":\"([^\"]*)\"").matcher(json);
        assertTrue(name + " in " + json, m.find());
        return m.group(1);
    }

    private static String createUser(String username) throws IOException {
        String user = call(admin, "POST", "/foundation/v1/users", "{\"username\":\"" + username + "\",\"email\":\""
                + username + "@mail.localhost\",\"fullname\":\"User " + username + "\",\"password\":\"Passw0rd!x\","
                + "\"locale\":\"en\",\"timezone\":\"UTC\",\"licenseTypes\":[\"DEVOPS\"]}");
        assertEquals(user, 201, status);
        return field(user, "id");
    }

    private static String createProject(String name) throws IOException {
        String project = call(admin, "POST", "/foundation/v1/projects",
                "{\"title\":\"Project " + name + "\",\"name\":\"" + name + "\",\"description\":\"made by RestApiIT\"}");
        assertEquals(project, 201, status);
        return field(project, "id");
    }

    private static String second;

    /** The access token of a second user, made once a run (the trial's DevOps seats are few). */
    private static String secondUser() throws IOException {
        if (second == null) {
            createUser("u2" + RUN);
            second = token("u2" + RUN, "Passw0rd!x");
        }
        return second;
    }

    /** Creates the tracker "Bugs" in the project; returns its id. */
    private static String bugTracker(String project) throws IOException {
        return field(call(admin, "POST", "/tracker/v1/projects/" + project + "/trackers",
                "{\"name\":\"bugs\",\"title\":\"Bugs\",\"description\":\"b\",\"icon\":\"icon_01.png\"}"), "trackerId");
    }

    @Test
    public void usersAreCreatedAndReadBackByIdAndByUsername() throws Exception {
        String id = createUser("ua" + RUN);
        createUser("ub" + RUN);
        assertTrue(call(admin, "GET", "/foundation/v1/users/" + id, null).contains("\"username\":\"ua" + RUN + "\""));
        String byName = call(admin, "GET", "/foundation/v1/users/by-username/ub" + RUN, null);
        assertTrue(byName, status == 200 && byName.contains("\"email\":\"ub" + RUN + "@mail.localhost\""));
        String listed = call(admin, "GET", "/foundation/v1/users?names=ua" + RUN + ",ub" + RUN, null);
        assertTrue(listed, listed.contains("ua" + RUN) && listed.contains("ub" + RUN));

        String missing = call(admin, "POST", "/foundation/v1/users", "{\"email\":\"x@mail.localhost\"}");
        assertEquals(400, status);
        assertTrue(missing, missing.contains("\"code\":\"invalidParameter\"") && missing.contains("username"));
        assertTrue(call(admin, "GET", "/foundation/v1/users/user99999999", null).contains("\"code\":\"notfound\""));
        assertEquals(404, status);
        // their seats go back to the trial, whose seats are few
        call(admin, "DELETE", "/foundation/v1/users/by-username/ua" + RUN, null);
        call(admin, "DELETE", "/foundation/v1/users/by-username/ub" + RUN, null);
    }

    @Test
    public void aSecondUserSignsInAndIsRefusedWhatNeedsTheSiteAdministrator() throws Exception {
        String user = secondUser();
        assertTrue(call(user, "GET", "/foundation/v1/users/myself", null).contains("\"username\":\"u2" + RUN + "\""));
        String refused = call(user, "POST", "/foundation/v1/users", "{\"username\":\"ud" + RUN + "\"}");
        assertEquals(refused, 403, status);
        assertTrue(refused, refused.contains("\"code\":\"forbidden\""));
    }

    @Test
    public void projectsAreCreatedLockedAndGetMembers() throws Exception {
        String one = createProject("pa" + RUN);
        String two = createProject("pb" + RUN);
        call(admin, "PUT", "/foundation/v1/projects/" + two + "/lock", null);
        assertTrue(call(admin, "GET", "/foundation/v1/projects/" + two, null).contains("\"locked\":true"));
        assertTrue(call(admin, "GET", "/foundation/v1/projects/" + one, null).contains("\"locked\":false"));

        secondUser();
        call(admin, "PUT", "/foundation/v1/projects/" + one + "/u2" + RUN, null);
        assertEquals(200, status);
        assertTrue(call(admin, "GET", "/foundation/v1/projects/" + one + "/members", null).contains("u2" + RUN));
        // $embed puts the linked members into the project's answer; a link the project has not is refused
        String embedded = call(admin, "GET", "/foundation/v1/projects/" + one + "?$embed=members", null);
        assertTrue(embedded, embedded.matches("(?s).*\"_embedded\":\\{\"members\":\\{.*\"username\":\"u2" + RUN + "\".*"));
        assertTrue(call(admin, "GET", "/foundation/v1/projects/" + one + "?$embed=nosuch", null).contains("\"embedding.unknownLink\""));
        assertEquals(400, status);
        String role = call(admin, "POST", "/foundation/v1/projects/" + one + "/roles",
                "{\"title\":\"Role " + RUN + "\",\"description\":\"r\"}");
        assertTrue(role, role.contains("\"createdInProjectId\":\"" + one + "\""));
    }

    @Test
    public void aProjectMadePrivateWhenCreatedComesWithItsLevelAndCurrentVersion() throws Exception {
        HttpResponse<String> created = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(BASE
                + "/ctfrest/foundation/v1/projects")).POST(HttpRequest.BodyPublishers.ofString("{\"title\":\"Project pp"
                + RUN + "\",\"name\":\"pp" + RUN + "\",\"description\":\"d\",\"accessLevel\":\"private\"}"))
                .header("Authorization", "Bearer " + admin).header("Content-Type", "application/json").build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(created.body(), 201, created.statusCode());
        assertTrue(created.body(), created.body().contains("\"accessLevel\":\"private\""));
        patch("/foundation/v1/projects/" + field(created.body(), "id"),
                created.headers().firstValue("ETag").orElse("").replaceAll("\\D", ""), "{\"description\":\"changed\"}");
        assertEquals(200, status);
    }

    @Test
    public void licenceKeyIsCheckedAndHealthAnswers() throws Exception {
        String refused = call(admin, "PUT", "/foundation/v1/server/licensekey", "\"made-up-key\"");
        assertEquals(refused, 400, status);
        assertTrue(refused, refused.contains("\"code\":\"invalidLicenseKeyFormat\""));
        assertEquals("OK", call(admin, "GET", "/foundation/v1/server/health", null));
        assertTrue(call(admin, "GET", "/foundation/v1/server/licensetypes", null).contains("\"_type\":\"license-type\""));
    }

    @Test
    public void documentsAreStoredInFoldersAndGiveBackTheirBytes() throws Exception {
        String project = createProject("pc" + RUN);
        String folder = field(call(admin, "POST", "/docman/v1/projects/" + project + "/documentfolders",
                "{\"title\":\"Specs\",\"description\":\"s\"}"), "id");
        call(admin, "POST", "/docman/v1/projects/" + project + "/documentfolders", "{\"description\":\"s\"}");
        assertEquals(400, status);
        byte[] bytes = {1, 2, 3, 0, (byte) 0xff, 'x'};
        String doc = field(call(admin, "POST", "/docman/v1/documentfolders/" + folder + "/documents",
                "{\"title\":\"Doc\",\"description\":\"d\",\"versionComment\":\"v\",\"fileId\":\"" + upload(admin, bytes)
                        + "\",\"fileName\":\"f.bin\",\"mimeType\":\"application/octet-stream\",\"status\":\"Draft\"}"),
                "id");
        String listed = call(admin, "GET", "/docman/v1/documentfolders/" + folder + "/documents", null);
        assertTrue(listed, listed.contains("\"id\":\"" + doc + "\""));
        String fileId = field(call(admin, "GET", "/docman/v1/documents/" + doc + "/file-id", null), "guid");
        assertArrayEquals(bytes, send(admin, "GET", "/filestorage/v1/files/" + fileId, null, null));
        send(null, "GET", "/filestorage/v1/files/" + fileId, null, null);
        assertEquals(401, status);
    }

    @Test
    public void documentsNotDeletedAreListedUnderTheirOwnCause() throws Exception {
        String project = createProject("pz" + RUN);
        String folder = field(call(admin, "POST", "/docman/v1/projects/" + project + "/documentfolders",
                "{\"title\":\"Specs\",\"description\":\"s\"}"), "id");
        String doc = field(call(admin, "POST", "/docman/v1/documentfolders/" + folder + "/documents",
                "{\"title\":\"Doc\",\"description\":\"d\",\"versionComment\":\"v\",\"fileId\":\"" + upload(admin, new byte[] {1})
                        + "\",\"fileName\":\"f.bin\",\"mimeType\":\"application/octet-stream\",\"status\":\"Draft\"}"), "id");
        String user = secondUser();
        call(admin, "PUT", "/foundation/v1/projects/" + project + "/u2" + RUN, null);
        String answer = call(user, "POST", "/docman/v1/documents/multiple?operation=delete",
                "{\"documentIds\":[\"" + doc + "\",\"doc99999999\"]}");
        assertEquals(answer, 200, status);
        assertTrue(answer, answer.contains("\"deleteFailure\":[\"" + doc + "\"]") && answer.contains("\"otherFailure\":[\"doc99999999\"]"));
    }

    @Test
    public void releaseFilesGiveBackTheBytesUploaded() throws Exception {
        String project = createProject("pd" + RUN);
        String pkg = field(call(admin, "POST", "/frs/v1/projects/" + project + "/packages",
                "{\"title\":\"Pkg\",\"description\":\"p\",\"published\":true}"), "id");
        String release = field(call(admin, "POST", "/frs/v1/packages/" + pkg + "/releases",
                "{\"title\":\"Rel 1\",\"description\":\"r\",\"status\":\"active\",\"maturity\":\"Alpha\"}"), "id");
        call(admin, "POST", "/frs/v1/packages/" + pkg + "/releases",
                "{\"title\":\"Rel 2\",\"description\":\"r\",\"status\":\"active\",\"maturity\":\"Beta\"}");
        assertTrue(call(admin, "GET", "/frs/v1/packages/" + pkg + "/releases", null).contains("\"title\":\"Rel 2\""));
        byte[] bytes = "release bytes \u0001".getBytes(StandardCharsets.UTF_8);
        String file = field(call(admin, "POST", "/frs/v1/releases/" + release + "/files",
                "{\"fileName\":\"r.bin\",\"mimeType\":\"application/octet-stream\",\"fileId\":\"" + upload(admin, bytes)
                        + "\"}"), "id");
        String fileId = field(call(admin, "GET", "/frs/v1/files/" + file + "/file-id", null), "guid");
        assertArrayEquals(bytes, send(admin, "GET", "/filestorage/v1/files/" + fileId, null, null));
    }

    @Test
    public void wikiPagesNewsAndTagsAreMadeAndReadBack() throws Exception {
        String project = createProject("pf" + RUN);
        String page = field(call(admin, "POST", "/wiki/v1/projects/" + project + "/pages",
                "{\"name\":\"PageOne\",\"text\":\"Hello\",\"comment\":\"c\"}"), "id");
        call(admin, "POST", "/wiki/v1/projects/" + project + "/pages", "{\"name\":\"PageTwo\",\"text\":\"[PageOne]\",\"comment\":\"c\"}");
        assertTrue(call(admin, "GET", "/wiki/v1/pages/" + page, null).contains("\"name\":\"PageOne\""));
        assertTrue(call(admin, "GET", "/wiki/v1/projects/" + project + "/pages/by-name/PageTwo", null)
                .contains("\"name\":\"PageTwo\""));
        call(admin, "GET", "/wiki/v1/pages/wiki99999999", null);
        assertEquals(404, status);

        call(admin, "POST", "/news/v1/posts", "{\"title\":\"N1\",\"body\":\"b1\",\"projectId\":\"" + project + "\"}");
        call(admin, "POST", "/news/v1/posts", "{\"title\":\"N2\",\"body\":\"b2\",\"projectId\":\"" + project + "\"}");
        String news = call(admin, "GET", "/news/v1/projects/" + project + "/posts", null);
        assertTrue(news, news.contains("\"title\":\"N1\"") && news.contains("\"title\":\"N2\""));
        call(admin, "POST", "/tags/v1/projects/" + project + "/tags", "{\"name\":\"red\",\"description\":\"r\"}");
        call(admin, "POST", "/tags/v1/projects/" + project + "/tags", "{\"name\":\"blue\",\"description\":\"b\"}");
        String tags = call(admin, "GET", "/tags/v1/projects/" + project + "/tags", null);
        assertTrue(tags, tags.contains("\"name\":\"red\"") && tags.contains("\"name\":\"blue\""));
    }

    /** A wiki page is made under the project's path (projects.<name>), which the path of the call admits. */
    @Test
    public void aWikiPageIsMadeUnderTheProjectPath() throws Exception {
        createProject("p93wpath" + RUN);
        String page = call(admin, "POST", "/wiki/v1/projects/projects.p93wpath" + RUN + "/pages",
                "{\"name\":\"ByPath\",\"text\":\"Hello\",\"comment\":\"c\"}");
        assertEquals(page, 201, status);
        assertTrue(page, page.contains("\"path\":\"projects.p93wpath" + RUN + "/wiki/ByPath\""));
    }

    /** A tag name of one character is within the length a tag name may have, so the tag is made. */
    @Test
    public void aTagWithAOneCharacterNameIsMade() throws Exception {
        String project = createProject("pn" + RUN);
        String tag = call(admin, "POST", "/tags/v1/projects/" + project + "/tags", "{\"name\":\"x\",\"description\":\"x\"}");
        assertEquals(tag, 201, status);
        assertTrue(call(admin, "GET", "/tags/v1/projects/" + project + "/tags", null).contains("\"name\":\"x\""));
    }
    /** Sends a PATCH (which HttpURLConnection does not send) with the weak ETag of the version the caller read. */
    private static String patch(String path, String version, String json) throws Exception {
        HttpResponse<String> answer = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(BASE + "/ctfrest"
                + path)).method("PATCH", HttpRequest.BodyPublishers.ofString(json)).header("Authorization", "Bearer " + admin)
                .header("If-Match", "W/\"" + version + "\"").header("Content-Type", "application/json").build(),
                HttpResponse.BodyHandlers.ofString());
        status = answer.statusCode();
        return answer.body();
    }

    @Test
    public void planningFoldersNestChangeAndHoldArtifacts() throws Exception {
        String project = createProject("pg" + RUN);
        String release = field(call(admin, "POST", "/planning/v1/projects/" + project + "/planningfolders",
                "{\"title\":\"Release 1\",\"description\":\"r\"}"), "planningFolderId");
        String sprint = field(call(admin, "POST", "/planning/v1/projects/" + project + "/planningfolders",
                "{\"title\":\"Sprint 1\",\"description\":\"s\",\"parentFolderId\":\"" + release + "\"}"), "planningFolderId");
        assertTrue(call(admin, "GET", "/planning/v1/planningfolders/" + release + "/planningfolders", null)
                .contains("\"planningFolderId\":\"" + sprint + "\""));
        String version = call(admin, "GET", "/planning/v1/planningfolders/" + release, null)
                .replaceAll("(?s).*\"version\":(\\d+).*", "$1");
        patch("/planning/v1/planningfolders/" + release, version, "{\"title\":\"Release One\"}");
        assertTrue(call(admin, "GET", "/planning/v1/planningfolders/" + release, null).contains("\"title\":\"Release One\""));
        patch("/planning/v1/planningfolders/" + release, version, "{\"title\":\"Stale\"}");
        assertEquals(409, status);
        call(admin, "POST", "/planning/v1/projects/" + project + "/planningfolders", "{\"description\":\"no title\"}");
        assertEquals(400, status);

        String tracker = field(call(admin, "POST", "/tracker/v1/projects/" + project + "/trackers",
                "{\"name\":\"stories\",\"title\":\"Stories\",\"description\":\"s\",\"icon\":\"icon_02.png\"}"), "trackerId");
        for (String title : new String[] {"Story A", "Story B"}) {
            call(admin, "POST", "/tracker/v1/planningfolders/" + sprint + "/artifacts", "{\"title\":\"" + title
                    + "\",\"description\":\"d\",\"trackerId\":\"" + tracker + "\",\"status\":\"Open\"}");
            assertEquals(201, status);
        }
        String summary = call(admin, "GET", "/planning/v1/planningfolders/" + sprint + "/summary", null);
        assertTrue(summary, summary.contains("\"openArtifactsCount\":2"));
    }

    /** Planning folders are made and listed under the project's path (projects.<name>). */
    @Test
    public void planningFoldersAreMadeAndListedUnderTheProjectPath() throws Exception {
        createProject("p93ppath" + RUN);
        String folders = "/planning/v1/projects/projects.p93ppath" + RUN + "/planningfolders";
        String release = call(admin, "POST", folders, "{\"title\":\"Release 1\",\"description\":\"r\"}");
        assertEquals(release, 201, status);
        String list = call(admin, "GET", folders, null);
        assertTrue(list, list.contains("\"planningFolderId\":\"" + field(release, "planningFolderId") + "\""));
    }

    @Test
    public void anUndatedPlanningFolderGoesUnderAOneDayFolder() throws Exception {
        String project = createProject("pgd" + RUN);
        String day = field(call(admin, "POST", "/planning/v1/projects/" + project + "/planningfolders",
                "{\"title\":\"Day\",\"description\":\"d\",\"startDate\":\"2027-01-04\",\"endDate\":\"2027-01-04\"}"),
                "planningFolderId");
        String child = call(admin, "POST", "/planning/v1/projects/" + project + "/planningfolders",
                "{\"title\":\"Child\",\"description\":\"c\",\"parentFolderId\":\"" + day + "\"}");
        assertEquals(child, 201, status);
        String loose = field(call(admin, "POST", "/planning/v1/projects/" + project + "/planningfolders",
                "{\"title\":\"Loose\",\"description\":\"l\"}"), "planningFolderId");
        String moved = call(admin, "PUT", "/planning/v1/planningfolders/" + day + "/planningfolders/" + loose, null);
        assertEquals(moved, 200, status);
    }

    @Test
    public void trackersHoldArtifactsFieldsAndWorkflow() throws Exception {
        String project = createProject("ph" + RUN);
        String tracker = bugTracker(project);
        call(admin, "POST", "/tracker/v1/projects/" + project + "/trackers",
                "{\"name\":\"tasks\",\"title\":\"Tasks\",\"description\":\"t\",\"icon\":\"bug.png\"}");
        assertEquals(400, status);
        String one = field(call(admin, "POST", "/tracker/v1/trackers/" + tracker + "/artifacts",
                "{\"title\":\"Bug one\",\"description\":\"d\",\"priority\":2,\"status\":\"Open\"}"), "id");
        String two = field(call(admin, "POST", "/tracker/v1/trackers/" + tracker + "/artifacts",
                "{\"title\":\"Bug two\",\"description\":\"d\",\"priority\":3,\"status\":\"Open\"}"), "id");
        String found = call(admin, "POST", "/tracker/v1/trackers/" + tracker + "/artifacts/filter",
                "{\"count\":10,\"filter\":[{\"column\":\"title\",\"type\":\"String\",\"value\":\"two\"}]}");
        assertTrue(found, found.contains(two) && !found.contains(one));
        call(admin, "POST", "/tracker/v1/artifacts/" + one + "/dependencies/children/" + two, "{}");
        assertTrue(call(admin, "GET", "/tracker/v1/artifacts/" + two + "/dependencies/parent", null).contains(one));
        call(admin, "GET", "/tracker/v1/artifacts/artf99999999", null);
        assertEquals(404, status);

        String severity = call(admin, "POST", "/tracker/v1/trackers/" + tracker + "/fields", "{\"fieldName\":\"Severity\","
                + "\"fieldDisplayType\":\"DROPDOWN\",\"displaySize\":1,\"displayLines\":1,\"fieldValues\":[{\"value\":\"High\"}]}");
        assertTrue(severity, severity.contains("\"value\":\"High\""));
        assertTrue(call(admin, "GET", "/tracker/v1/folderlayout/" + tracker, null).contains("\"fieldName\":\"Severity\""));
        String status = call(admin, "GET", "/tracker/v1/trackers/" + tracker + "/fields/by-name/status", null);
        Matcher values = Pattern.compile("\"id\":\"(fldv\\d+)\",\"value\":\"(Open|Closed)\"").matcher(status);
        assertTrue(values.find());
        String open = values.group(1);
        assertTrue(values.find());
        String workflow = "/tracker/v1/trackers/" + tracker + "/workflow";
        call(admin, "POST", workflow, "{\"fieldId\":\"" + field(status, "id") + "\",\"fromValue\":\"" + open
                + "\",\"toValue\":\"" + values.group(1) + "\",\"rolesOrWildcard\":[\"0\"],\"requiredFieldIds\":[]}");
        assertEquals(201, RestApiIT.status);
        call(admin, "GET", workflow + "/from/" + open + "/to/" + values.group(1), null);
        assertEquals(200, RestApiIT.status);
    }

    /** The previous link of a tracker's transitions read from an offset with no count points at those before it. */
    @Test
    public void thePreviousLinkOfTransitionsReadWithoutACountPointsBefore() throws Exception {
        String listed = call(admin, "GET", "/tracker/v1/trackers/" + bugTracker(createProject("p93l" + RUN)) + "/workflow?offset=1&count=0",
                null);
        assertTrue(listed, listed.matches("(?s).*\"previous\":\\{\"href\":\"[^\"]*/workflow\\?offset=0&count=1\".*"));
    }

    /** A transition to any status, whose delete link the transition itself gives, is deleted. */
    @Test
    public void aTransitionToAnyStatusIsDeleted() throws Exception {
        String tracker = bugTracker(createProject("p93w" + RUN));
        String status = call(admin, "GET", "/tracker/v1/trackers/" + tracker + "/fields/by-name/status", null);
        String open = status.replaceFirst("(?s).*\"id\":\"(fldv\\d+)\",\"value\":\"Open\".*", "$1");
        String workflow = "/tracker/v1/trackers/" + tracker + "/workflow";
        call(admin, "POST", workflow, "{\"fieldId\":\"" + field(status, "id") + "\",\"fromValue\":\"" + open
                + "\",\"toValue\":\"fldv-any\",\"rolesOrWildcard\":[\"0\"],\"requiredFieldIds\":[]}");
        assertEquals(201, RestApiIT.status);
        String deleted = call(admin, "DELETE", workflow + "/from/" + open + "/to/fldv-any", null);
        assertEquals(deleted, 204, RestApiIT.status);
    }

    /** A child artifact is listed under its parent with its own remaining effort. */
    @Test
    public void aChildIsListedWithItsRemainingEffort() throws Exception {
        String artifacts = "/tracker/v1/trackers/" + bugTracker(createProject("p93e" + RUN)) + "/artifacts";
        String parent = field(call(admin, "POST", artifacts, "{\"title\":\"Parent\",\"description\":\"d\",\"status\":\"Open\"}"), "id");
        String child = field(call(admin, "POST", artifacts, "{\"title\":\"Child\",\"description\":\"d\",\"status\":\"Open\","
                + "\"estimatedEffort\":8,\"remainingEffort\":2}"), "id");
        call(admin, "POST", "/tracker/v1/artifacts/" + parent + "/dependencies/children/" + child, "{}");
        String children = call(admin, "GET", "/tracker/v1/artifacts/" + parent + "/dependencies/children", null);
        assertTrue(children, children.contains("\"estimatedEffort\":8,\"remainingEffort\":2"));
    }

    /** A date filter given with its time of day filters on that time, not on the day's start. */
    @Test
    public void aDateFilterKeepsItsTimeOfDay() throws Exception {
        String tracker = bugTracker(createProject("p93d" + RUN));
        String made = call(admin, "POST", "/tracker/v1/trackers/" + tracker + "/artifacts",
                "{\"title\":\"Bug\",\"description\":\"d\",\"status\":\"Open\"}");
        String before = java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ").withZone(java.time.ZoneOffset.UTC)
                .format(java.time.Instant.ofEpochMilli(Long.parseLong(made.replaceAll("(?s).*\"createdDate\":(\\d+).*", "$1")) + 1000));
        String found = call(admin, "POST", "/tracker/v1/trackers/" + tracker + "/artifacts/filter",
                "{\"count\":10,\"filter\":[{\"column\":\"submittedBefore\",\"type\":\"DATE\",\"value\":\"" + before + "\"}]}");
        assertTrue(found, found.contains(field(made, "id")));
    }

    /** A filter on a column that the tracker has not is refused, not left out. */
    @Test
    public void aFilterOnAnUnknownColumnIsRefused() throws Exception {
        String refused = call(admin, "POST", "/tracker/v1/trackers/" + bugTracker(createProject("p93u" + RUN)) + "/artifacts/filter",
                "{\"count\":10,\"filter\":[{\"column\":\"sevrity\",\"type\":\"String\",\"value\":\"High\"},"
                + "{\"column\":\"dueDay\",\"type\":\"DATE\",\"value\":\"2027-01-04\"}]}");
        assertEquals(refused, 400, status);
        assertTrue(refused, refused.contains("sevrity") && refused.contains("dueDay"));
    }

    /** A tracker's artifacts are filtered with no filter in the request. */
    @Test
    public void aTrackersArtifactsAreFilteredWithoutABody() throws Exception {
        String tracker = bugTracker(createProject("p93b" + RUN));
        call(admin, "POST", "/tracker/v1/trackers/" + tracker + "/artifacts", "{\"title\":\"Bug\",\"description\":\"d\",\"status\":\"Open\"}");
        String found = new String(send(admin, "POST", "/tracker/v1/trackers/" + tracker + "/artifacts/filter", new byte[0],
                "application/json"), StandardCharsets.UTF_8);
        assertEquals(found, 200, status);
        assertTrue(found, found.contains("\"total\":1"));
    }

    /** A dropdown field made without values takes a new value by an update. */
    @Test
    public void aValueIsAddedToADropdownFieldThatHasNone() throws Exception {
        String field = field(call(admin, "POST", "/tracker/v1/trackers/" + bugTracker(createProject("p91v" + RUN)) + "/fields",
                "{\"fieldName\":\"Impact\",\"fieldDisplayType\":\"DROPDOWN\",\"displaySize\":1,\"displayLines\":1,"
                + "\"fieldValues\":[]}"), "id");
        String version = call(admin, "GET", "/tracker/v1/fields/" + field, null).replaceAll("(?s).*\"version\":(\\d+).*", "$1");
        String patched = patch("/tracker/v1/fields/" + field, version, "{\"fieldValues\":[{\"value\":\"Medium\"}]}");
        assertEquals(patched, 200, status);
        assertTrue(call(admin, "GET", "/tracker/v1/fields/" + field, null).contains("\"value\":\"Medium\""));
    }

    @Test
    public void trackerReportsAreMadeListedAndDeletedWithTheAlmLicence() throws Exception {
        String project = createProject("pr" + RUN);
        String tracker = bugTracker(project);
        call(admin, "POST", "/tracker/v1/trackers/" + tracker + "/artifacts", "{\"title\":\"Bug\",\"description\":\"d\",\"status\":\"Open\"}");
        call(admin, "POST", "/foundation/v1/users", "{\"username\":\"ur" + RUN + "\",\"email\":\"ur" + RUN + "@mail.localhost\","
                + "\"fullname\":\"Reporter\",\"password\":\"Passw0rd!x\",\"superUser\":true,\"licenseTypes\":[\"ALM\"],\"locale\":\"en\","
                + "\"timezone\":\"UTC\"}");
        assertEquals(201, status);
        String reporter = token("ur" + RUN, "Passw0rd!x");
        String reports = "/reports/v1/projects/" + project + "/reports";
        String report = "{\"title\":\"%s\",\"description\":\"d\",\"reportType\":\"Tracker\",\"reportCategory\":\"TableReports\","
                + "\"accessLevel\":\"Public\",\"reportParameters\":{\"trackers\":[\"" + tracker + "\"],\"priority\":[\"*\"],"
                + "\"maturity\":[\"*\"],\"" + tracker + "Fields\":[\"title\"],\"" + tracker + "Status\":[\"meta!!Open\"],\""
                + tracker + "Category\":[\"*\"]}}";
        String id = call(reporter, "POST", reports, String.format(report, "Open bugs")).replaceAll("(?s).*?\"surrogateId\":(\\d+).*", "$1");
        call(reporter, "POST", reports, String.format(report, "All bugs"));
        assertEquals(201, status);
        call(admin, "POST", reports, String.format(report, "No licence"));
        assertEquals(403, status);
        call(reporter, "POST", reports, String.format(report, "").replace("\"title\":\"\",", ""));
        assertEquals(400, status);
        String listed = call(reporter, "POST", reports + "/filter", "{}");
        assertTrue(listed, listed.contains("\"title\":\"Open bugs\"") && listed.contains("\"title\":\"All bugs\""));
        call(reporter, "DELETE", reports + "/" + id, null);
        assertEquals(204, status);
        call(reporter, "GET", reports + "/" + id, null);
        assertEquals(404, status);
        // its ALM seat goes back to the trial, whose seats are few
        call(admin, "DELETE", "/foundation/v1/users/by-username/ur" + RUN, null);
    }
    @Test
    public void integrationDataIsKeptPerObjectAndPerUserInANamespace() throws Exception {
        String ns = "ns" + RUN;
        assertTrue(call(admin, "POST", "/foundation/v1/integrationdata/namespaces", ns).contains("\"name\":\"" + ns + "\""));
        call(admin, "POST", "/foundation/v1/integrationdata/namespaces", ns);
        assertEquals(400, status);
        String data = "/foundation/v1/integrationdata/by-objectid/" + createProject("pi" + RUN) + "/by-name/" + ns;
        call(admin, "PUT", data, "{\"namedValues\":[{\"key\":\"k1\",\"value\":\"v1\"},{\"key\":\"k2\",\"value\":\"v2\"}]}");
        assertEquals(204, status);
        assertTrue(call(admin, "GET", data, null).contains("{\"key\":\"k2\",\"value\":\"v2\"}"));
        call(admin, "PUT", "/foundation/v1/integrationdata/myself/by-name/" + ns, "{\"namedValues\":[{\"key\":\"a\",\"value\":\"b\"}]}");
        assertEquals("{\"namedValues\":[{\"key\":\"a\",\"value\":\"b\"}]}",
                call(admin, "GET", "/foundation/v1/integrationdata/myself/by-name/" + ns, null));
        call(null, "GET", data, null);
        assertEquals(401, status);
    }
    @Test
    public void scmServersAreListedChangedAndDeletedAsExternalServers() throws Exception {
        String server = "{\"adapterName\":\"Subversion\",\"title\":\"%s\",\"description\":\"d\",\"%s\":{\"HostName\":"
                + "\"localhost\",\"HostPort\":\"" + SCM_PORT + "\",\"RepositoryRootPath\":\"/svnroot\",\"RepositoryBaseUrl\":"
                + "\"http://localhost/%s\",\"RequireApproval\":\"false\"}}";
        String one = field(call(admin, "POST", "/scm/v1/servers", String.format(server, "Svn A" + RUN, "adapterParameters", "a")), "id");
        String two = field(call(admin, "POST", "/scm/v1/servers", String.format(server, "Svn B" + RUN, "adapterParameters", "b")), "id");
        String listed = call(admin, "GET", "/scm/v1/servers", null);
        assertTrue(listed, listed.contains(one) && listed.contains(two));
        call(admin, "GET", "/integration/v1/servers/" + one, null);
        assertEquals(200, status);
        patch("/integration/v1/servers/" + one, "0", String.format(server, "Svn C" + RUN, "parameters", "c")
                .replace("\"adapterName\":\"Subversion\",", ""));
        assertEquals(204, status);
        String changed = call(admin, "GET", "/integration/v1/servers/" + one, null);
        assertTrue(changed, changed.contains("\"title\":\"Svn C" + RUN + "\"") && changed.contains("http://localhost/c"));
        patch("/integration/v1/servers/" + two, "0", "{\"title\":\"Svn D\"}");
        assertEquals(400, status);
        call(admin, "DELETE", "/integration/v1/servers/" + two, null);
        assertEquals(204, status);
        call(admin, "GET", "/integration/v1/servers/" + two, null);
        assertEquals(404, status);
    }
    @Test
    public void releaseManagementKeepsStatusesAndEnvironmentsOfTheirTypes() throws Exception {
        String project = createProject("pm" + RUN);
        call(admin, "POST", "/relmgmt/v1/applications/statuses", "{\"title\":\"Active\",\"description\":\"a\",\"projectId\":\""
                + project + "\"}");
        assertEquals(201, status);
        assertTrue(call(admin, "GET", "/relmgmt/v1/applications/statuses?projectId=" + project, null).contains("\"title\":\"Active\""));
        String type = field(call(admin, "POST", "/relmgmt/v1/environmentTypes", "{\"typeName\":\"Prod\",\"typeClass\":\"Production\","
                + "\"iconField\":\"icon_01.png\",\"displayOrder\":1,\"projectId\":\"" + project + "\"}"), "id");
        String environment = "{\"name\":\"%s\",\"description\":\"d\",\"environmentTypeId\":\"" + type + "\",\"displayOrder\":1,"
                + "\"projectId\":\"" + project + "\"}";
        call(admin, "POST", "/relmgmt/v1/environments", String.format(environment, "prod-eu"));
        call(admin, "POST", "/relmgmt/v1/environments", String.format(environment, "prod-us"));
        String listed = call(admin, "GET", "/relmgmt/v1/environments/forType/" + type, null);
        assertTrue(listed, listed.contains("\"name\":\"prod-eu\"") && listed.contains("\"name\":\"prod-us\""));
        call(admin, "POST", "/relmgmt/v1/environments", String.format(environment, "x").replace("\"name\":\"x\",", ""));
        assertEquals(400, status);
    }
    /** Each PATCH answers with the ETag of the version it stored, so a second PATCH sent with that tag is taken. */
    @Test
    public void releaseManagementPatchesAnswerWithTheTagOfTheStoredVersion() throws Exception {
        String project = createProject("p93rm" + RUN);
        String active = field(call(admin, "POST", "/relmgmt/v1/applications/statuses", "{\"title\":\"Active\",\"description\":"
                + "\"a\",\"projectId\":\"" + project + "\"}"), "id");
        String type = field(call(admin, "POST", "/relmgmt/v1/environmentTypes", "{\"typeName\":\"Prod\",\"typeClass\":"
                + "\"Production\",\"iconField\":\"icon_01.png\",\"displayOrder\":1,\"projectId\":\"" + project + "\"}"), "id");
        String environment = field(call(admin, "POST", "/relmgmt/v1/environments", "{\"name\":\"eu\",\"description\":\"d\","
                + "\"environmentTypeId\":\"" + type + "\",\"displayOrder\":1,\"projectId\":\"" + project + "\"}"), "id");
        String answers = "";
        for (String[] change : new String[][] {
                {"/relmgmt/v1/applications/statuses/" + active, "{\"title\":\"Active\",\"description\":\"b\"}"},
                {"/relmgmt/v1/environmentTypes/" + type, "{\"typeName\":\"Prod\",\"typeClass\":\"Production\","
                        + "\"iconField\":\"icon_01.png\",\"displayOrder\":2}"},
                {"/relmgmt/v1/environments/" + environment, "{\"name\":\"eu\",\"description\":\"e\",\"environmentTypeId\":\""
                        + type + "\",\"displayOrder\":2}"}}) {
            String version = call(admin, "GET", change[0], null).replaceAll("(?s).*\"version\":(\\d+).*", "$1");
            for (int i = 0; i < 2; i++) {
                HttpResponse<String> patched = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(BASE
                        + "/ctfrest" + change[0])).method("PATCH", HttpRequest.BodyPublishers.ofString(change[1]))
                        .header("Authorization", "Bearer " + admin).header("If-Match", "W/\"" + version + "\"")
                        .header("Content-Type", "application/json").build(), HttpResponse.BodyHandlers.ofString());
                answers += " " + patched.statusCode();
                version = patched.headers().firstValue("ETag").orElse("").replaceAll("\\D", "");
            }
        }
        assertEquals(" 204 204 204 204 204 204", answers);
    }
    @Test
    public void repositoriesAreMadeOnAnScmServerAndGiveTheirCheckoutCommand() throws Exception {
        String project = createProject("ps" + RUN);
        String server = field(call(admin, "POST", "/scm/v1/servers", "{\"adapterName\":\"Subversion\",\"title\":\"Svn " + RUN
                + "\",\"description\":\"the SCM server stand-in\",\"adapterParameters\":{\"HostName\":\"localhost\",\"HostPort\":\""
                + SCM_PORT + "\",\"RepositoryRootPath\":"
                + "\"/svnroot\",\"RepositoryBaseUrl\":\"http://localhost/svn\",\"RequireApproval\":\"false\"}}"), "id");
        String repository = "{\"projectId\":\"" + project + "\",\"repositoryDirectory\":\"%s\",\"title\":\"%s\",\"description\":"
                + "\"code\",\"systemId\":\"" + server + "\",\"parameters\":[]}";
        String one = field(call(admin, "POST", "/scm/v1/projects/" + project + "/repositories",
                String.format(repository, "one" + RUN, "One")), "id");
        String two = field(call(admin, "POST", "/scm/v1/projects/" + project + "/repositories",
                String.format(repository, "two" + RUN, "Two")), "id");
        String listed = call(admin, "GET", "/scm/v1/servers/" + server + "/repositories", null);
        assertTrue(listed, listed.contains("\"title\":\"One\"") && listed.contains("\"title\":\"Two\""));
        String commands = call(admin, "GET", "/scm/v1/repositories/" + one + "/checkout-commands", null);
        assertTrue(commands, commands.contains("svn checkout --username scmadmin http://localhost/svn/one" + RUN));
        call(admin, "DELETE", "/scm/v1/repositories/" + two, null);
        assertEquals(204, status);
        call(admin, "GET", "/scm/v1/repositories/" + two, null);
        assertEquals(404, status);
    }

    /** Makes an SCM server on the stand-in and, on it, a repository in the project for each title; returns their ids. */
    private static String[] repositories(String project, String... titles) throws IOException {
        String server = field(call(admin, "POST", "/scm/v1/servers", "{\"adapterName\":\"Subversion\",\"title\":\"Svn " + project
                + RUN + "\",\"description\":\"d\",\"adapterParameters\":{\"HostName\":\"localhost\",\"HostPort\":\"" + SCM_PORT
                + "\",\"RepositoryRootPath\":\"/svnroot\",\"RepositoryBaseUrl\":\"http://localhost/svn\",\"RequireApproval\":\"false\"}}"), "id");
        String[] ids = new String[titles.length];
        for (int i = 0; i < titles.length; i++) {
            ids[i] = field(call(admin, "POST", "/scm/v1/projects/" + project + "/repositories", "{\"projectId\":\"" + project
                    + "\",\"repositoryDirectory\":\"" + titles[i].toLowerCase() + RUN + "\",\"title\":\"" + titles[i]
                    + "\",\"description\":\"code\",\"systemId\":\"" + server + "\",\"parameters\":[]}"), "id");
        }
        return ids;
    }

    @Test
    public void aProjectsRepositoriesPastTheOffsetAreListedForTheLargestCount() throws Exception {
        String project = createProject("p93c" + RUN);
        repositories(project, "Old", "Middle", "New");
        String all = call(admin, "GET", "/scm/v1/projects/" + project + "/repositories", null);
        int total = Integer.parseInt(all.replaceAll("(?s).*\"total\":(\\d+).*", "$1"));
        String page = call(admin, "GET", "/scm/v1/projects/" + project + "/repositories?offset=1&count=2147483647", null);
        assertTrue(page, status == 200 && total >= 3 && page.contains("\"pageSize\":" + (total - 1) + ",\"total\":" + total));
    }

    @Test
    public void aProjectsRepositoriesAreFilteredWithAnEmptyBody() throws Exception {
        String project = createProject("p93f" + RUN);
        repositories(project, "Alpha", "Beta");
        String listed = new String(send(admin, "POST", "/scm/v1/projects/" + project + "/repositories/filter", new byte[0],
                "application/json"), StandardCharsets.UTF_8);
        assertTrue(listed, status == 200 && listed.contains("\"title\":\"Alpha\"") && listed.contains("\"title\":\"Beta\""));
    }

    @Test
    public void aRepositoryIsMovedIntoAProjectNamedByItsPath() throws Exception {
        String project = createProject("p93m" + RUN);
        String target = createProject("p93n" + RUN);
        String repository = repositories(project, "Moved")[0];
        String moved = call(admin, "PUT", "/scm/v1/projects/projects.p93n" + RUN + "/repositories/" + repository, null);
        assertTrue(moved, status == 200 && moved.contains("\"projectId\":\"" + target + "\""));
    }

    @Test
    public void documentFoldersKeepTheirDefaultReviewers() throws Exception {
        String project = createProject("pv" + RUN);
        String folder = field(call(admin, "POST", "/docman/v1/projects/" + project + "/documentfolders",
                "{\"title\":\"Specs\",\"description\":\"s\"}"), "id");
        String user = field(call(secondUser(), "GET", "/foundation/v1/users/myself", null), "id");
        String self = field(call(admin, "GET", "/foundation/v1/users/myself", null), "id");
        String reviewers = "/docman/v1/documents/" + folder + "/defaultreviewers";
        patch(reviewers, "0", "{\"reviewers\":[\"" + user + "\",\"" + self + "\"]}");
        assertEquals(200, status);
        assertEquals("{\"reviewers\":[\"" + user + "\",\"" + self + "\"]}", call(admin, "GET", reviewers, null));
        assertTrue(call(admin, "GET", "/docman/v1/users/myself/assigned-reviews", null).contains("\"_type\":\"collection\""));
        call(admin, "GET", "/docman/v1/documents/docf99999999/defaultreviewers", null);
        assertEquals(404, status);
        call(null, "GET", reviewers, null);
        assertEquals(401, status);
    }

    @Test
    public void documentFieldsMakeTheLayoutColumnPreferencesAndWorkflow() throws Exception {
        String project = createProject("pw" + RUN);
        String folder = field(call(admin, "POST", "/docman/v1/projects/" + project + "/documentfolders",
                "{\"title\":\"Specs\",\"description\":\"s\"}"), "id");
        String fields = "/docman/v1/documents/" + field(call(admin, "GET", "/docman/v1/documents/" + folder + "/fields", null),
                "folderId") + "/fields";
        String severity = field(call(admin, "POST", fields, "{\"fieldName\":\"Severity\",\"fieldDisplayType\":\"DROPDOWN\","
                + "\"displaySize\":1,\"displayLines\":1,\"fieldValues\":[{\"value\":\"High\"}]}"), "id");
        String note = field(call(admin, "POST", fields, "{\"fieldName\":\"Note\",\"fieldDisplayType\":\"TEXT\",\"displaySize\":20,"
                + "\"displayLines\":1}"), "id");
        call(admin, "POST", fields, "{\"fieldDisplayType\":\"TEXT\",\"displaySize\":20,\"displayLines\":1}");
        assertEquals(400, status);
        String layout = call(admin, "GET", fields.replaceFirst("documents/(docf\\d+)/fields", "folderlayout/$1"), null);
        assertTrue(layout, layout.contains("\"fieldName\":\"Severity\"") && layout.contains("\"fieldName\":\"Note\""));

        String preferences = "/docman/v1/columnconfiguration/createpreference/" + folder;
        call(admin, "POST", preferences, "{\"name\":\"Both\",\"visibleColumns\":[\"" + severity + "\",\"" + note + "\"]}");
        call(admin, "POST", preferences, "{\"name\":\"Note only\",\"visibleColumns\":[\"" + note + "\"]}");
        String columns = call(admin, "GET", "/docman/v1/columnconfiguration/" + folder, null);
        assertTrue(columns, columns.contains("\"value\":\"Severity\"") && columns.contains("\"name\":\"Note only\"")
                && columns.contains("\"visibleColumns\":\"" + severity + "," + note + "\""));
        send(null, "POST", preferences, "{\"name\":\"x\"}".getBytes(StandardCharsets.UTF_8), "application/json");
        assertEquals(401, status);

        String statusField = call(admin, "GET", fields, null);
        String draft = statusField.replaceFirst("(?s).*\"id\":\"(fldv\\d+)\",\"value\":\"Draft\".*", "$1");
        String done = statusField.replaceFirst("(?s).*\"id\":\"(fldv\\d+)\",\"value\":\"Final\".*", "$1");
        String workflow = fields.replace("/fields", "/workflow");
        call(admin, "POST", workflow, "{\"fieldId\":\"" + statusField.replaceFirst("(?s).*\"id\":\"(fild\\d+)\",\"name\":\"status\".*",
                "$1") + "\",\"fromValue\":\"" + draft + "\",\"toValue\":\"" + done + "\",\"rolesOrWildcard\":[\"0\"],\"requiredFieldIds\":[]}");
        assertEquals(201, status);
        assertTrue(call(admin, "GET", workflow + "/from/" + draft, null).contains("\"toValue\":\"" + done + "\""));
    }

    @Test
    public void attachmentsAreAddedToAnArtifactDownloadedAndDeleted() throws Exception {
        String artifact = field(call(admin, "POST", "/tracker/v1/trackers/" + bugTracker(createProject("pt" + RUN)) + "/artifacts",
                "{\"title\":\"Bug\",\"description\":\"d\",\"status\":\"Open\"}"), "id");
        StringBuilder body = new StringBuilder();
        for (String name : new String[] {"a.txt", "b.txt"}) {
            body.append("--4321MyBoundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name
                    + "\"\r\nContent-Type: text/plain\r\n\r\nbytes of " + name + "\r\n");
        }
        String attachments = "/filestorage/v1/objects/" + artifact + "/attachments";
        send(admin, "POST", attachments, (body + "--4321MyBoundary--\r\n").getBytes(StandardCharsets.UTF_8),
                "multipart/form-data; boundary=4321MyBoundary");
        assertEquals(200, status);
        String listed = call(admin, "GET", attachments, null);
        assertTrue(listed, listed.contains("\"fileName\":\"b.txt\""));
        String attachment = "/filestorage/v1/attachments/" + listed.replaceFirst(
                "(?s).*\"id\":\"(atch\\d+)\"[^}]*\"fileName\":\"a.txt\".*", "$1");
        assertEquals("bytes of a.txt", new String(send(admin, "GET", attachment + "/file", null, null), StandardCharsets.UTF_8));
        send(null, "GET", attachment + "/file", null, null);
        assertEquals(401, status);
        call(admin, "DELETE", attachment, null);
        assertEquals(204, status);
        assertTrue(!call(admin, "GET", attachments, null).contains("\"fileName\":\"a.txt\""));
        call(admin, "GET", "/filestorage/v1/objects/artf99999999/attachments", null);
        assertEquals(404, status);
    }

    /** An attachment keeps a file name that holds an equals sign. */
    @Test
    public void anAttachmentNamedWithAnEqualsSignKeepsItsName() throws Exception {
        String artifact = field(call(admin, "POST", "/tracker/v1/trackers/" + bugTracker(createProject("p91q" + RUN)) + "/artifacts",
                "{\"title\":\"Bug\",\"description\":\"d\",\"status\":\"Open\"}"), "id");
        String attachments = "/filestorage/v1/objects/" + artifact + "/attachments";
        send(admin, "POST", attachments, ("--4321MyBoundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a=b.txt\""
                + "\r\nContent-Type: text/plain\r\n\r\nbytes\r\n--4321MyBoundary--\r\n").getBytes(StandardCharsets.UTF_8),
                "multipart/form-data; boundary=4321MyBoundary");
        assertEquals(200, status);
        String listed = call(admin, "GET", attachments, null);
        assertTrue(listed, listed.contains("\"fileName\":\"a=b.txt\""));
    }

    @Test
    public void appConfigurationIsChangedByTheSiteAdministratorOnly() throws Exception {
        String config = "/foundation/v1/appconfiguration";
        String change = "{\"properties\":[{\"application\":\"tracker\",\"name\":\"mass_import_threads_count\",\"value\":\"%s\"},"
                + "{\"application\":\"tracker\",\"name\":\"mass_import_artifacts_limit\",\"value\":\"%s\"}]}";
        String threads = field(call(admin, "GET", config + "/by-name/mass_import_threads_count", null), "value");
        String limit = field(call(admin, "GET", config + "/by-name/mass_import_artifacts_limit", null), "value");
        patch(config, "0", String.format(change, "3", "700"));
        assertEquals(204, status);
        String listed = call(admin, "GET", config + "/tracker", null);
        patch(config, "0", String.format(change, threads, limit));
        assertTrue(listed, listed.contains("\"name\":\"mass_import_threads_count\",\"value\":\"3\"")
                && listed.contains("\"name\":\"mass_import_artifacts_limit\",\"value\":\"700\""));
        patch(config, "0", "{\"properties\":[{\"application\":\"tracker\",\"value\":\"1\"}]}");
        assertEquals(400, status);
        call(secondUser(), "GET", config + "/applicationnames", null);
        assertEquals(403, status);
    }

    @Test
    public void commentsAuditLogAndRecentItemsOfAnArtifact() throws Exception {
        String project = createProject("pu" + RUN);
        String artifact = field(call(admin, "POST", "/tracker/v1/trackers/" + bugTracker(project) + "/artifacts",
                "{\"title\":\"Commented\",\"description\":\"d\",\"status\":\"Open\"}"), "id");
        String comments = "/foundation/v1/objects/" + artifact + "/comments";
        call(admin, "POST", comments, "first remark");
        call(admin, "POST", comments, "second remark");
        assertEquals(204, status);
        String listed = call(admin, "GET", comments, null);
        assertTrue(listed, listed.contains("\"description\":\"first remark\"") && listed.contains("\"description\":\"second remark\""));
        call(admin, "POST", comments, "");
        assertEquals(400, status);
        assertTrue(call(admin, "GET", "/foundation/v1/objects/" + artifact + "/auditlog", null).contains("\"newValue\":\"" + artifact + "\""));
        assertTrue(call(admin, "GET", "/foundation/v1/myself/recent/objects", null).contains("\"id\":\"" + artifact + "\""));
        assertTrue(call(admin, "GET", "/foundation/v1/myself/recent/projects", null).contains("\"id\":\"" + project + "\""));
        call(null, "GET", "/foundation/v1/myself/recent/projects", null);
        assertEquals(401, status);
    }

    @Test
    public void teamsAreMadeByTheProjectAdministrator() throws Exception {
        String project = createProject("pq" + RUN);
        String teams = "/team/v1/projects/" + project + "/teams";
        String alpha = field(call(admin, "POST", teams, "{\"title\":\"Alpha\",\"description\":\"a\"}"), "teamId");
        call(admin, "POST", teams, "{\"title\":\"Beta\",\"description\":\"b\",\"parentTeamId\":\"" + alpha + "\"}");
        assertEquals(201, status);
        String tree = call(admin, "GET", teams + "/tree", null);
        assertTrue(tree, tree.matches("(?s).*\"text\":\"Alpha\",\"folderPath\":\"" + alpha + "\",\"children\":\\[\\{[^\\]]*\"text\":\"Beta\".*"));
        call(admin, "POST", teams, "{\"description\":\"no title\"}");
        assertEquals(400, status);
        call(admin, "GET", "/team/v1/teams/team99999999", null);
        assertEquals(404, status);
        call(secondUser(), "POST", teams, "{\"title\":\"Gamma\",\"description\":\"g\"}");
        assertEquals(403, status);
    }

    /** The project members a team is given are listed as its members. */
    @Test
    public void teamMembersAreListed() throws Exception {
        String project = createProject("pk" + RUN);
        secondUser();
        for (String user : new String[] {"u2" + RUN, "scmadmin"}) {
            call(admin, "PUT", "/foundation/v1/projects/" + project + "/" + user, null);
        }
        String team = call(admin, "POST", "/team/v1/projects/" + project + "/teams", "{\"title\":\"Crew\",\"description\":\"c\"}");
        String id = field(team, "teamId");
        patch("/team/v1/teams/" + id, team.replaceAll("(?s).*\"version\":(\\d+).*", "$1"),
                "{\"memberUserNames\":[\"u2" + RUN + "\",\"scmadmin\"]}");
        assertEquals(200, status);
        String members = call(admin, "GET", "/team/v1/teams/" + id + "/members", null);
        assertTrue(members, members.contains("\"userName\":\"u2" + RUN + "\"") && members.contains("\"userName\":\"scmadmin\"")
                && members.contains("\"total\":2"));
    }

    @Test
    public void sampleApiAnswersInBothVersions() throws Exception {
        assertEquals("{\"_type\":\"sample\",\"id\":\"7\",\"title\":\"Ctf Rest Sample\"}", call(null, "GET", "/ctfrestsample/v1/sample/7", null));
        assertTrue(call(admin, "GET", "/ctfrestsample/v2/sample/8", null).contains("\"id\":\"8\""));
        call(admin, "GET", "/ctfrestsample/v1/sample/eight", null);
        assertEquals(404, status);
    }

    @Test
    public void integratedAppTestServiceAnswersInXml() throws Exception {
        HttpClient client = HttpClient.newHttpClient();
        String title = client.send(HttpRequest.newBuilder(URI.create(BASE + "/iaf/rest/api/Title/token/proj1001")).build(),
                HttpResponse.BodyHandlers.ofString()).body();
        String namespace = title.replaceFirst("(?s).*<GetTitleResponse xmlns=\"([^\"]+)\"/>.*", "$1");
        HttpResponse<String> search = client.send(HttpRequest.newBuilder(URI.create(BASE + "/iaf/rest/api/Search/token"))
                .header("Content-Type", "application/xml").POST(HttpRequest.BodyPublishers.ofString("<SearchRequest xmlns=\""
                + namespace + "\"/>")).build(), HttpResponse.BodyHandlers.ofString());
        assertTrue(search.body(), search.statusCode() == 200 && search.body().contains("IntegratedApplication count=\"2\""));
        assertEquals(400, client.send(HttpRequest.newBuilder(URI.create(BASE + "/iaf/rest/api/Search/token"))
                .header("Content-Type", "application/xml").POST(HttpRequest.BodyPublishers.ofString("<SearchRequest/>")).build(),
                HttpResponse.BodyHandlers.ofString()).statusCode());
    }

    /** A project request as an ordinary user makes it: the create-project page of /sf, after the login page. */
    private static void requestProject(String username, String name) throws Exception {
        java.net.CookieManager cookies = new java.net.CookieManager();
        HttpClient browser = HttpClient.newBuilder().cookieHandler(cookies).build();
        browser.send(HttpRequest.newBuilder(URI.create(BASE + "/sf/sfmain/do/login")).build(), HttpResponse.BodyHandlers.discarding());
        String[][] forms = {{"login", "username=" + username + "&password=Passw0rd%21x&sfsubmit=login"},
            {"createProject", "title=Title+" + name + "&projectName=" + name + "&description=d&sfsubmit=x"}};
        for (String[] form : forms) {
            String xsrf = cookies.getCookieStore().getCookies().stream().filter(c -> "_xsrftoken".equals(c.getName()))
                    .findFirst().get().getValue();
            browser.send(HttpRequest.newBuilder(URI.create(BASE + "/sf/sfmain/do/" + form[0])).header("Referer", BASE + "/sf/")
                    .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(
                    "_xsrftoken=" + xsrf + "&" + form[1])).build(), HttpResponse.BodyHandlers.discarding());
        }
    }

    /** The pending project requests that ordinary users made, a page of them and their number, for the site admin only. */
    @Test
    public void pendingProjectRequestsAreListedAndCountedForTheSiteAdministrator() throws Exception {
        int before = Integer.parseInt(call(admin, "GET", "/foundation/v1/projects/requests/count", null));
        String user = secondUser();
        requestProject("u2" + RUN, "qa" + RUN);
        requestProject("u2" + RUN, "qb" + RUN);
        assertEquals(String.valueOf(before + 2), call(admin, "GET", "/foundation/v1/projects/requests/count", null));
        String listed = call(admin, "GET", "/foundation/v1/projects/requests", null);
        assertTrue(listed, status == 200 && listed.contains("\"title\":\"Title qa" + RUN + "\"")
                && listed.contains("\"title\":\"Title qb" + RUN + "\"") && listed.contains("\"createdByUsername\":\"u2" + RUN + "\""));
        String page = call(admin, "GET", "/foundation/v1/projects/requests?offset=1&count=1", null);
        assertTrue(page, page.matches("(?s).*\"previous\":\\{\"href\":\"[^\"]*offset=0&count=1\".*")
                && page.contains("\"pageSize\":1,\"total\":" + (before + 2)));
        assertTrue(call(user, "GET", "/foundation/v1/projects/requests/count", null).contains("\"code\":\"forbidden\""));
        assertEquals(403, status);
    }

    /** Deleting an association or a dependency that does not exist answers 404 norelationship, in each application. */
    @Test
    public void aMissingRelationshipIsNotFoundInEveryApplication() throws Exception {
        String tracker = bugTracker(createProject("px" + RUN));
        String one = field(call(admin, "POST", "/tracker/v1/trackers/" + tracker + "/artifacts",
                "{\"title\":\"Origin\",\"description\":\"d\",\"status\":\"Open\"}"), "id");
        String two = field(call(admin, "POST", "/tracker/v1/trackers/" + tracker + "/artifacts",
                "{\"title\":\"Target\",\"description\":\"d\",\"status\":\"Open\"}"), "id");
        call(admin, "PUT", "/foundation/v1/objects/" + one + "/associations/" + two, "{\"description\":\"d\"}");
        call(admin, "DELETE", "/foundation/v1/objects/" + two + "/associations/" + one, null);
        assertEquals(204, status);
        String missing = call(admin, "DELETE", "/foundation/v1/objects/" + one + "/associations/" + two, null);
        assertEquals(missing, 404, status);
        assertTrue(missing, missing.contains("\"code\":\"norelationship\""));
        missing = call(admin, "DELETE", "/tracker/v1/artifacts/" + two + "/dependencies/" + one, null);
        assertEquals(missing, 404, status);
        assertTrue(missing, missing.contains("\"code\":\"norelationship\""));
    }

    /** A child field asked for under the parent "none", which names no folder, is refused as a request, not a failure. */
    @Test
    public void aChildFieldUnderTheParentNoneIsRefused() throws Exception {
        for (String app : new String[] {"tracker", "docman"}) {
            String refused = call(admin, "POST", "/" + app + "/v1/fields/none/children", "{\"fieldName\":\"Kid\"}");
            assertEquals(refused, 400, status);
            assertTrue(refused, refused.contains("Invalid parent field"));
        }
    }

    /** A document made with a tag answers, when made and when read, with the tag's name. */
    @Test
    public void aDocumentMadeWithATagAnswersWithTheTagsName() throws Exception {
        String project = createProject("p99t" + RUN);
        String tag = field(call(admin, "POST", "/tags/v1/projects/" + project + "/tags", "{\"name\":\"red\",\"description\":\"r\"}"), "id");
        String folder = field(call(admin, "POST", "/docman/v1/projects/" + project + "/documentfolders",
                "{\"title\":\"Specs\",\"description\":\"s\"}"), "id");
        String doc = call(admin, "POST", "/docman/v1/documentfolders/" + folder + "/documents",
                "{\"title\":\"Doc\",\"description\":\"d\",\"versionComment\":\"v\",\"fileId\":\"" + upload(admin, new byte[] {1})
                        + "\",\"fileName\":\"f.bin\",\"mimeType\":\"application/octet-stream\",\"status\":\"Draft\",\"tagIds\":[\"" + tag + "\"]}");
        assertTrue(doc, doc.contains("\"tagNames\":[\"red\"]"));
        String read = call(admin, "GET", "/docman/v1/documents/" + field(doc, "id"), null);
        assertTrue(read, read.contains("\"tagNames\":[\"red\"]"));
    }

    /** The site administrator asks whether nobody may view the document root of a private project: nobody may not. */
    @Test
    public void nobodyMayNotViewThePrivateDocumentRootAskedByTheAdministrator() throws Exception {
        String project = field(call(admin, "POST", "/foundation/v1/projects", "{\"title\":\"Project p99p" + RUN
                + "\",\"name\":\"p99p" + RUN + "\",\"description\":\"d\",\"accessLevel\":\"private\"}"), "id");
        assertEquals("false", call(admin, "GET", "/foundation/v1/permission/" + project + "/docman.root?userName=nobody", null));
    }

    /** A planning folder changed since it was made is listed with its stored version, which its update link carries. */
    @Test
    public void aChangedPlanningFolderIsListedWithItsStoredVersion() throws Exception {
        String project = createProject("p99v" + RUN);
        String folder = field(call(admin, "POST", "/planning/v1/projects/" + project + "/planningfolders",
                "{\"title\":\"Release 1\",\"description\":\"r\"}"), "planningFolderId");
        patch("/planning/v1/planningfolders/" + folder, call(admin, "GET", "/planning/v1/planningfolders/" + folder, null)
                .replaceAll("(?s).*\"version\":(\\d+).*", "$1"), "{\"title\":\"Release One\"}");
        assertEquals(200, status);
        String version = call(admin, "GET", "/planning/v1/planningfolders/" + folder, null).replaceAll("(?s).*\"version\":(\\d+).*", "$1");
        String listed = call(admin, "GET", "/planning/v1/projects/" + project + "/planningfolders", null);
        assertTrue(listed, listed.contains("\"version\":" + version + ",") && listed.contains("If-Match=W%2F%22" + version + "%22"));
    }
}
