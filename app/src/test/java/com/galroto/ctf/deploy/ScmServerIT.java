/*
 * Integration tests that drive the running program over HTTP and then inspect the folder of the
 * SCM server daemon it commands. Each test first gets a bearer token through an OAuth password
 * grant, then finds the branding repository and the id of its SCM server through the SCM REST API.
 * One test checks that server's integration record, the branding directory and the server log. The
 * other creates a project and a repository through REST, then checks the daemon's calls.log and
 * the new directory. Every call writes the shared static status field, so each check must read it
 * before the next call.
 */
package com.galroto.ctf.deploy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

import org.junit.Test;

/**
 * The SCM server the program commands: at start-up the internal Subversion integration "svn-internal" is registered on
 * the SCM server daemon bin/start runs and the branding repository is created on it; a repository created in a project
 * through REST reaches that daemon as its createRepository call, which makes the directory.
 */
public class ScmServerIT {

    /**
     * The port is 8080 shifted by the offset JobsIT defines, so these tests reach the same server
     * instance JobsIT uses.
     */
    private static final String BASE = "http://localhost:" + (8080 + JobsIT.OFFSET);

    /** The folder of the daemon that bin/start started for this database. */
    private static final File SCM_SERVER = new File("target/scm-server/"
            + System.getenv().getOrDefault("CTF_DB_NAME", "ctf"));

    /**
     * Response code of the latest call; the next call overwrites it.
     */
    private static int status;

    private static String call(String method, String path, String body, String contentType, String token)
            throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(BASE + path).openConnection();
        c.setRequestMethod(method);
        if (token != null) {
            c.setRequestProperty("Authorization", "Bearer " + token);
        }
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // getResponseCode sends the request; for codes of 400 and up the body is read from the
        // error stream, because getInputStream would throw instead.
        status = c.getResponseCode();
        try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
            // The error stream may be null when the response has no body, and then the result is
            // an empty string.
            return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String token() throws Exception {
        Properties secrets = new Properties();
        try (InputStream in = new FileInputStream("target/oauth-client-secrets.properties")) {
            secrets.load(in);
        }
        String password = new String(Files.readAllBytes(Paths.get("target/scmadmin.password")), StandardCharsets.UTF_8);
        // Password grant for scmadmin, using the api-client secret from the properties file; trim
        // drops surrounding whitespace such as a trailing newline in the password file.
        String answer = call("POST", "/oauth/auth/token", "grant_type=password&client_id=api-client&client_secret="
                + secrets.getProperty("api-client") + "&username=scmadmin&password=" + password.trim()
                + "&scope=urn:ctf:services:ctf", "application/x-www-form-urlencoded", null);
        assertEquals(answer, 200, status);
        // Extracts the access_token value; if the field is missing, replaceFirst leaves the whole
        // answer unchanged.
        return answer.replaceFirst(".*\"access_token\":\"([^\"]+)\".*", "$1");
    }

    /** @return the id of the SCM server of the branding repository, after checking that repository */
    private static String brandingSystem(String token) throws Exception {
        String list = call("GET", "/ctfrest/scm/v1/projects/projects.look/repositories?count=100", null, null, token);
        // The [^{}]* part keeps the id and the directory inside one JSON object, so the id belongs
        // to the branding entry; (?s) lets . match across line breaks.
        assertTrue(list, list.matches("(?s).*\"id\":\"reps\\d+\"[^{}]*\"repositoryDirectory\":\"/svnroot/branding\".*"));
        String id = list.replaceFirst("(?s).*\"id\":\"(reps\\d+)\"[^{}]*\"repositoryDirectory\":\"/svnroot/branding\".*", "$1");
        String repository = call("GET", "/ctfrest/scm/v1/repositories/" + id, null, null, token);
        assertEquals(repository, 200, status);
        // The systemId has the form exsy followed by digits.
        return repository.replaceFirst("(?s).*\"systemId\":\"(exsy\\d+)\".*", "$1");
    }

    @Test
    public void startUpRegistersTheInternalSubversionServerAndCreatesTheBrandingRepositoryOnIt() throws Exception {
        String token = token();
        String server = call("GET", "/ctfrest/integration/v1/servers/" + brandingSystem(token), null, null, token);
        assertTrue(server, server.contains("\"title\":\"svn-internal\"") && server.contains("\"adapterName\":\"Subversion\""));
        assertTrue(new File(SCM_SERVER, "svnroot/branding").isDirectory());
        String log = new String(Files.readAllBytes(Paths.get("target/wildfly-26.1.3.Final/standalone/log/wildfly/server.log")),
                StandardCharsets.UTF_8);
        // Registering the integration at start-up must not have logged a failed
        // verifyExternalSystem call to the daemon.
        assertFalse(log.contains("SCM server call verifyExternalSystem failed"));
    }

    @Test
    public void aRepositoryCreatedInAProjectIsCreatedOnTheScmServer() throws Exception {
        String token = token();
        String system = brandingSystem(token);
        // The current time in milliseconds, written in base 36, gives each run a new name made of
        // lowercase letters and digits.
        String name = "scm" + Long.toString(System.currentTimeMillis(), 36);
        String project = call("POST", "/ctfrest/foundation/v1/projects", "{\"title\":\"Project " + name
                + "\",\"description\":\"SCM server test\",\"name\":\"" + name + "\"}", "application/json", token);
        assertTrue(project, status < 300);
        // Takes the first proj id in the response as the new project's id.
        String projectId = project.replaceFirst("(?s).*\"id\":\"(proj\\d+)\".*", "$1");
        String repository = call("POST", "/ctfrest/scm/v1/projects/" + projectId + "/repositories", "{\"projectId\":\""
                + projectId + "\",\"repositoryDirectory\":\"" + name + "\",\"title\":\"Code\",\"description\":\"d\","
                + "\"systemId\":\"" + system + "\"}", "application/json", token);
        assertEquals(repository, 201, status);
        // The server stores the directory under /svnroot/ although the request gave the bare name.
        assertTrue(repository, repository.contains("\"repositoryDirectory\":\"/svnroot/" + name + "\""));
        String calls = new String(Files.readAllBytes(new File(SCM_SERVER, "calls.log").toPath()), StandardCharsets.UTF_8);
        // The daemon logs each call with its arguments in brackets, so the line must show null,
        // the full directory, the system id and null, in that order.
        assertTrue(calls, calls.contains("SubversionScmServerDaemon createRepository [null, /svnroot/" + name + ", "
                + system + ", null]"));
        assertTrue(new File(SCM_SERVER, "svnroot/" + name).isDirectory());
    }
}
