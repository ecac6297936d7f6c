/*
 * Logs a browser session into the site and makes a fresh project through the OAuth token and REST
 * endpoints before each test. It then writes wiki pages and a document through the site's forms
 * and checks which of them the wiki and document searches list. One HttpClient with a
 * CookieManager carries the session, and every POST reads the _xsrftoken cookie for its form. Each
 * request stores its response in mAnswer, which the tests read for status and headers right after
 * the call, and the searches pause a fixed three seconds so the index can catch up.
 */
package com.galroto.ctf.deploy;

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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringJoiner;

import org.junit.Before;
import org.junit.Test;

/**
 * What the program changes reaches the search index server (the stand-in of stubs/search-server) through
 * SearchEventListener, and the wiki and document searches find it through the search service's queries.
 */
public class SearchIT {

    /**
     * Port 8080 shifted by JobsIT.OFFSET; every URL is built from this, and findDocuments strips
     * it back off redirect targets.
     */
    private static final String BASE = "http://localhost:" + (8080 + JobsIT.OFFSET);

    /** The project of the test, and the last answer of the browser session that these cookies keep. */
    private String mProject;
    /**
     * Overwritten by every send, so a status or header must be read before the next request.
     */
    private HttpResponse<String> mAnswer;
    private final CookieManager mCookies = new CookieManager();
    /**
     * Cookies the server sets, session and _xsrftoken alike, go into mCookies and are sent back on
     * every later request.
     */
    private final HttpClient mClient = HttpClient.newBuilder().cookieHandler(mCookies).build();

    /**
     * Returns the empty string when no _xsrftoken cookie has been set yet, as before the first
     * page of a session.
     */
    private String xsrf() {
        return mCookies.getCookieStore().getCookies().stream().filter(c -> "_xsrftoken".equals(c.getName()))
            .map(HttpCookie::getValue).findFirst().orElse("");
    }

    private String send(HttpRequest.Builder request) throws Exception {
        // Every request, the REST calls included, carries a Referer at the site's root.
        mAnswer = mClient.send(request.header("Referer", BASE + "/sf/").build(), HttpResponse.BodyHandlers.ofString());
        return mAnswer.body();
    }

    /** GET, or POST of the form fields (name, value...) with the page's token. */
    private String call(String path, String... form) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(BASE + path));
        // The prefix puts the token first, so a POST body reads _xsrftoken=T&name=value...; form
        // values are URL-encoded, names are not. The body is built even for a GET, where it goes
        // unused.
        StringJoiner body = new StringJoiner("&", "_xsrftoken=" + xsrf() + "&", "");
        for (int i = 0; i < form.length; i += 2) {
            body.add(form[i] + "=" + URLEncoder.encode(form[i + 1], StandardCharsets.UTF_8));
        }
        // No form pairs means a GET; any pair makes it a urlencoded POST.
        return send(form.length == 0 ? request : request.header("Content-Type", "application/x-www-form-urlencoded")
            .POST(HttpRequest.BodyPublishers.ofString(body.toString())));
    }

    private static String target(String file) throws Exception {
        // Files written under target by the build, trimmed so a trailing newline is not part of
        // the value.
        return Files.readString(Paths.get("target", file)).trim();
    }

    /** The wiki pages the wiki search lists for a query, after the index has taken the changes. */
    private String findPages(String query) throws Exception {
        // A fixed pause before every wiki search, not a poll, so each one costs at least three
        // seconds.
        Thread.sleep(3000);
        return call("/sf/wiki/do/searchWikiPages/" + mProject + "/wiki", "keywordQuery", query, "sfsubmit", "Search");
    }

    /** The documents the document search lists for a query in all text fields (its form redirects to the results). */
    private String findDocuments(String folder, String query) throws Exception {
        call("/sf/docman/do/searchDocuments/" + folder, "context", folder, "titleQuery", "", "keywordQuery", query,
            "allTextFieldScope", "on", "sfsubmit", "Search");
        // The form answers 302 with an absolute Location; removing BASE turns it into the path
        // call expects, such as BASE + /sf/x into /sf/x.
        assertEquals(mAnswer.body(), 302, mAnswer.statusCode());
        return call(mAnswer.headers().firstValue("Location").get().replace(BASE, ""));
    }

    private String page(String name) {
        // Matches the exact result link, so the anchor for QuinceNotes never matches the one for
        // PearNotes.
        return "<a href=\"/sf/wiki/do/viewPage/" + mProject + "/wiki/" + name + "\">" + name + "</a>";
    }

    private void createPage(String name, String text) throws Exception {
        call("/sf/wiki/do/createPage/" + mProject + "/wiki", "pageName", name, "referrerPageName", "HomePage",
            "_editedtext", text, "changenote", "", "sfsubmit", "Save");
        assertEquals(mAnswer.body(), 302, mAnswer.statusCode());
    }

    /** The browser login, then a new project through the REST API. */
    @Before
    public void logInToANewProject() throws Exception {
        // The GET gives the session and _xsrftoken cookies that the login POST needs.
        call("/sf/sfmain/do/login");
        call("/sf/sfmain/do/login", "username", "scmadmin", "password", target("scmadmin.password"), "sfsubmit", "login");
        assertEquals(302, mAnswer.statusCode());
        Properties secrets = new Properties();
        secrets.load(Files.newBufferedReader(Paths.get("target/oauth-client-secrets.properties")));
        // Password grant for the same account; the regex pulls access_token out of the JSON body,
        // and if none is there replaceFirst leaves the whole body as the token.
        String token = send(HttpRequest.newBuilder(URI.create(BASE + "/oauth/auth/token")).header("Content-Type",
            "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString("grant_type=password"
            + "&client_id=api-client&client_secret=" + secrets.getProperty("api-client") + "&username=scmadmin&password="
            + URLEncoder.encode(target("scmadmin.password"), "UTF-8") + "&scope=urn:ctf:services:ctf")))
            .replaceFirst(".*\"access_token\":\"([^\"]+)\".*", "$1");
        // Base-36 nanoTime keeps names apart between runs, e.g. 1000 ns gives rs and the name
        // sers.
        String name = "se" + Long.toString(System.nanoTime(), 36);
        send(HttpRequest.newBuilder(URI.create(BASE + "/ctfrest/foundation/v1/projects")).header("Authorization", "Bearer "
            + token).header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString("{\"title\":\"Project "
            + name + "\",\"description\":\"x\",\"name\":\"" + name + "\"}")));
        assertEquals(mAnswer.body(), 201, mAnswer.statusCode());
        // Wiki and docman paths address the project as projects.<name>.
        mProject = "projects." + name;
    }

    /** A new page's text and a new document's content are indexed and found by the server's query syntax. */
    @Test
    public void newPagesAndDocumentsAreFoundByTheirText() throws Exception {
        createPage("QuinceNotes", "Orchard quince harvest notes");
        createPage("PearNotes", "Orchard pear harvest notes");
        // Only QuinceNotes has both words; in the next query both pages hold orchard, but the
        // minus excludes the one with quince.
        String found = findPages("quince AND harvest");
        assertTrue(found, found.contains(page("QuinceNotes")) && !found.contains(page("PearNotes")));
        found = findPages("orchard -quince");
        assertTrue(found, found.contains(page("PearNotes")) && !found.contains(page("QuinceNotes")));

        String root = mProject + "/docman.root";
        // Multipart body written by hand with boundary XyZ; the token goes in as the first part,
        // as in the urlencoded forms.
        String body = "--XyZ\r\nContent-Disposition: form-data; name=\"_xsrftoken\"\r\n\r\n" + xsrf() + "\r\n";
        String[] form = {"title", "Plan", "description", "d", "status", "Draft", "createOption", "fromFile", "sfsubmit", "SaveAndView"};
        for (int i = 0; i < form.length; i += 2) {
            body += "--XyZ\r\nContent-Disposition: form-data; name=\"" + form[i] + "\"\r\n\r\n" + form[i + 1] + "\r\n";
        }
        // The file part carries the text the searches look for, followed by the closing --XyZ--
        // boundary.
        body += "--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"plan.txt\"\r\n"
            + "Content-Type: text/plain\r\n\r\nthe walrus migration plan\n\r\n--XyZ--\r\n";
        send(HttpRequest.newBuilder(URI.create(BASE + "/sf/docman/do/createDocument/" + root)).header("Content-Type",
            "multipart/form-data; boundary=XyZ").POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8)));
        assertEquals(mAnswer.body(), 302, mAnswer.statusCode());
        // findDocuments has no pause of its own, so this one waits for the index.
        Thread.sleep(3000);
        assertTrue(findDocuments(root, "walrus AND migration").contains(">Plan</a>"));
        // The document lacks pear, so an AND with it must not list Plan.
        assertFalse(findDocuments(root, "walrus AND pear").contains(">Plan</a>"));
    }

    /** A deleted page is taken out of the index. */
    @Test
    public void aDeletedPageIsNoLongerFound() throws Exception {
        createPage("PlumNotes", "Plum tree pruning");
        assertTrue(findPages("pruning").contains(page("PlumNotes")));
        call("/sf/wiki/do/deletePage/" + mProject + "/wiki/PlumNotes", "sfsubmit", "Delete");
        assertEquals(mAnswer.body(), 302, mAnswer.statusCode());
        assertFalse(findPages("pruning").contains(page("PlumNotes")));
    }

    /** A query the server cannot parse gives the search page's own message. */
    @Test
    public void aQueryWithASyntaxErrorIsRefused() throws Exception {
        // An unbalanced parenthesis; the expected text comes from the English strings/wiki bundle
        // on the test classpath, not a literal.
        String refused = findPages("quince AND (");
        assertTrue(refused, refused.contains(ResourceBundle.getBundle("strings/wiki", Locale.ENGLISH)
            .getString("errors.invalid-query")));
    }
}
