/*
 * Drives the EventQ integration end to end: it registers EventQ as an integrated application, adds
 * it to the test project, then acts through the browser session, the REST API with the super
 * user's bearer token, the project-admin JSON commands and SOAP listeners. Each test then checks
 * what reached the EventQ service at STANDIN by polling that service's kept messages and requests,
 * or checks the answers the server builds from it. addEventQ must run before any step that needs
 * the project linked to EventQ. The other tests call it first, except the tracker resync test,
 * which calls it after making its trackers, and the membership-request test, which never calls it.
 */
package com.galroto.ctf.deploy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.axis.AxisFault;
import org.junit.Test;

/**
 * The orchestrate/EventQ service (the stand-in of stubs/eventq that bin/start runs, its base URL registered by the site
 * admin as the integrated application "EventQ" and added to the project): role changes and commits published to
 * RabbitMQ's event.hub, tools, activity sources and webhooks, release management applications and packages.
 */
public class OrchestrateIT extends BrowserUiSession {

    /**
     * The port moves with JobsIT.OFFSET like every other port of the deployment, so parallel
     * deployments on shifted ports each reach their own EventQ service.
     */
    private static final String STANDIN = "http://localhost:" + (7170 + JobsIT.OFFSET);

    /** A descriptor of the EventQ application that the site admin uploads. */
    private static String descriptor(String kind, String elements) {
        // The kind picks the DTD named in the DOCTYPE: "application" gives
        // sf-pluggable-application-descriptor_1_0.dtd and "deploy" gives
        // sf-pluggable-deploy-descriptor_1_0.dtd. Both descriptors name the application "EventQ",
        // which is what addEventQ looks for in the admin list.
        return "<?xml version=\"1.0\"?>\n<!DOCTYPE integrated-application SYSTEM \"sf-pluggable-" + kind
            + "-descriptor_1_0.dtd\">\n<integrated-application><name>EventQ</name>" + elements + "</integrated-application>";
    }

    /**
     * One client per test instance; every rest() call goes through it.
     */
    private final HttpClient mClient = HttpClient.newHttpClient();

    /**
     * Returns the first capture group of the first match, so each regex passed in needs exactly
     * one meaningful group. A missing match fails the test with the regex and the searched text in
     * the message, instead of throwing from group().
     */
    private static String find(String regex, String text) {
        Matcher m = Pattern.compile(regex).matcher(text);
        assertTrue(regex + " in " + text, m.find());
        return m.group(1);
    }

    /** The site admin registers EventQ (once a site) at the stand-in; the project adds it. Returns its plug id. */
    private String addEventQ() throws Exception {
        // The integrated application list is site-wide, so a previous test or run may already have
        // registered EventQ; registering it twice is skipped by this check.
        String list = call("/sf/sfmain/do/integratedAppAdminList");
        if (!list.contains("\">EventQ<")) {
            // Only the first permission is mapped to the project's View permission; the remaining
            // five are plain, giving six permissions in all that the role tests can pick by title.
            StringBuilder permissions = new StringBuilder("<permission dapMappedTo=\"View\">Pipeline read</permission>");
            for (String permission : new String[] {"Pipeline create", "Pipeline edit", "Reporting api", "Pipeline api",
                "Pipeline trusted association"}) {
                permissions.append("<permission>").append(permission).append("</permission>");
            }
            String application = descriptor("application", "<description>Activity of the project's tools</description>"
                + "<prefix>evq</prefix><require-per-project-prefix>false</require-per-project-prefix><require-scm-integration>"
                + "false</require-scm-integration><permissions>" + permissions + "</permissions><page-component><require-page-component>"
                + "false</require-page-component></page-component>");
            // The base and go URLs point at the EventQ service, while the SOAP endpoint points
            // back at this server's own IAFDummyService.
            String deployment = descriptor("deploy", "<baseurl>" + STANDIN + "</baseurl><gourl>" + STANDIN + "/go</gourl><endpoint>"
                + BASE + "/sf/services/IAFDummyService</endpoint><servicetype>SOAP</servicetype><category>generic</category>");
            HttpURLConnection c = open("/sf/sfmain/do/createIntegratedApplication");
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            // The multipart body below is written by hand, so its delimiters must match this
            // boundary: each part opens with "--XyZ" and the body ends with "--XyZ--".
            c.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
            try (OutputStream out = c.getOutputStream()) {
                // The XSRF token is sent as the first form field, taken from the session's cookie
                // of the same name. The two descriptors go up as file parts IntAppFile and
                // IntDepFile, and sfsubmit=Next asks for the confirmation page.
                out.write(("--XyZ\r\nContent-Disposition: form-data; name=\"_xsrftoken\"\r\n\r\n" + mCookies.get("_xsrftoken")
                    + "\r\n--XyZ\r\nContent-Disposition: form-data; name=\"IntAppFile\"; filename=\"a.xml\"\r\n\r\n" + application
                    + "\r\n--XyZ\r\nContent-Disposition: form-data; name=\"IntDepFile\"; filename=\"d.xml\"\r\n\r\n" + deployment
                    + "\r\n--XyZ\r\nContent-Disposition: form-data; name=\"sfsubmit\"\r\n\r\nNext\r\n--XyZ--\r\n")
                    .getBytes(StandardCharsets.UTF_8));
            }
            String shown = answer(c);
            // The confirmation page must echo the deployment's base URL before the second request
            // of the wizard is sent.
            assertTrue(shown, shown.contains("<td>" + STANDIN + "</td>"));
            call("/sf/sfmain/do/createIntegratedApplication");
            // The list is read again so that the plug id regex below sees the newly registered
            // entry.
            list = follow();
        }
        // The plug id is read from the link text of the EventQ row, for example
        // PlugAppId=plug1234">EventQ< gives plug1234.
        String plug = find("PlugAppId=(plug\\d+)\">EventQ<", list);
        call("/sf/pluggable/do/configurePluggableApplication/" + mProject, "PlugAppId", plug, "sfsubmit", "Save");
        // A successful save answers with a redirect; any other status means the project was not
        // linked to EventQ.
        assertEquals(302, mStatus);
        return plug;
    }

    /** A REST call with the super user's token; returns the body. */
    private HttpResponse<String> rest(String method, String path, String json, String... headers) throws Exception {
        // Every path is relative to /ctfrest on BASE. A null json sends no body at all, which the
        // GET and DELETE calls and the lock and unlock PATCHes rely on.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(BASE + "/ctfrest" + path))
            .header("Authorization", "Bearer " + mToken).header("Content-Type", "application/json")
            .method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json));
        // Extra headers come as name/value pairs, such as "If-Match", etag, so their count must be
        // even.
        for (int i = 0; i < headers.length; i += 2) {
            request.header(headers[i], headers[i + 1]);
        }
        return mClient.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** A JSON API command in the browser's session. */
    private String command(String name, String json) throws IOException {
        // These commands run in the browser session's cookies, not with the REST token, so they
        // act as whoever the session is logged in as.
        HttpURLConnection c = open("/sf/ctf-api/projectadmin/tools/" + name);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        String body = answer(c);
        // Every answer of the JSON API starts with the anti-hijacking prefix ")]}'" and a newline;
        // callers search the rest of the text with regexes rather than parsing it.
        assertTrue(body, body.startsWith(")]}',\n"));
        return body;
    }

    /** What the stand-in kept (messages or requests), once it holds the text. */
    private static String standIn(String kept, String text) throws Exception {
        // The text is searched in the whole dump, so a match may come from an earlier test's
        // message as long as that message is still kept.
        String all = "";
        // The loop sleeps before each read, and stops at the first dump that holds the text or
        // after 40 tries, that is after 20 seconds at most. An empty text matches "" at once, so
        // the loop never runs and the empty dump is returned.
        for (int i = 0; i < 40 && !all.contains(text); i++) {
            Thread.sleep(500);
            try (InputStream in = new URL(STANDIN + "/_standin/" + kept).openStream()) {
                all = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        // Reaching this line without the text fails the test and shows the last dump read.
        assertTrue(text + " in " + all, all.contains(text));
        return all;
    }

    /** A role with EventQ permissions gets a member, and a commit arrives: both reach event.hub and the stand-in. */
    @Test
    public void roleChangeAndCommitArePublishedToEventQ() throws Exception {
        String plug = addEventQ();
        // Drops the first nine characters of the project path to get the project's short name,
        // which goes into the user name, the SCM title and the EventQ project URL.
        String name = mProject.substring(9);
        call("/sf/rbac/do/createRole/" + mProject, "title", "Pipelines", "description", "d", "sfsubmit", "Save");
        // After the role is saved, the redirect's location carries roleid=roleNNN; the replace
        // keeps just that id for the following requests.
        String role = mLocation.replaceAll(".*roleid=(role\\d+).*", "$1");
        String page = call("/sf/rbac/do/editRole/" + mProject + "?roleid=" + role);
        // The checkbox values of the two permissions are scraped from the edit page because they
        // embed the plug id. Create is left out on purpose so the published message can be checked
        // for its absence.
        call("/sf/rbac/do/editRole/" + mProject, "roleid", role, "fgpSettingMaxIndex", "-1", "sfsubmit", "Edit",
            "_listItem", find("value=\"(pluggable_\\w+__folder__" + plug + ")\"> Pipeline read<", page),
            "_listItem", find("value=\"(pluggable_\\w+__folder__" + plug + ")\"> Pipeline edit<", page));
        String user = "eq" + name;
        // The user gets the DEVOPS license; the comment at the end of the test deletes the user to
        // hand that seat back.
        String created = rest("POST", "/foundation/v1/users", "{\"username\":\"" + user + "\",\"email\":\"" + user
            + "@mail.localhost\",\"fullname\":\"EventQ user\",\"password\":\"Passw0rd!x\",\"locale\":\"en\",\"timezone\":\"UTC\","
            + "\"licenseTypes\":[\"DEVOPS\"]}").body();
        assertEquals(200, rest("PUT", "/foundation/v1/projects/" + mProject + "/" + user, null).statusCode());
        // The role takes the internal user id (userNNN) from the REST answer, not the user name.
        call("/sf/rbac/do/addUsersToRole/" + mProject, "roleid", role, "usernames", find("\"id\":\"(user\\d+)\"", created),
            "sfsubmit", "Add");
        // The regex cuts out the single flat JSON object that holds "user_permission", so the
        // checks below look at that one message and not at the whole dump.
        String permission = find("(\\{[^{}]*\"user_permission\"[^{}]*\\})", standIn("messages", "\"user_permission\":[\"Pipeline"));
        assertTrue(permission, permission.contains("\"username\":\"" + user + "\"") && permission.contains("\"Pipeline read\"")
            && permission.contains("\"Pipeline edit\"") && !permission.contains("Pipeline create"));
        // The permission data is also fetched by EventQ from the server, and that request must
        // have been made within a session.
        assertTrue(standIn("requests", "permission_queue_info").contains("\"session\":true"));

        // The SCM server uses the MOCK_SCM adapter on port 8280 plus the offset. Its id from the
        // answer is needed both for the repository and for the SOAP commits.
        String system = find("\"id\":\"(\\w+)\"", rest("POST", "/scm/v1/servers", "{\"adapterName\":\"MOCK_SCM\",\"title\":\"Mock "
            + name + "\",\"description\":\"d\",\"adapterParameters\":{\"HostName\":\"localhost\",\"HostPort\":\"" + (8280 + JobsIT.OFFSET)
            + "\",\"RepositoryRootPath\":\"/svnroot\",\"RepositoryBaseUrl\":\"http://localhost/svn\",\"ScmViewerUrl\":\"http://localhost/viewvc\","
            + "\"RequireApproval\":\"false\"}}").body());
        call("/sf/scm/do/createRepository/" + mProject + "/scm", "systemId", system, "repositoryName", "mock", "title", "Mock",
            "repositoryCategory", "default", "gitLfsEnabled", "Inherited", "gitLfsType", "Inherited", "sfsubmit", "Save");
        for (String message : new String[] {"Fix the parser of " + name, "Test the lexer of " + name}) {
            // Each commit is reported through the SCM listener as the scmadmin user, changing
            // trunk/a.c at revision 2 with status M, and must show up as a message routed to
            // orchestrate.commits.
            SoapJobsIT.soap("ScmListener", "createCommit", SoapJobsIT.requestKey(), "scmadmin", system, "mock", message,
                new String[] {"trunk/a.c"}, new String[] {"2"}, new String[] {"M"}, new String[] {""}, new String[] {""}, "");
            assertTrue(standIn("messages", message).contains("\"routing_key\":\"orchestrate.commits\""));
        }
        // The kept requests are JSON in which each "/" appears escaped as "\/", so the path is
        // searched in that form. The request must be the POST that creates the project's commit
        // source.
        String sources = standIn("requests", "\\/api\\/stable\\/projects\\/" + name + "\\/sources\",\"method\":\"POST\"");
        assertTrue(sources, sources.contains("\"_type\":\"CommitCTF\"") && sources.contains("\"display_name\":\"Mock\""));
        // its seat goes back to the trial, whose seats are few
        rest("DELETE", "/foundation/v1/users/by-username/" + user, null);
    }

    /** Two associated artifacts of an EventQ project; a commit that names one joins its associations from the event server. */
    @Test
    public void associationsTakeTheEventServersActivity() throws Exception {
        addEventQ();
        String name = mProject.substring(9);
        // The tracker is made only to hold the two artifacts that get associated.
        String tracker = find("\"trackerId\":\"(tracker\\d+)\"", rest("POST", "/tracker/v1/projects/" + mProject + "/trackers",
            "{\"name\":\"bugs\",\"title\":\"Bugs\",\"description\":\"b\",\"icon\":\"icon_01.png\"}").body());
        String[] bugs = new String[2];
        for (int i = 0; i < 2; i++) {
            bugs[i] = find("\"id\":\"(artf\\d+)\"", rest("POST", "/tracker/v1/trackers/" + tracker + "/artifacts",
                "{\"title\":\"Bug " + i + "\",\"description\":\"d\",\"status\":\"Open\"}").body());
            // Waiting for each artifact's message ensures EventQ has seen both artifacts before
            // they are associated.
            standIn("messages", "\"id\":\"" + bugs[i] + "\"");
        }
        // The association is stored directly between the two artifacts; the commit below names
        // only bugs[1].
        assertEquals(204, rest("PUT", "/foundation/v1/objects/" + bugs[0] + "/associations/" + bugs[1], "{\"description\":\"d\"}").statusCode());
        String system = find("\"id\":\"(\\w+)\"", rest("POST", "/scm/v1/servers", "{\"adapterName\":\"MOCK_SCM\",\"title\":\"Mock "
            + name + "\",\"description\":\"d\",\"adapterParameters\":{\"HostName\":\"localhost\",\"HostPort\":\"" + (8280 + JobsIT.OFFSET)
            + "\",\"RepositoryRootPath\":\"/svnroot\",\"RepositoryBaseUrl\":\"http://localhost/svn\",\"RequireApproval\":\"false\"}}").body());
        call("/sf/scm/do/createRepository/" + mProject + "/scm", "systemId", system, "repositoryName", "mock", "title", "Mock",
            "repositoryCategory", "default", "gitLfsEnabled", "Inherited", "gitLfsType", "Inherited", "sfsubmit", "Save");
        // Naming bugs[1] in the commit message is what ties the commit to it.
        SoapJobsIT.soap("ScmListener", "createCommit", SoapJobsIT.requestKey(), "scmadmin", system, "mock", "Fixes " + bugs[1],
            new String[] {"trunk/a.c"}, new String[] {"2"}, new String[] {"M"}, new String[] {""}, new String[] {""}, "");
        // Once this message has been published, the commit is known to EventQ, and the
        // associations query below can return it.
        standIn("messages", "Fixes " + bugs[1]);
        String found = rest("GET", "/foundation/v1/objects/" + bugs[0] + "/associations?depth=1", null).body();
        // With depth 1 the answer for bugs[0] must carry its own work-item event (wi- plus its id)
        // and the commit's event (co-cmmt...), reached through bugs[1], and no errors block.
        assertTrue(found, !found.contains("\"errors\"") && found.contains("\"eventId\":\"wi-" + bugs[0] + "\"")
            && found.contains("\"eventId\":\"co-cmmt"));
        // An id that does not exist must give 404 rather than an empty list.
        assertEquals(404, rest("GET", "/foundation/v1/objects/artf99999999/associations", null).statusCode());
    }

    /** Open TCP connections to the stand-in, as the kernel lists them. */
    private static int connectionsToTheStandIn() throws IOException {
        // Counting every socket to that port, from any process, works because the EventQ service
        // keeps its own port.
        int count = 0;
        for (String table : new String[] {"/proc/net/tcp", "/proc/net/tcp6"}) {
            // The first line of each table is a header whose state column reads "st", so the state
            // check below skips it without further handling.
            for (String line : Files.readAllLines(Paths.get(table))) {
                String[] columns = line.trim().split("\\s+");
                // Column 3 is the socket state, and "01" means established. Column 2 is the remote
                // address ending in the port as four upper-case hex digits; with an offset of 0,
                // 7170 gives ":1C02".
                if (columns[3].equals("01") && columns[2].endsWith(String.format(":%04X", 7170 + JobsIT.OFFSET))) {
                    count++;
                }
            }
        }
        return count;
    }

    /** Each associations call asks the event server; none of them leaves its connection open afterwards. */
    @Test
    public void associationsLeaveNoConnectionToTheEventServerOpen() throws Exception {
        addEventQ();
        String tracker = find("\"trackerId\":\"(tracker\\d+)\"", rest("POST", "/tracker/v1/projects/" + mProject + "/trackers",
            "{\"name\":\"bugs\",\"title\":\"Bugs\",\"description\":\"b\",\"icon\":\"icon_01.png\"}").body());
        String bug = find("\"id\":\"(artf\\d+)\"", rest("POST", "/tracker/v1/trackers/" + tracker + "/artifacts",
            "{\"title\":\"Bug\",\"description\":\"d\",\"status\":\"Open\"}").body());
        standIn("messages", "\"id\":\"" + bug + "\"");
        // Counted before the calls, so connections opened by earlier tests or other traffic are
        // not blamed on this one.
        int before = connectionsToTheStandIn();
        for (int i = 0; i < 5; i++) {
            String found = rest("GET", "/foundation/v1/objects/" + bug + "/associations?depth=1", null).body();
            // Each call must really reach EventQ, shown by the work-item event in its answer.
            assertTrue(found, found.contains("\"eventId\":\"wi-" + bug + "\""));
        }
        int after = connectionsToTheStandIn();
        // Closed connections may linger briefly, so the count is read again every half second for
        // up to five seconds before it is judged.
        for (int i = 0; i < 10 && after > before; i++) {
            Thread.sleep(500);
            after = connectionsToTheStandIn();
        }
        assertTrue(after + " connections open to the event server, " + before + " before", after <= before);
    }

    /** A user asks in the browser to join two projects; the site admin's approval summary counts the requests. */
    @Test
    public void approvalSummaryCountsMembershipRequests() throws Exception {
        // Cuts the first eleven characters of the project path so that the user name stays short.
        String user = "jr" + mProject.substring(11);
        String created = rest("POST", "/foundation/v1/users", "{\"username\":\"" + user + "\",\"email\":\"" + user + "@mail.localhost\","
            + "\"fullname\":\"Joiner\",\"password\":\"Passw0rd!x\",\"locale\":\"en\",\"timezone\":\"UTC\",\"licenseTypes\":[\"DEVOPS\"]}").body();
        assertTrue(created, created.contains("\"username\":\"" + user + "\""));
        // The second project's path is the test project's path plus "b"; its name drops the same
        // nine characters that other tests drop from a project path.
        String other = mProject + "b";
        assertEquals(201, rest("POST", "/foundation/v1/projects", "{\"title\":\"Other " + other + "\",\"description\":\"x\",\"name\":\""
            + other.substring(9) + "\"}").statusCode());
        // Clearing the cookies drops the admin's browser session so that the joins below are made
        // by the new user. The REST calls still use the super user's token.
        mCookies.clear();
        call("/sf/sfmain/do/login");
        call("/sf/sfmain/do/login", "username", user, "password", "Passw0rd!x", "sfsubmit", "login");
        for (String project : new String[] {mProject, other}) {
            // Each join request must answer with a redirect; another status means the request was
            // not filed.
            call("/sf/sfmain/do/joinProject/" + project, "comment", "let me in", "sfsubmit", "Submit");
            assertEquals(302, mStatus);
        }
        String summary = rest("GET", "/foundation/v1/approval-requests/summary", null).body();
        for (String project : new String[] {mProject, other}) {
            // (?s) lets .* span lines, and [^}]* keeps the project path and the request count
            // inside the same JSON object, so each project must show exactly one membership
            // request.
            assertTrue(summary, summary.matches("(?s).*\"projectPath\":\"" + project + "\",[^}]*\"ProjectMembershipRequest.add\",\"requestCount\":1.*"));
        }
        assertEquals(404, rest("GET", "/foundation/v1/approval-requests/summary?projectId=proj99999999", null).statusCode());
        // The browser session now belongs to the joiner, so the cleanup logs in again through
        // JsonApiIT before removing the user.
        JsonApiIT.logIn();
        JsonApiIT.remove(user);
    }

    /** Tools, activity sources and webhooks are made through the commands and listed back; a nameless tool is refused. */
    @Test
    public void toolsSourcesAndWebhooksOfAProject() throws Exception {
        addEventQ();
        // The shared prefix is an unclosed JSON object; replacing its trailing comma with "}"
        // gives {"projectPath":"..."} for the list commands. This assumes the project path holds
        // no comma.
        String path = "{\"projectPath\":\"" + mProject + "\",";
        for (String tool : new String[] {"Jenkins", "Nexus"}) {
            assertTrue(command("createToolinOrchestrate", path + "\"toolName\":\"" + tool + "\",\"serviceName\":\"ci\"}")
                .contains("\"responseType\":\"Success\""));
        }
        String tools = command("getToolsFromOrchestrate", path.replace(",", "}"));
        assertTrue(tools, tools.contains("\"name\":\"Jenkins\"") && tools.contains("\"name\":\"Nexus\""));
        // An empty tool name must come back as InvalidInput with a "can't be blank" message
        // instead of being created.
        String refused = command("createToolinOrchestrate", path + "\"toolName\":\"\",\"serviceName\":\"ci\"}");
        assertTrue(refused, refused.contains("\"responseType\":\"InvalidInput\"") && refused.contains("can't be blank"));

        command("createActivitySource", path + "\"type\":\"Build\",\"displayName\":\"Nightly\",\"active\":true}");
        command("createActivitySource", path + "\"type\":\"Review\",\"displayName\":\"Reviews\",\"active\":true,\"associationPrefix\":\"rv\"}");
        String sources = command("getActivitySourcesOfProject", path.replace(",", "}"));
        assertTrue(sources, sources.contains("\"displayName\":\"Nightly\"") && sources.contains("\"associationPrefix\":\"rv\""));

        command("createWebhookInOrchestrate", path + "\"type\":\"Generic\",\"displayName\":\"Deploys\",\"fieldMapping\":{}}");
        // EventQ's webhook list answers with the snake_case field display_name, unlike the
        // activity sources, which are checked by displayName.
        assertTrue(command("getWebhooksFromOrchestrate", path.replace(",", "}")).contains("\"display_name\":\"Deploys\""));
    }

    /** An application makes its EventQ source; locking a package publishes it; an unknown status is refused. */
    @Test
    public void applicationSourceAndLockedPackage() throws Exception {
        addEventQ();
        String project = find("\"id\":\"(proj\\d+)\"", rest("GET", "/foundation/v1/projects/" + mProject, null).body());
        String status = find("\"id\":\"(\\w+)\"", rest("POST", "/relmgmt/v1/applications/statuses",
            "{\"title\":\"Active\",\"description\":\"a\",\"projectId\":\"" + project + "\"}").body());
        // %s is filled with the status id. "nostatus" is not a status of the project, so that
        // request must be refused with 400 and the message checked below.
        String application = "{\"name\":\"Shop\",\"status\":\"%s\",\"description\":\"d\",\"folderType\":\"frs\",\"folderId\":\"\","
            + "\"projectId\":\"" + project + "\",\"components\":[{\"name\":\"web\",\"source\":\"src1\",\"description\":\"d\"}]}";
        HttpResponse<String> refused = rest("POST", "/relmgmt/v1/applications", String.format(application, "nostatus"));
        assertEquals(400, refused.statusCode());
        assertTrue(refused.body().contains("The application status does not exist in the project"));
        String created = rest("POST", "/relmgmt/v1/applications", String.format(application, status)).body();
        // The source key may hold hyphens, so the class [-\w]+ is used; it is checked later on the
        // lock message.
        String key = find("\"sourceKey\":\"([-\\w]+)\"", created);
        String source = standIn("requests", "\"display_name\":\"Shop\"");
        // Creating the application makes an EventQ source of type XDS that trusts the component's
        // source "src1".
        assertTrue(source, source.contains("\"trusted_sources\":[\"src1\"]") && source.contains("\"_type\":\"XDS\""));

        String body = "{\"title\":\"r1\",\"applicationId\":\""
            + find("\"id\":\"(appl\\d+)\"", created) + "\",\"status\":\"Draft\",\"description\":\"d\",\"projectId\":\"" + project
            + "\",\"components\":{\"" + find("\"id\":\"(applComp\\d+)\"", created) + "\":\"1.0\"}}";
        // a deleted package's title is free again
        String old = find("\"id\":\"(pckg\\d+)\"", rest("POST", "/relmgmt/v1/packages", body).body());
        // Deleting a package answers 204; the next POST reuses the same title and must be
        // accepted.
        assertEquals(204, rest("DELETE", "/relmgmt/v1/packages/" + old, null).statusCode());
        String pkg = rest("POST", "/relmgmt/v1/packages", body).body();
        String id = find("\"id\":\"(pckg\\d+)\"", pkg);
        // Locking is guarded by an If-Match on the package's current ETag.
        String etag = rest("GET", "/relmgmt/v1/packages/" + id, null).headers().firstValue("ETag").get();
        assertEquals(204, rest("PATCH", "/relmgmt/v1/packages/" + id + "/lock", null, "If-Match", etag).statusCode());
        String message = standIn("messages", "\"remote_id\":\"" + id + "\"");
        // The published package message must link to the application's source through the same
        // source key.
        assertTrue(message, message.contains("\"source_association_key\":\"" + key + "\""));
    }

    /** A PATCH of an application, a package or their parts answers with the ETag of the version it stored: a next PATCH takes it. */
    @Test
    public void applicationAndPackagePatchesAnswerWithTheTagOfTheStoredVersion() throws Exception {
        addEventQ();
        String project = find("\"id\":\"(proj\\d+)\"", rest("GET", "/foundation/v1/projects/" + mProject, null).body());
        String status = find("\"id\":\"(\\w+)\"", rest("POST", "/relmgmt/v1/applications/statuses",
            "{\"title\":\"Active\",\"description\":\"a\",\"projectId\":\"" + project + "\"}").body());
        // The application JSON is left open so it can be closed at once for the PATCH, or extended
        // with projectId and components for the POST.
        String application = "{\"name\":\"Shop\",\"status\":\"" + status + "\",\"description\":\"d\",\"folderType\":\"frs\","
            + "\"folderId\":\"\"";
        String created = rest("POST", "/relmgmt/v1/applications", application + ",\"projectId\":\"" + project
            + "\",\"components\":[{\"name\":\"web\",\"source\":\"src1\",\"description\":\"d\"}]}").body();
        String appl = find("\"id\":\"(appl\\d+)\"", created);
        String component = find("\"id\":\"(applComp\\d+)\"", created);
        String attribute = find("\"id\":\"(applAttr\\d+)\"", rest("POST", "/relmgmt/v1/applications/attributes",
            "{\"applicationId\":\"" + appl + "\",\"name\":\"owner\",\"value\":\"me\"}").body());
        // The field JSON is left open the same way: closed with "}" for its PATCH, or extended
        // with applicationId and display type for the POST.
        String field = "{\"fieldName\":\"Notes\",\"displayLines\":1,\"displaySize\":20,\"isRequired\":false,\"isDisabled\":false,"
            + "\"isHiddenOnCreate\":false,\"fieldValues\":[],\"helpText\":\"h\",\"pattern\":\"\"";
        String fieldId = find("\"id\":\"(fild\\d+)\"", rest("POST", "/relmgmt/v1/applications/field",
            field + ",\"applicationId\":\"" + appl + "\",\"fieldDisplayType\":\"TEXT\"}").body());
        String pkg = rest("POST", "/relmgmt/v1/packages", "{\"title\":\"r1\",\"applicationId\":\"" + appl + "\",\"status\":"
            + "\"Draft\",\"description\":\"d\",\"projectId\":\"" + project + "\",\"components\":{\"" + component + "\":\"1.0\"}}").body();
        String id = find("\"id\":\"(pckg\\d+)\"", pkg);
        String pkgAttribute = find("\"id\":\"(pckgAttr\\d+)\"", rest("POST", "/relmgmt/v1/packages/attributes",
            "{\"attrTypeId\":\"" + fieldId + "\",\"attrValue\":\"v1\",\"packageId\":\"" + id + "\"}").body());
        String answers = "";
        for (String[] change : new String[][] {{"/relmgmt/v1/applications/" + appl, application + "}"},
            {"/relmgmt/v1/applications/attributes/" + attribute, "{\"name\":\"owner\",\"value\":\"you\"}"},
            {"/relmgmt/v1/applications/components/" + component, "{\"name\":\"web\",\"source\":\"src1\",\"description\":\"e\"}"},
            {"/relmgmt/v1/applications/field/" + fieldId, field + "}"},
            {"/relmgmt/v1/packages/" + id, "{\"title\":\"r1\",\"description\":\"e\",\"status\":\"Draft\"}"},
            {"/relmgmt/v1/packages/attributes/" + pkgAttribute, "{\"attrValue\":\"v2\"}"},
            {"/relmgmt/v1/packages/components/" + find("\"id\":\"(pckgComp\\d+)\"", pkg), "{\"packageData\":\"1.1\"}"}}) {
            // For each resource, the first PATCH uses the tag from a GET, and the second uses the
            // tag that the first PATCH answered, so a second 204 shows that the answered tag
            // matches the stored version.
            String etag = rest("GET", change[0], null).headers().firstValue("ETag").get();
            for (int i = 0; i < 2; i++) {
                HttpResponse<String> patched = rest("PATCH", change[0], change[1], "If-Match", etag);
                answers += " " + patched.statusCode();
                // A missing ETag header becomes an empty If-Match, and the following PATCH is then
                // expected to be refused, which shows up in the recorded codes.
                etag = patched.headers().firstValue("ETag").orElse("");
            }
        }
        // locked and unlocked, the package takes a change with the tag that the unlock answered
        String etag = rest("GET", "/relmgmt/v1/packages/" + id, null).headers().firstValue("ETag").get();
        // The plain PATCH ("") comes last and uses the tag returned by the unlock, so each of the
        // three steps must answer 204 and return a usable tag.
        for (String step : new String[] {"/lock", "/unlock", ""}) {
            HttpResponse<String> patched = rest("PATCH", "/relmgmt/v1/packages/" + id + step, step.isEmpty()
                ? "{\"title\":\"r1\",\"description\":\"f\",\"status\":\"Draft\"}" : null, "If-Match", etag);
            answers += " " + patched.statusCode();
            etag = patched.headers().firstValue("ETag").orElse("");
        }
        // Seven resources patched twice, plus the lock, unlock and final PATCH, give seventeen 204
        // answers in this order.
        assertEquals(" 204 204 204 204 204 204 204 204 204 204 204 204 204 204 204 204 204", answers);
    }

    /**
     * The resync that an Orchestrate server calls over SOAP with a SOAP session key (OrchestrateSyncListener): an invalid
     * key and a member who is no project admin are refused; the super user's call sends the state of each tracker once.
     */
    @Test
    public void orchestrateSyncResendsTheStateOfEveryTracker() throws Exception {
        // Both trackers are made before EventQ is added, so their state reaches EventQ again only
        // through the resync checked below.
        String[] trackers = new String[2];
        for (int i = 0; i < 2; i++) {
            trackers[i] = find("\"trackerId\":\"(tracker\\d+)\"", rest("POST", "/tracker/v1/projects/" + mProject + "/trackers",
                "{\"name\":\"t" + i + "\",\"title\":\"T" + i + "\",\"description\":\"d\",\"icon\":\"icon_01.png\"}").body());
        }
        addEventQ();
        String project = find("\"id\":\"(proj\\d+)\"", rest("GET", "/foundation/v1/projects/" + mProject, null).body());
        JsonApiIT.logIn();
        String member = JsonApiIT.createUser("os");
        JsonApiIT.addMember(mProject.substring(9), member);
        // The SOAP60 session key comes back as a JSON string; its quotes are stripped before it is
        // passed to SOAP.
        String memberKey = JsonApiIT.call(JsonApiIT.logIn(member), "main/getSfSession", "\"SOAP60\"").replace("\"", "");
        for (String[] refusal : new String[][] {{memberKey, "You do not have permission to perform the operation"},
            {"x" + memberKey, "SessionId or ProjectId is invalid"}}) {
            // fail() throws an AssertionError, which the AxisFault catch does not take, so a call
            // that is wrongly accepted fails the test with the expected fault text.
            try {
                SoapJobsIT.soap("OrchestrateSyncListener", "sendWorldStateMessage", refusal[0], project);
                fail(refusal[1]);
            } catch (AxisFault e) {
                assertTrue(e.getFaultString(), e.getFaultString().endsWith(refusal[1]));
            }
        }
        JsonApiIT.remove(member);

        // the messages of the trackers' creation carry its time, the resent ones the call's, a second later at least
        Thread.sleep(1000);
        // The timestamp uses the ISO form with an offset, as the event times do, so the string
        // comparison below orders times as long as both strings share the same offset form.
        String since = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").format(new java.util.Date());
        SoapJobsIT.soap("OrchestrateSyncListener", "sendWorldStateMessage",
            JsonApiIT.call("main/getSfSession", "\"SOAP60\"").replace("\"", ""), project);
        for (String tracker : trackers) {
            int resent = 0;
            // Each standIn call already waits at least half a second, so this loop tries for at
            // least ten seconds before it gives up with a count of zero.
            for (int i = 0; i < 20 && resent == 0; i++) {
                // Splitting on {"exchange" cuts the dump into one piece per published message. A
                // piece counts as resent when it names the tracker and its event_time is not
                // before the call.
                for (String message : standIn("messages", tracker).split("\\{\"exchange\"")) {
                    resent += message.contains("\"id\":\"" + tracker + "\"")
                        && message.replaceFirst(".*\"event_time\":\"([^\"]+)\".*", "$1").compareTo(since) >= 0 ? 1 : 0;
                }
            }
            // Exactly one resent message per tracker is expected; two would mean the state was
            // sent twice.
            assertEquals(tracker, 1, resent);
        }
    }

    /** A tool made in EventQ for a linked application of the project, without sources, is mapped to that application. */
    @Test
    public void aToolMadeForALinkedApplicationWithoutSourcesIsMappedToIt() throws Exception {
        addEventQ();
        String path = "{\"projectPath\":\"" + mProject + "\",";
        // The linked application's id (lappNNN) is the toolID that the EventQ tool is then created
        // for.
        String app = find("\"toolID\":\"(lapp\\d+)\"", command("createLinkedApplication", path + "\"displayName\":\"Builds\","
            + "\"visible\":true,\"applicationUrl\":\"" + BASE + "/builds\",\"singleSignOn\":false,\"toolType\":\"LinkedApplication\"}"));
        String made = command("createToolinOrchestrate", path + "\"toolID\":\"" + app + "\",\"toolName\":\"Builds\",\"serviceName\":\"ci\"}");
        assertTrue(made, made.contains("\"responseType\":\"Success\""));
        // EventQ's tool id may come back quoted or as a bare number; the optional quote and the
        // class [^",}]+ capture it either way.
        String tool = find("\"tool\":\\{[^}]*\"id\":\"?([^\",}]+)", made);
        // The project's tool list must map the linked application to the EventQ tool just made,
        // through its orcToolId.
        String linked = find("(\\{[^{}]*\"toolId\":\"" + app + "\"[^{}]*\\})", command("getProjectTools", path.replace(",", "}")));
        assertTrue(linked, linked.contains("\"orcToolId\":\"" + tool + "\""));
    }
}
