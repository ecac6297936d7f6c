package com.galroto.ctf.rest.codesearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalvinex.sf.server.integration.scm.soap.ScmRequestKeyGenerator;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Code search on the started server as its callers use it: an SCM server's indexer feeds two files of a repository
 * through /ctfrest/codesearchindex with a request key made from the site's shared secret, and scmadmin finds them
 * through /ctfrest/codesearch by a word and by the end of a path, and has the word marked. The project, the SCM
 * server (the mock adapter, as no SCM server runs here) and the repository are made through the REST API.
 */
public class CodeSearchIT {

    private static final String BASE = "http://localhost:"
            + (8080 + Integer.parseInt(System.getenv().getOrDefault("CTF_PORT_OFFSET", "0")));

    private static final String RUN = Long.toString(System.currentTimeMillis(), 36);

    private static String token;

    private static String systemId;

    private static String repositoryId;

    private static final String DIRECTORY = "cs" + RUN;

    private static final String ROOT = "/cvsroot";

    private static int status;

    /** Sends the body with its content type, with scmadmin's token where there is one; returns the answer's body. */
    private static String call(String method, String path, String body, String contentType) throws IOException {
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
        status = c.getResponseCode();
        try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
            return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String json(String method, String path, String body) throws IOException {
        return call(method, path, body, "application/json");
    }

    private static String field(String json, String name) {
        return json.replaceFirst("(?s).*?\"" + name + "\":\"([^\"]*)\".*", "$1");
    }

    /** scmadmin's token, a project, an SCM server and a searchable repository in it, made through the REST API. */
    @BeforeClass
    public static void makeRepository() throws Exception {
        Properties secrets = new Properties();
        try (InputStream in = new FileInputStream("target/oauth-client-secrets.properties")) {
            secrets.load(in);
        }
        String password = new String(Files.readAllBytes(Paths.get("target/scmadmin.password")), StandardCharsets.UTF_8).trim();
        String answer = call("POST", "/oauth/auth/token", "grant_type=password&client_id=api-client&client_secret="
                + secrets.getProperty("api-client") + "&scope=urn:ctf:services:ctf&username=scmadmin&password="
                + URLEncoder.encode(password, "UTF-8"), "application/x-www-form-urlencoded");
        assertEquals(answer, 200, status);
        token = field(answer, "access_token");

        String project = json("POST", "/ctfrest/foundation/v1/projects",
                "{\"name\":\"cs-" + RUN + "\",\"title\":\"Code search " + RUN + "\",\"description\":\"code\"}");
        assertEquals(project, 201, status);
        String server = json("POST", "/ctfrest/scm/v1/servers", "{\"adapterName\":\"MOCK_SCM\",\"title\":\"Code "
                + RUN + "\",\"description\":\"indexed\",\"adapterParameters\":{\"RepositoryRootPath\":\"" + ROOT + "\"}}");
        assertEquals(server, 201, status);
        systemId = field(server, "id");
        String repository = json("POST", "/ctfrest/scm/v1/projects/" + field(project, "id") + "/repositories",
                "{\"projectId\":\"" + field(project, "id") + "\",\"repositoryDirectory\":\"" + DIRECTORY + "\",\"title\":\"Sources\",\"description\":\"sources\","
                        + "\"systemId\":\"" + systemId + "\",\"searchEnabled\":true}");
        assertEquals(repository, 201, status);
        repositoryId = field(repository, "id");

        // An SCM server that creates a repository answers with its path under the server's root; the mock adapter,
        // which stands in for the server, keeps the bare directory name. The row gets the path the server would give.
        try (Connection db = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/"
                + System.getenv().getOrDefault("CTF_DB_NAME", "ctf"), System.getenv().getOrDefault("CTF_DB_USER", "ctf"),
                System.getenv().getOrDefault("CTF_DB_PASSWORD", "ctf"));
                PreparedStatement update = db.prepareStatement("UPDATE scm_repository SET repository_path = ? WHERE id = ?")) {
            update.setString(1, ROOT + "/" + DIRECTORY);
            update.setString(2, repositoryId);
            assertEquals(1, update.executeUpdate());
        }
    }

    private static String file(String path, String content) {
        return "{\"index\":{\"_type\":\"file\",\"_id\":\"" + repositoryId + ":" + path + "\"}}\n{\"repository\":\"" + systemId
                + "_" + DIRECTORY + "\",\"projectId\":\"\",\"repositoryId\":\"" + repositoryId + "\",\"ref\":\"default\","
                + "\"path\":\"" + path + "\",\"extension\":\"" + path.replaceFirst(".*\\.", "") + "\",\"size\":"
                + content.length() + ",\"sha\":\"" + RUN + "\",\"content\":\"" + content + "\"}\n";
    }

    private static String index(String requestKey, String actions, String commitId) throws IOException {
        return json("POST", "/ctfrest/codesearchindex/v1/index/" + systemId + "/" + DIRECTORY + "/default",
                "{\"requestKey\":\"" + requestKey + "\",\"actions\":" + quote(actions) + ",\"commitId\":\"" + commitId + "\"}");
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }

    @Test
    public void indexedFilesAreFoundByAWordAndByTheEndOfTheirPath() throws Exception {
        String secret = new String(Files.readAllBytes(Paths.get("target/integration.secret")), StandardCharsets.UTF_8).trim();
        String actions = file("src/main/Widget.java", "public class Widget { int frobnicateCount; }")
                + file("docs/notes.txt", "remember to frobnicate the widget");

        String key = new ScmRequestKeyGenerator(secret).createKeyString();
        String repositories = json("POST", "/ctfrest/codesearchindex/v1/" + systemId + "/repositories",
                "{\"requestKey\":\"" + key + "\"}");
        assertEquals(repositories, 200, status);
        assertTrue(repositories, repositories.contains("\"id\":\"" + repositoryId + "\"")
                && repositories.contains("\"repositoryDirectory\":\"" + ROOT + "/" + DIRECTORY + "\"")
                && repositories.contains("\"lastIndexedCommits\":{}"));

        String refused = index(new ScmRequestKeyGenerator("not the secret").createKeyString(), actions, "c1");
        assertEquals(500, status);
        assertTrue(refused.contains("Invalid request key"));
        String indexed = index(key, actions, "c1");
        assertEquals(indexed, 200, status);
        assertTrue(indexed, indexed.contains("\"errors\":false"));

        String byWord = "";
        for (int i = 0; i < 20 && !byWord.contains("\"totalCount\":2"); i++) {
            Thread.sleep(500);
            byWord = json("POST", "/ctfrest/codesearch/v1/search/" + repositoryId, "{\"query\":\"frobnicate\"}");
        }
        assertTrue(byWord, byWord.contains("\"totalCount\":2"));
        assertTrue(byWord, byWord.contains("\"path\":\"src/main/Widget.java\"") && byWord.contains("\"path\":\"docs/notes.txt\""));
        // the head commit the feed stored, as the server reads it back once the search server made it visible
        String latest = "";
        for (int i = 0; i < 20 && !latest.equals("{\"default\":\"c1\"}"); i++) {
            Thread.sleep(i == 0 ? 0 : 500);
            latest = json("GET", "/ctfrest/codesearch/v1/latestindex/" + repositoryId, null);
        }
        assertEquals("{\"default\":\"c1\"}", latest);

        String byPath = json("POST", "/ctfrest/codesearch/v1/search/" + repositoryId, "{\"query\":\"notes.txt\"}");
        assertTrue(byPath, byPath.contains("\"totalCount\":1") && byPath.contains("\"path\":\"docs/notes.txt\""));

        String marked = json("POST", "/ctfrest/codesearch/v1/highlight/" + repositoryId,
                "{\"query\":\"frobnicate\",\"document_ids\":[\"" + repositoryId + ":docs/notes.txt\"]}");
        assertEquals(marked, 200, status);
        assertTrue(marked, marked.contains("remember to <em>frobnicate</em> the widget"));

        // a feed built on another commit than the stored head is turned away; one built on the head moves it
        json("POST", "/ctfrest/codesearchindex/v1/index/" + systemId + "/" + DIRECTORY + "/default",
                "{\"requestKey\":\"" + key + "\",\"baseCommitId\":\"c0\",\"commitId\":\"c2\"}");
        assertEquals(409, status);
        json("POST", "/ctfrest/codesearchindex/v1/index/" + systemId + "/" + DIRECTORY + "/default",
                "{\"requestKey\":\"" + key + "\",\"baseCommitId\":\"c1\",\"commitId\":\"c2\"}");
        assertEquals(200, status);

        String empty = json("POST", "/ctfrest/codesearch/v1/search/" + repositoryId, "{\"query\":\"\"}");
        assertEquals(empty, 400, status);
        assertTrue(empty, empty.contains("Search string cannot be empty"));
    }
}
