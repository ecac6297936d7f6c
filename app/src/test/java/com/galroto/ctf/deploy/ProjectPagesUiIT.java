/*
 * Drives the web application over HTTP as a browser would: one HttpClient with a cookie manager
 * keeps the session, and every request goes through send(), which keeps the answer in mLast for
 * body(), follow(), find() and the assertions. Before each test, logInToANewProject gets a bearer
 * token by the OAuth password grant, creates a uniquely named project through the REST API and
 * logs the super user in through the login form. rest() reuses that token, while post() and
 * upload() rely on the session cookie and the _xsrftoken cookie sent back as a form field. Tests
 * scrape ids, versions and links from returned HTML with regular expressions and compare messages
 * with English bundle text from text(), so they depend on page markup and bundle keys.
 */
package com.galroto.ctf.deploy;

import static com.galroto.ctf.deploy.BrowserUiSession.href;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipInputStream;

import org.junit.Before;
import org.junit.Test;

/**
 * Project pages, integrated and linked applications, RSS and the branding frames under /sf
 * as a browser drives them, as the super user, in a project that each test makes through the REST API.
 */
public class ProjectPagesUiIT {

    private static final String BASE = "http://localhost:" + (8080 + JobsIT.OFFSET);

    /** A 1x1 PNG. */
    private static final byte[] PNG = java.util.Base64.getDecoder().decode(
        "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC");

    /**
     * Holds the session and _xsrftoken cookies across requests; tests empty it to start a new
     * session as another user.
     */
    private final CookieManager mCookies = new CookieManager();

    /**
     * HttpClient's default redirect policy is NEVER, so a 302 reaches the test as is, and follow()
     * or a read of the Location header handles it.
     */
    private final HttpClient mClient = HttpClient.newBuilder().cookieHandler(mCookies).build();

    /**
     * Overwritten by every send(); body(), follow() and the status and header assertions read
     * whichever answer came last, so each assertion must come right after the call it checks.
     */
    private HttpResponse<byte[]> mLast;

    /**
     * The project's path, "projects." followed by the generated name; /sf URLs take this path,
     * while some REST calls first look up the project's proj id.
     */
    private String mProject;

    private String mToken;

    private HttpResponse<byte[]> send(HttpRequest.Builder request) throws Exception {
        // Every request carries a Referer of this server's /sf/ page, added here so no caller has
        // to set it.
        mLast = mClient.send(request.header("Referer", BASE + "/sf/").build(), HttpResponse.BodyHandlers.ofByteArray());
        return mLast;
    }

    private String body() {
        // Decodes the bytes as UTF-8 whatever charset the response declares.
        return new String(mLast.body(), StandardCharsets.UTF_8);
    }

    private String xsrf() {
        // Takes the value of the _xsrftoken cookie from the store; before any page has set one,
        // the empty string is sent instead.
        for (HttpCookie cookie : mCookies.getCookieStore().getCookies()) {
            if ("_xsrftoken".equals(cookie.getName())) {
                return cookie.getValue();
            }
        }
        return "";
    }

    private String get(String path) throws Exception {
        // Location headers may hold an absolute URL, which is used as is; any other path is
        // resolved against BASE.
        send(HttpRequest.newBuilder(URI.create(path.startsWith("http") ? path : BASE + path)));
        return body();
    }

    /** POSTs the form fields (name, value, ...) with the XSRF token; no redirect is followed. */
    private String post(String path, String... fields) throws Exception {
        // Field names go in raw and values URL-encoded; fields come in name/value pairs, so
        // post(p, "title", "a b") sends "_xsrftoken=T&title=a+b", and an odd count throws
        // ArrayIndexOutOfBoundsException.
        StringBuilder form = new StringBuilder("_xsrftoken=" + xsrf());
        for (int i = 0; i < fields.length; i += 2) {
            form.append('&').append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
        }
        send(HttpRequest.newBuilder(URI.create(BASE + path)).header("Content-Type", "application/x-www-form-urlencoded")
            .POST(HttpRequest.BodyPublishers.ofString(form.toString())));
        return body();
    }

    /** POSTs a multipart form: fields (name, value, ...), where a value "@file:type:content" is a file part. */
    private String upload(String path, String... fields) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The XSRF token becomes the first part, ahead of the caller's fields.
        String[] all = new String[fields.length + 2];
        all[0] = "_xsrftoken";
        all[1] = xsrf();
        System.arraycopy(fields, 0, all, 2, fields.length);
        for (int i = 0; i < all.length; i += 2) {
            out.write(("--b0undary\r\nContent-Disposition: form-data; name=\"" + all[i] + "\"").getBytes(StandardCharsets.UTF_8));
            if (all[i + 1].startsWith("@")) {
                // The limit of 3 keeps any colons in the content: "@logo.txt:text/plain:not an
                // image" gives file name logo.txt, type text/plain and content "not an image".
                String[] file = all[i + 1].substring(1).split(":", 3);
                out.write(("; filename=\"" + file[0] + "\"\r\nContent-Type: " + file[1] + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                // Any image type gets the PNG bytes, whatever content follows the type, so
                // "@chart.png:image/png:" uploads the PNG.
                out.write(file[1].startsWith("image") ? PNG : file[2].getBytes(StandardCharsets.UTF_8));
            } else {
                out.write(("\r\n\r\n" + all[i + 1]).getBytes(StandardCharsets.UTF_8));
            }
            out.write("\r\n".getBytes(StandardCharsets.UTF_8));
        }
        // The closing boundary ends the multipart body; the boundary string matches the one named
        // in the Content-Type header below.
        out.write("--b0undary--\r\n".getBytes(StandardCharsets.UTF_8));
        send(HttpRequest.newBuilder(URI.create(BASE + path)).header("Content-Type", "multipart/form-data; boundary=b0undary")
            .POST(HttpRequest.BodyPublishers.ofByteArray(out.toByteArray())));
        return body();
    }

    /** The page the last answer redirects to. */
    private String follow() throws Exception {
        // The last answer must be a 302; its body is the assertion message, so a failed form shows
        // what the server sent back instead.
        assertEquals(body(), 302, mLast.statusCode());
        return get(mLast.headers().firstValue("Location").get());
    }

    private static String find(String regex, String text) {
        // DOTALL lets "." cross line breaks in the HTML; the first match's group 1 is returned,
        // and a missing match fails the test with the pattern and the whole text.
        Matcher m = Pattern.compile(regex, Pattern.DOTALL).matcher(text);
        assertTrue(regex + " in " + text, m.find());
        return m.group(1);
    }

    private static String text(String bundle, String key, Object... args) {
        // Bundles are read from the classpath under strings/ in English; MessageFormat fills {0},
        // {1} and so on, so text("page", "create_page.success", "Roadmap") puts Roadmap into the
        // message.
        String pattern = ResourceBundle.getBundle("strings/" + bundle, Locale.ENGLISH).getString(key);
        return new java.text.MessageFormat(pattern, Locale.ENGLISH).format(args);
    }

    /** A new project through the REST API, then the browser login. */
    @Before
    public void logInToANewProject() throws Exception {
        // The secret of the api-client OAuth client is read from a properties file under target,
        // relative to the working directory.
        Properties secrets = new Properties();
        try (InputStream in = new FileInputStream("target/oauth-client-secrets.properties")) {
            secrets.load(in);
        }
        send(HttpRequest.newBuilder(URI.create(BASE + "/oauth/auth/token")).header("Content-Type", "application/x-www-form-urlencoded")
            .POST(HttpRequest.BodyPublishers.ofString("grant_type=password&client_id=api-client&client_secret="
                + secrets.getProperty("api-client") + "&username=scmadmin&password=" + BrowserUiSession.scmadminPassword()
                + "&scope=urn:ctf:services:ctf")));
        // The access token is scraped from the JSON answer by regular expression rather than
        // parsed.
        mToken = find("\"access_token\":\"([^\"]+)\"", body());
        // nanoTime in base 36 keeps names apart across runs; 123456789 gives "pp21i3v9".
        String name = "pp" + Long.toString(System.nanoTime(), 36);
        send(HttpRequest.newBuilder(URI.create(BASE + "/ctfrest/foundation/v1/projects")).header("Authorization", "Bearer " + mToken)
            .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(
                "{\"title\":\"Pages " + name + "\",\"description\":\"x\",\"name\":\"" + name + "\"}")));
        // Any status below 300 counts as a created project; the body is shown otherwise.
        assertTrue(body(), mLast.statusCode() < 300);
        mProject = "projects." + name;
        logInAsTheSuperUser();
    }

    /** The browser login of the super user, in a new session. */
    private void logInAsTheSuperUser() throws Exception {
        // Drops every cookie, including any the token and REST calls set, so the login starts in a
        // new session.
        mCookies.getCookieStore().removeAll();
        get("/sf/sfmain/do/login");
        post("/sf/sfmain/do/login", "username", "scmadmin", "password", BrowserUiSession.scmadminPassword(), "sfsubmit", "login");
        // A login that succeeds answers with a redirect, which is left unfollowed.
        assertEquals(302, mLast.statusCode());
    }

    @Test
    public void pagesComponentsStructureLogoAndImages() throws Exception {
        String top = mProject + "/page";
        // The top level lists the project's home page as a link whose id is the top path plus
        // ".pageNNN"; that id is the parent for the pages made below.
        String home = find("href=\"/sf/page/do/editContentStructure/(" + top + "\\.page\\d+)\">", get("/sf/page/do/editContentStructure/" + top));
        post("/sf/page/do/createPage/" + home, "title", "Roadmap", "parentPage", "current", "visibility", "visible", "sfsubmit", "Save");
        // The new page's id is read from the Location header before follow() fetches the page; the
        // dots in home are escaped so they match literally in the pattern.
        String roadmap = find("/sf/page/do/editContentStructure/(" + home.replace(".", "\\.") + "\\.page\\d+)", mLast.headers().firstValue("Location").get());
        assertTrue(follow().contains(text("page", "create_page.success", "Roadmap")));
        post("/sf/page/do/createPage/" + home, "title", "Team", "parentPage", "top", "visibility", "visible", "sfsubmit", "Save");
        assertTrue(get("/sf/page/do/editContentStructure/" + top).contains(">Team</a>"));
        // A title of one space must be refused as missing, with a message naming the field by its
        // label from the sfmain bundle.
        post("/sf/page/do/createPage/" + home, "title", " ", "parentPage", "top", "visibility", "visible", "sfsubmit", "Save");
        assertTrue(follow().contains(text("page", "error.required", text("sfmain", "configure_project_pages_tile.title"))));

        post("/sf/page/do/createComponent/" + roadmap, "title", "Welcome", "type", "html", "contents", "<p>Hello team</p>",
            "defaultVisibility", "0", "sfsubmit", "Save");
        post("/sf/page/do/createComponent/" + roadmap, "title", "Links", "type", "html", "contents", "<p>Links here</p>",
            "defaultVisibility", "0", "sfsubmit", "Save");
        String structure = follow();
        assertTrue(structure, structure.contains("<p>Hello team</p>") && structure.contains("<p>Links here</p>"));
        // The Welcome component's id is read from its link on the structure page; the version then
        // comes from its edit form and is sent back unchanged with the new contents.
        String welcome = find("comp_id=(\\w+)&amp;compId=\\w+\">Welcome<", structure);
        String version = find("name=\"version\" value=\"(\\d+)\"", get("/sf/page/do/editHtml/" + roadmap + "?comp_id=" + welcome));
        post("/sf/page/do/editHtml/" + roadmap, "componentId", welcome, "version", version, "type", "html",
            "contents", "<p>Hello again</p>", "sfsubmit", "Save");
        assertTrue(follow().contains("<p>Hello again</p>"));

        // This upload's answer is read directly, without follow(), and must already link to the
        // image under its file name.
        upload("/sf/page/do/addAttachment/" + roadmap, "attachment", "@chart.png:image/png:", "sfsubmit", "Save");
        assertTrue(body(), body().contains("/sf/page/do/viewImage/" + mProject + "/page/chart.png"));
        // An upload with no attachment part must be refused with the required-field message, its
        // argument being the key upload_image.fieldname as written.
        assertTrue(upload("/sf/page/do/addAttachment/" + roadmap, "sfsubmit", "Save").contains(
            text("page", "errors.required", "upload_image.fieldname")));
        get("/sf/page/do/viewImage/" + mProject + "/page/chart.png");
        assertEquals(200, mLast.statusCode());
        // The bytes served back must equal the uploaded PNG exactly.
        assertTrue(java.util.Arrays.equals(PNG, mLast.body()));
        upload("/sf/page/do/changeLogo/" + roadmap, "attachment", "@logo.png:image/png:", "sfsubmit", "Save");
        assertEquals(302, mLast.statusCode());
        // A text file given as the logo must be refused with the invalid image format message.
        upload("/sf/page/do/changeLogo/" + roadmap, "attachment", "@logo.txt:text/plain:not an image", "sfsubmit", "Save");
        assertTrue(follow().contains(text("page", "error.invalid_image_format")));
    }

    /**
     * At the top level (no page) the page editor offers no page edits; a page's row deletes it, and a chart
     * component's title opens its edit form, which shows its title.
     */
    @Test
    public void aPageIsDeletedFromItsRowAndAComponentOpensFromItsTitle() throws Exception {
        String top = get("/sf/page/do/editContentStructure/" + mProject + "/page");
        // With no page selected, the editor must offer neither page edits nor component creation.
        assertFalse(top, top.contains("/sf/page/do/editPage/") || top.contains("/sf/page/do/createComponent/"));
        String home = find("href=\"/sf/page/do/editContentStructure/(" + mProject + "/page\\.page\\d+)\">", top);
        post("/sf/page/do/createPage/" + home, "title", "Scratch", "parentPage", "current", "visibility", "visible", "sfsubmit", "Save");
        post("/sf/page/do/createComponent/" + home, "title", "Burndown", "type", "chart", "defaultVisibility", "0", "sfsubmit", "Save");
        String structure = follow();
        // The lazy ".*?" stops at the first formaction after the Scratch link, which is the delete
        // action of Scratch's own row.
        post(find(">Scratch</a>.*?formaction=\"([^\"]+)\"", structure), "pageOrder", "", "sfsubmit", "Delete");
        structure = follow();
        assertTrue(structure, structure.contains(text("page", "delete_page.success", "Scratch")) && !structure.contains(">Scratch</a>"));
        post("/sf/page/do/createPage/" + home, "title", "Spare", "parentPage", "top", "visibility", "visible", "sfsubmit", "Save");
        // List items are bare page ids, the part after the last dot: "projects.x/page.page1001"
        // gives page1001; the Spare id is taken from the checkbox value in the row that links to
        // Spare.
        post("/sf/page/do/editContentStructure/" + mProject + "/page", "_listItem", home.substring(home.lastIndexOf('.') + 1),
            "_listItem", find("value=\"(page\\d+)\"></td>\\s*<td><a [^>]+>Spare<", get("/sf/page/do/editContentStructure/" + mProject + "/page")),
            "pageOrder", "", "sfsubmit", "Delete");
        // Although two rows are selected, the success message is expected with the count 1.
        assertTrue(body(), body().contains(text("page", "message.page.delete.success", 1)));
        // structure is the page fetched before the deletions, which still carries the Burndown
        // component's link.
        String edit = get(find("href=\"(/sf/page/do/editComponent/[^\"]+)\">Burndown<", structure));
        assertTrue(edit, edit.contains("name=\"title\" value=\"Burndown\""));
    }

    /**
     * A member whose role lets them post news (the role's permissions page lists it) writes a post from the
     * project home, which lists it; the post leads to the news list, which lists it too and offers a new post.
     */
    @Test
    public void newsIsWrittenFromTheProjectHomeAndListed() throws Exception {
        // Sent with the super user's session cookie and no bearer token.
        send(HttpRequest.newBuilder(URI.create(BASE + "/sf/ctf-api/users/createUser")).header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString("{\"username\":\"ppnews\",\"password\":\"Passw0rd!23\",\"fullName\":\"News Writer\","
                + "\"email\":\"ppnews@example.com\",\"licenseType\":\"ALM\"}")));
        // Adds ppnews to the project through the REST API with an empty PUT.
        send(HttpRequest.newBuilder(URI.create(BASE + "/ctfrest/foundation/v1/projects/" + mProject + "/ppnews"))
            .header("Authorization", "Bearer " + mToken).PUT(HttpRequest.BodyPublishers.noBody()));
        post("/sf/rbac/do/createRole/" + mProject, "title", "Writers", "sfsubmit", "Save");
        // The new role's id is read from the Location header of the create answer.
        String role = find("roleid=(role\\d+)", mLast.headers().firstValue("Location").get());
        // fgpSettingMaxIndex -1 goes with the two news permissions, named as list items, in the
        // role edit.
        post("/sf/rbac/do/editRole/" + mProject, "roleid", role, "fgpSettingMaxIndex", "-1", "sfsubmit", "Edit",
            "_listItem", "news_view__wildcard__wildcard", "_listItem", "news_participate__wildcard__wildcard");
        String page = get("/sf/rbac/do/editRole/" + mProject + "?roleid=" + role);
        // The user's option value on the role page is found by the display text ppnews.
        post("/sf/rbac/do/addUsersToRole/" + mProject, "roleid", role, "usernames", find("<option value=\"(\\w+)\">ppnews<", page), "sfsubmit", "Add");
        assertTrue(get(href(page, "listAllMyPermissions")).contains("news_participate</td>"));

        // The super user's session is dropped so the rest of the test runs as ppnews.
        mCookies.getCookieStore().removeAll();
        get("/sf/sfmain/do/login");
        post("/sf/sfmain/do/login", "username", "ppnews", "password", "Passw0rd!23", "sfsubmit", "login");
        // The finally block runs even when an assertion fails, so the super user always logs back
        // in and removes ppnews.
        try {
            String form = get(href(get("/sf/sfmain/do/viewProject/" + mProject), "createNewsPost"));
            // The form's action comes from the page rather than being built, and the save answers
            // with a redirect that follow() fetches.
            post(find("<form method=\"post\" action=\"([^\"]+)\">", form), "title", "Launch day", "body", "We ship", "sfsubmit", "Save");
            String news = get(find("href=\"(/sf/go/\\w+)\">Launch day</a>", follow()));
            assertTrue(news, news.contains("<h1>Launch day</h1>"));
            String list = get(href(news, "listNews"));
            assertTrue(list, list.contains(">Launch day</a>") && list.contains("id=\"createNewsPost\""));
        } finally {
            // the writer's seat goes back to the trial
            logInAsTheSuperUser();
            post("/sf/sfmain/do/editUsersStatus", "_listItem", "ppnews", "sfsubmit", "Remove");
        }
    }

    /** An integrated application's setting is edited as typed: a value longer than the parameter allows is refused. */
    @Test
    public void anIntegratedApplicationsSettingIsEditedAsTyped() throws Exception {
        // Names start with two letters, and registerIntegratedApplication builds the prefix from
        // characters 2 to 5, so a name must have at least six characters.
        String name = "ie" + Long.toString(System.nanoTime(), 36);
        post("/sf/pluggable/do/configurePluggableApplication/" + mProject, "PlugAppId", registerIntegratedApplication(name),
            "param_server", "nightly", "sfsubmit", "Save");
        String link = find("linkid=(prpl\\d+)\">" + name + "<", follow());
        // Edit on the removal form answers the edit form itself, with no redirect.
        String edit = post("/sf/pluggable/do/removePluggableComponents/" + mProject, "_listItem", link, "sfsubmit", "Edit");
        java.util.List<String> fields = new java.util.ArrayList<String>();
        // Every hidden or text input of the edit form is sent back with its value, except
        // _xsrftoken, which post() adds itself, and param_server, which gets the 18-character
        // value "a-very-long-server".
        Matcher input = Pattern.compile("<input type=\"(?:hidden|text)\" name=\"(\\w+)\" value=\"([^\"]*)\">").matcher(edit);
        while (input.find()) {
            if (!"_xsrftoken".equals(input.group(1))) {
                fields.addAll(java.util.Arrays.asList(input.group(1), "param_server".equals(input.group(1)) ? "a-very-long-server" : input.group(2)));
            }
        }
        fields.addAll(java.util.Arrays.asList("sfsubmit", "Save"));
        String refused = post(find("<form action=\"([^\"]+)\" method=\"post\" id=\"pluggableForm\">", edit), fields.toArray(new String[0]));
        // The refusal names the parameter by its description from the descriptor's bundle, "Build
        // server".
        assertTrue(refused, refused.contains(text("pluggable", "error.invalid", "Build server")));
    }

    /**
     * Format arguments: %1$s the name, %2$s an optional description element, %3$s the prefix, and
     * %4$s the per-project flag, which %s renders from the boolean as true or false. Its one
     * parameter, server, is posted as param_server.
     */
    private static final String APP_XML = "<?xml version=\"1.0\"?>\n"
        + "<!DOCTYPE integrated-application SYSTEM \"sf-pluggable-application-descriptor_1_0.dtd\">\n"
        + "<integrated-application><name>%1$s</name>%2$s<prefix>%3$s</prefix>"
        + "<require-per-project-prefix>%4$s</require-per-project-prefix><require-scm-integration>false</require-scm-integration>"
        + "<permissions><permission dapMappedTo=\"View\">View</permission><permission isToolAdmin=\"true\">Admin</permission></permissions>"
        + "<page-component><require-page-component>false</require-page-component></page-component>"
        + "<config-parameters><param><title>Server</title><name>server</name><description>Build server</description>"
        + "<defaultvalue>main</defaultvalue><displaytype valuetype=\"String\">TEXT</displaytype><editable>true</editable></param>"
        + "</config-parameters><bundles><bundle locale=\"en\"><key name=\"Server\">Build server</key></bundle></bundles>"
        + "</integrated-application>";

    /**
     * Only %1$s is used, three times; the base and go URLs lie under /iaf/<name>/, and the SOAP
     * endpoint is on this server, all built from BASE when the class loads.
     */
    private static final String DEPLOY_XML = "<?xml version=\"1.0\"?>\n"
        + "<!DOCTYPE integrated-application SYSTEM \"sf-pluggable-deploy-descriptor_1_0.dtd\">\n"
        + "<integrated-application><name>%1$s</name><baseurl>" + BASE + "/iaf/%1$s/</baseurl><gourl>" + BASE + "/iaf/%1$s/go</gourl>"
        + "<endpoint>" + BASE + "/sf/services/IntegratedAppTestSoap</endpoint><servicetype>SOAP</servicetype>"
        + "<category>generic</category></integrated-application>";

    /**
     * Registers without asking a per-project prefix.
     */
    String registerIntegratedApplication(String name) throws Exception {
        return registerIntegratedApplication(name, false);
    }

    /**
     * Registers the integrated application of that name from its descriptors (one without a description first), asking a
     * per-project prefix or not; returns its id.
     */
    String registerIntegratedApplication(String name, boolean perProjectPrefix) throws Exception {
        String create = "/sf/sfmain/do/createIntegratedApplication";
        // The prefix is "p" plus characters 2 to 5 of the name, so "ia21i3v9" gives "p21i3".
        upload(create, "IntAppFile", "@a.xml:text/xml:" + String.format(APP_XML, name, "", "p" + name.substring(2, 6), perProjectPrefix),
            "IntDepFile", "@d.xml:text/xml:" + String.format(DEPLOY_XML, name), "sfsubmit", "Next");
        // The first upload has no description element, so it must be refused before the second
        // upload adds one.
        assertTrue(body(), body().contains(text("sfmain", "errors.description.required")));
        upload(create, "IntAppFile", "@a.xml:text/xml:" + String.format(APP_XML, name, "<description>Builds</description>",
            "p" + name.substring(2, 6), perProjectPrefix), "IntDepFile", "@d.xml:text/xml:" + String.format(DEPLOY_XML, name), "sfsubmit", "Next");
        // The confirmation page must show the base URL from the deploy descriptor.
        assertTrue(body(), body().contains("<td>" + BASE + "/iaf/" + name + "/</td>"));
        get(create);
        // The GET of the create address after the confirmation must answer a 302, and the page it
        // leads to carries the success message.
        String list = follow();
        assertTrue(list.contains(text("sfmain", "create_integrated_application.success", name)));
        // The application's plug id is read from its link in the list.
        return find("PlugAppId=(plug\\d+)\">" + name + "<", list);
    }

    @Test
    public void integratedApplicationRegisteredConfiguredExportedAndRemoved() throws Exception {
        String name = "ia" + Long.toString(System.nanoTime(), 36);
        String id = registerIntegratedApplication(name);

        // Adds the application to the project with its server parameter set to nightly.
        post("/sf/pluggable/do/configurePluggableApplication/" + mProject, "PlugAppId", id, "param_server", "nightly", "sfsubmit", "Save");
        String apps = follow();
        assertTrue(apps.contains(text("pluggable", "configure_pluggable_component.message.add.success", name)));
        String link = find("linkid=(prpl\\d+)\">" + name + "<", apps);
        get("/sf/pluggable/do/viewPluggableComponent/" + mProject + "?linkid=" + link);
        // Viewing the project's component must redirect under the application's base URL; only the
        // Location header is checked, and nothing is followed.
        assertTrue(mLast.headers().firstValue("Location").get().startsWith(BASE + "/iaf/" + name + "/"));

        get("/sf/sfmain/do/exportIntegratedApplication?integratedAppId=" + id);
        // The export answers a zip whose first entry is the application descriptor, with the
        // description now inside CDATA.
        try (ZipInputStream zip = new ZipInputStream(new java.io.ByteArrayInputStream(mLast.body()))) {
            assertEquals(name + "_application.xml", zip.getNextEntry().getName());
            assertTrue(new String(zip.readAllBytes(), StandardCharsets.UTF_8).contains("<description><![CDATA[Builds]]></description>"));
        }

        // The project's link is removed before the application itself is deleted.
        post("/sf/pluggable/do/removePluggableComponents/" + mProject, "_listItem", link, "sfsubmit", "Delete");
        assertTrue(follow().contains(text("pluggable", "delete.message.removedPluggableComponent.success", name)));
        post("/sf/sfmain/do/integratedAppAdmin", "PlugAppId", id, "selectedPlugAppName", name, "sfsubmit", "Delete");
        assertTrue(follow().contains(text("pluggable", "integrated_app_admin_list.message.delete.success", name)));
    }

    @Test
    public void linkedApplicationsOfProjectAndSite() throws Exception {
        String module = "/sf/linkedapplication/do/";
        // The Wiki gets a PNG icon; Builds, created next, has none.
        upload(module + "createLinkedApplication/" + mProject, "title", "Wiki", "applicationUrl", BASE + "/sf/",
            "icon", "@w.png:image/png:", "sfsubmit", "Save");
        upload(module + "createLinkedApplication/" + mProject, "title", "Builds", "applicationUrl", BASE + "/iaf/", "sfsubmit", "Save");
        String list = follow();
        assertTrue(list.contains(text("linkedapplication", "create_linked_application.message.success")));
        // Everything before the linkedApplications table is cut off, so earlier links cannot
        // match.
        list = list.substring(list.indexOf("id=\"linkedApplications\""));
        // The tempered "(?:(?!</tr>).)*" cannot cross a row end, so the lapp id comes from the
        // same row as the title.
        String wiki = find("value=\"(lapp\\d+)\"></td>(?:(?!</tr>).)*>Wiki<", list);
        String builds = find("value=\"(lapp\\d+)\"></td>(?:(?!</tr>).)*>Builds<", list);
        assertTrue(list.indexOf(">Wiki<") < list.indexOf(">Builds<"));

        String item = mProject + "/linkedapplication/";
        // Builds is edited with its current version; the Wiki edit below sends version 1 with a
        // text icon and must be refused for its image format.
        String version = find("name=\"version\" value=\"(\\d+)\"", get(module + "editLinkedApplication/" + item + builds));
        upload(module + "editLinkedApplication/" + item + builds, "version", version, "title", "Build board",
            "applicationUrl", BASE + "/iaf/board", "sfsubmit", "Save");
        upload(module + "editLinkedApplication/" + item + wiki, "version", "1", "title", "Wiki", "applicationUrl", BASE + "/sf/",
            "icon", "@w.txt:text/plain:no", "sfsubmit", "Save");
        assertTrue(body().contains(text("linkedapplication", "error.invalid_image_format")));
        list = get(module + "listLinkedApplications/" + mProject);
        assertTrue(list, list.contains(">Build board</a>"));
        // objectPosition gives each item's new place: Wiki 1 and Builds 0 swap the creation order.
        post(module + "reorderLinkedApplications/" + mProject, "objectPosition(" + wiki + ")", "1",
            "objectPosition(" + builds + ")", "0", "sfsubmit", "Save");
        assertTrue(body().contains("id=\"reorderCompleted\""));
        list = get(module + "listLinkedApplications/" + mProject);
        list = list.substring(list.indexOf("id=\"linkedApplications\""));
        assertTrue(list, list.indexOf(">Build board<") < list.indexOf(">Wiki<"));
        // An empty title and an empty URL must each give their own required-field message, named
        // by the field labels.
        String refused = upload(module + "createLinkedApplication/" + mProject, "title", "", "applicationUrl", "", "sfsubmit", "Save");
        assertTrue(refused, refused.contains(text("linkedapplication", "errors.required", text("linkedapplication", "linked_application.title")))
            && refused.contains(text("linkedapplication", "errors.required", text("linkedapplication", "linked_application.url"))));
        // The project application's view embeds its address with the user name added.
        assertTrue(get(module + "viewLinkedApplication/" + item + builds).contains("src=\"" + BASE + "/iaf/board?sfUsername=scmadmin"));
        get(module + "downloadLinkedApplicationIcon/" + item + wiki);
        assertTrue(java.util.Arrays.equals(PNG, mLast.body()));

        // A site-wide application is made under "projects" with type iframe, and then deleted
        // through the selection form, which needs its _submitterURL sent back.
        upload(module + "createSiteLinkedApplication/projects", "title", "Site help", "applicationUrl", BASE + "/sf/help",
            "applicationType", "iframe", "sfsubmit", "Save");
        String site = follow();
        String help = find("viewSiteLinkedApplication\\?id=(lapp\\d+)\">Site help<", site);
        assertTrue(get(module + "viewSiteLinkedApplication?id=" + help).contains("src=\"" + BASE + "/sf/help?sfUsername=scmadmin"));
        post(module + "selectSiteLinkedApplications/projects", "_listItem", help, "sfsubmit", "delete",
            "_submitterURL", find("name=\"_submitterURL\" value=\"([^\"]+)\"", site));
        assertFalse(follow().contains(">Site help<"));
    }

    @Test
    public void movingACardOnThePlanningBoardMovesTheItem() throws Exception {
        // The tracker API takes the project path and answers the proj id, which the planning API
        // below takes instead.
        String project = find("\"projectId\":\"(proj\\d+)\"", rest("POST", "/ctfrest/tracker/v1/projects/" + mProject + "/trackers",
            "{\"name\":\"bugs\",\"title\":\"Bugs\",\"description\":\"b\",\"icon\":\"icon_01.png\"}"));
        String tracker = find("\"trackerId\":\"(tracker\\d+)\"", body());
        String[] plans = new String[2];
        for (int i = 0; i < 2; i++) {
            plans[i] = find("\"planningFolderId\":\"(plan\\d+)\"", rest("POST", "/ctfrest/planning/v1/projects/" + project
                + "/planningfolders", "{\"title\":\"Sprint" + (i + 1) + "\",\"description\":\"s\"}"));
        }
        // Both cards go into Sprint1; body() then holds the answer for Card two, so two and
        // version are that card's id and version.
        for (String title : new String[] {"Card one", "Card two"}) {
            rest("POST", "/ctfrest/tracker/v1/planningfolders/" + plans[0] + "/artifacts", "{\"title\":\"" + title
                + "\",\"description\":\"d\",\"trackerId\":\"" + tracker + "\",\"status\":\"Open\"}");
        }
        String two = find("\"id\":\"(artf\\d+)\"", body());
        String version = find("\"version\":(\\d+)", body());
        assertTrue(get("/sf/projectboards/do/viewPlanningBoard/" + mProject).contains("<li data-id=\"planning.sprint2\">Sprint2</li>"));
        // The board's two columns, named by planning folder path; the same settings pick which
        // cards the board answers.
        String columns = "{\"columnSettings\":[{\"id\":\"planning.sprint1\",\"text\":\"Sprint1\"},"
            + "{\"id\":\"planning.sprint2\",\"text\":\"Sprint2\"}]}";
        String cards = get("/sf/projectboards/do/getPlanningBoardArtifacts/" + mProject + "?columnSettings=" + URLEncoder.encode(columns, "UTF-8"));
        assertTrue(cards, cards.contains("Card one") && cards.contains("Card two"));
        // Moves Card two from Sprint1 to Sprint2; %s takes the artifact version.
        String move = "{\"sourcePlanningFolderPath\":\"planning.sprint1\",\"destinationPlanningFolderPath\":\"planning.sprint2\","
            + "\"sourceTeamId\":\"\",\"destinationTeamId\":\"\",\"actualArtifactId\":\"" + two + "\",\"artifactVersion\":\"%s\","
            + "\"sourceColumnId\":\"c0\",\"destinationColumnId\":\"c1\",\"planningFolderSelections\":" + columns + "}";
        send(HttpRequest.newBuilder(URI.create(BASE + "/sf/projectboards/do/moveArtifact/" + mProject))
            .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(String.format(move, version))));
        // The move answers a redirect to the card data, which follow() fetches.
        cards = follow();
        // "}],[{" marks where the first column's cards end and the second's begin, so Card one
        // must come before it and Card two after.
        int second = cards.indexOf("}],[{");
        assertTrue(cards, cards.indexOf("\"Card one\"") < second && second < cards.indexOf("\"Card two\""));
        assertTrue(rest("GET", "/ctfrest/tracker/v1/artifacts/" + two, null).contains("\"planningFolderId\":\"" + plans[1] + "\""));
        // Repeating the move with the version read before the first move must be refused as not
        // the latest.
        send(HttpRequest.newBuilder(URI.create(BASE + "/sf/projectboards/do/moveArtifact/" + mProject))
            .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(String.format(move, version))));
        assertTrue(body(), body().contains("\"message\":\"planning.artifact.not.latest\""));
    }

    @Test
    public void feedsAnswerRssWithAssignedItemsForumPostsAndNews() throws Exception {
        // The news, feed and membership calls take the proj id, which is looked up from the path
        // here.
        String project = find("\"id\":\"(proj\\d+)\"", rest("GET", "/ctfrest/foundation/v1/projects/" + mProject, null));
        // Adds the super user to the project, with an empty PUT, before the news posts are made.
        rest("PUT", "/ctfrest/foundation/v1/users/by-username/scmadmin/projects/" + project, null);
        for (String title : new String[] {"Release 1 is out", "Sprint 2 starts"}) {
            rest("POST", "/ctfrest/news/v1/posts", "{\"projectId\":\"" + project + "\",\"title\":\"" + title + "\",\"body\":\"b\"}");
            assertEquals(body(), 201, mLast.statusCode());
        }
        String rss = get("/sf/rss_2.0/news/" + project);
        // The feed lists the newer post first: Sprint 2 starts before Release 1 is out.
        assertTrue(rss, rss.contains("<rss") && rss.indexOf("<title>Sprint 2 starts</title>") < rss.indexOf("<title>Release 1 is out</title>"));
        assertTrue(get("/sf/atom_1.0/news/" + project).contains("<feed"));
        get("/sf/news/do/createNewsPost/" + mProject + "?page_id");
        assertEquals(200, mLast.statusCode());
        // Two artifacts assigned to the super user must both appear in the assigned-items feed,
        // whose title starts with the proj id.
        String tracker = find("\"trackerId\":\"(tracker\\d+)\"", rest("POST", "/ctfrest/tracker/v1/projects/" + mProject + "/trackers",
            "{\"name\":\"bugs\",\"title\":\"Bugs\",\"description\":\"b\",\"icon\":\"icon_01.png\"}"));
        for (String title : new String[] {"Fix login", "Fix logout"}) {
            rest("POST", "/ctfrest/tracker/v1/trackers/" + tracker + "/artifacts", "{\"title\":\"" + title
                + "\",\"description\":\"d\",\"status\":\"Open\",\"priority\":2,\"assignedTo\":\"scmadmin\"}");
        }
        rss = get("/sf/rss_2.0/assigned/" + project);
        assertTrue(rss, rss.contains("<title>" + project + ": My Artifacts</title>") && rss.contains(": Fix login</title>")
            && rss.contains(": Fix logout</title>"));
        // The forum form is sent with every one of its fields; the topics below go through the
        // multipart upload.
        post("/sf/discussion/do/createForum/" + mProject + "/discussion", "title", "General", "description", "g", "forumType",
            "public", "forumModerated", "false", "moderators", "", "trustedUsers", "", "captcha", "NO", "webPosting", "1",
            "emailPosting", "1", "emailMonitoring", "1", "listName", "", "prefix", "", "footer", "", "messageSize", "0",
            "replyTo", "1", "sfsubmit", "Save");
        for (String title : new String[] {"Alpha topic", "Beta topic"}) {
            upload("/sf/discussion/do/createTopic/" + mProject + "/discussion.general", "title", title, "content", "about it",
                "cc", "", "subjectprefix", "", "captcha", "", "sfsubmit", "Save");
        }
        // The first forumNNN anywhere in the topic list is taken as the forum's id.
        String forum = find("(forum\\d+)", get("/sf/discussion/do/listTopics/" + mProject + "/discussion.general"));
        rss = get("/sf/rss_2.0/post/" + project + "?forumId=" + forum);
        assertTrue(rss, rss.contains("<title>General - ") && rss.indexOf(": Beta topic</title>") < rss.indexOf(": Alpha topic</title>"));
        get("/sf/rss_2.0/post/" + project + "?forumId=forum0");
        assertEquals(404, mLast.statusCode());
        get("/sf/rss_2.0/news/x1001");
        assertEquals(400, mLast.statusCode());
        mCookies.getCookieStore().removeAll();
        get("/sf/rss_2.0/news/" + project);
        assertEquals(401, mLast.statusCode());
    }

    /** The project's metrics page lists the project-wide datamart reports, not the site-wide ones. */
    @Test
    public void theProjectMetricsPageListsTheProjectWideReports() throws Exception {
        String page = get("/sf/datamart/do/projectMetrics/" + mProject);
        // The metrics table must hold the project activity report row, with its name, id and
        // period.
        assertTrue(page, page.contains("<td>Project activity by day</td><td>projectWideReportAllActivity</td><td>day</td>"));
        // A site-wide report's row would carry an artifact cell, which must be absent.
        assertFalse(page, page.contains("<td>artifact</td>"));
    }

    /**
     * The site's page (custom.vm) from the overrides directory that the template engine reads first; an image the
     * overrides directory's customization.properties names is served under /sf/custom/<id>, an unknown id is refused.
     */
    @Test
    public void theSitesPageShowsItsBrandingOverrideInTheFrame() throws Exception {
        // Writes custom.vm into the overrides directory under the server's home, given by the
        // wildfly.home system property.
        java.nio.file.Path template = Paths.get(System.getProperty("wildfly.home"), "standalone", "data", "sf", "var", "overrides",
            "templates", "sfmain", "custom.vm");
        Files.createDirectories(template.getParent());
        Files.write(template, "<h2 id=\"ours\">Welcome to $MESSAGE.get(\"common\", \"sourceforge.name\")</h2>".getBytes(StandardCharsets.UTF_8));
        String page = get("/sf/sfmain/do/custom");
        // The $MESSAGE call in the template must come out as the bundle text, inside the frame
        // that has the menu bar.
        assertTrue(page, page.contains("<h2 id=\"ours\">Welcome to " + text("common", "sourceforge.name") + "</h2>")
            && page.contains("id=\"menuBar\""));
        assertTrue(get("/sf/sfmain/do/thirdPartyTop").contains("target=\"_top\""));
        // From templates/sfmain, two levels up is the overrides directory.
        java.nio.file.Path overrides = template.getParent().getParent().getParent();
        Files.write(overrides.resolve("logo.gif"), "GIF89a".getBytes(StandardCharsets.UTF_8));
        // The image id logo maps to /logo.gif relative to the overrides directory, so
        // /sf/custom/logo serves the file written above.
        Files.write(overrides.resolve("customization.properties"), "logo=/logo.gif\n".getBytes(StandardCharsets.UTF_8));
        assertEquals("GIF89a", get("/sf/custom/logo"));
        assertTrue(mLast.headers().firstValue("Content-Type").get().startsWith("image/gif"));
        get("/sf/custom/unknown");
        // An id with no entry in customization.properties must answer 500.
        assertEquals(500, mLast.statusCode());
    }

    private String rest(String method, String path, String json) throws Exception {
        // A null json sends no body; the JSON Content-Type header is sent with every method, GET
        // included.
        send(HttpRequest.newBuilder(URI.create(BASE + path)).header("Authorization", "Bearer " + mToken)
            .header("Content-Type", "application/json").method(method, json == null
                ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json)));
        return body();
    }

    /**
     * The page structure's tree calls only functions of the layout's script (StaticTree's set-up calls,
     * toggleVisibility), which open the pages above the current one.
     */
    @Test
    public void thePageStructureTreeCallsOnlyFunctionsOfTheLayoutsScript() throws Exception {
        String path = find("href=\"/sf/page/do/editContentStructure/(" + mProject + "/page\\.page\\d+)\">",
            get("/sf/page/do/editContentStructure/" + mProject + "/page"));
        // Each page is made under the previous one: home, then Roadmap, then Q1, with path growing
        // by one ".pageNNN" each time.
        for (String title : new String[] {"Roadmap", "Q1"}) {
            post("/sf/page/do/createPage/" + path, "title", title, "parentPage", "current", "visibility", "visible", "sfsubmit", "Save");
            path = find("editContentStructure/(" + path.replace(".", "\\.") + "\\.page\\d+)", mLast.headers().firstValue("Location").get());
        }
        String page = get("/sf/page/do/editContentStructure/" + path);
        // The list that undefinedCalls returns for the page and sf.js must print as "[]", that is,
        // be empty.
        assertEquals(page, "[]", BrowserUiSession.undefinedCalls(page, get("/sf/common/js/sf.js")).toString());
        // For "projects.x/page.page1.page2.page3", ids[length-2] is page2, the Roadmap page, and
        // ids[length-3] is page1, the home page.
        String[] ids = path.split("\\.");
        assertTrue(page, page.contains("toggleVisibility('" + ids[ids.length - 2] + "', '" + ids[ids.length - 3] + "', ")
            && page.contains("openChildren('" + ids[ids.length - 2] + "')") && page.contains("openChildren('" + ids[ids.length - 3] + "')"));
    }

    /** The linked application pages show the type and single sign-on stored or typed, so that a save keeps them. */
    @Test
    public void aLinkedApplicationKeepsItsTypeAndSingleSignOnWhenItsTitleIsEdited() throws Exception {
        String module = "/sf/linkedapplication/do/";
        String redirect = "value=\"redirect\" checked>", sso = "name=\"singleSignonEnabled\" value=\"true\" checked>";
        // form[3] is the applicationUrl value: left empty first to be refused, then filled in
        // before the real create.
        String[] form = {"title", "Board", "applicationUrl", "", "applicationType", "redirect", "singleSignonEnabled", "true", "sfsubmit", "Save"};
        String refused = upload(module + "createSiteLinkedApplication/projects", form);
        // The refused form must keep redirect and single sign-on checked as typed.
        assertTrue(refused, refused.contains(text("linkedapplication", "errors.required", text("linkedapplication", "linked_application.url")))
            && refused.contains(redirect) && refused.contains(sso));
        form[3] = BASE + "/sf/board";
        upload(module + "createSiteLinkedApplication/projects", form);
        String site = follow();
        String board = find("viewSiteLinkedApplication\\?id=(lapp\\d+)\">Board<", site);
        String edit = get(module + "editSiteLinkedApplication/projects?id=" + board);
        assertTrue(edit, edit.contains(redirect) && edit.contains(sso));
        // The application type is sent back as whichever radio button the edit page has checked.
        upload(module + "editSiteLinkedApplication/projects?id=" + board, "version", find("name=\"version\" value=\"(\\d+)\"", edit),
            "title", "Board 2", "applicationUrl", BASE + "/sf/board", "applicationType", find("value=\"(\\w+)\" checked>", edit),
            "singleSignonEnabled", "true", "sfsubmit", "Save");
        String view = get(module + "viewSiteLinkedApplication?id=" + board);
        // A redirect view with single sign-on replaces the location and carries a login token.
        assertTrue(view, view.contains("location.replace(") && view.contains("sfLoginToken"));
        post(module + "selectSiteLinkedApplications/projects", "_listItem", board, "sfsubmit", "delete",
            "_submitterURL", find("name=\"_submitterURL\" value=\"([^\"]+)\"", site));

        // A project application saved with single sign-on must show it checked when edited.
        upload(module + "createLinkedApplication/" + mProject, "title", "Wiki", "applicationUrl", BASE + "/sf/", "singleSignonEnabled", "true",
            "sfsubmit", "Save");
        String wiki = find("value=\"(lapp\\d+)\"></td>(?:(?!</tr>).)*>Wiki<", follow());
        assertTrue(get(module + "editLinkedApplication/" + mProject + "/linkedapplication/" + wiki).contains(sso));
    }

    /**
     * A site application of the redirect type with single sign-on sends the browser on to its address with
     * that address's own query and the user and one-time token added; an unknown application answers the 404 page.
     */
    @Test
    public void aRedirectSiteApplicationGoesToItsAddressWithItsQueryAndTheLoginToken() throws Exception {
        String module = "/sf/linkedapplication/do/";
        upload(module + "createSiteLinkedApplication/projects", "title", "Board", "applicationUrl", BASE + "/sf/board?x=1&y=two",
            "applicationType", "redirect", "singleSignonEnabled", "true", "sfsubmit", "Save");
        String site = follow();
        String board = find("viewSiteLinkedApplication\\?id=(lapp\\d+)\">Board<", site);
        String view = get(module + "viewSiteLinkedApplication?id=" + board);
        // The address is unescaped from HTML, &amp; back to &, before matching.
        String address = find("id=\"returnUrl\" href=\"([^\"]+)\"", view).replace("&amp;", "&");
        // Pattern.quote makes the expected prefix literal, and only the token after sfLoginToken=
        // is left to "\w+".
        assertTrue(view, address.matches(java.util.regex.Pattern.quote(BASE + "/sf/board?x=1&y=two&sfUsername=scmadmin&sfLoginToken=") + "\\w+")
            && view.contains("location.replace(document.getElementById('returnUrl').href)"));
        get(module + "viewSiteLinkedApplication?id=lapp99999999");
        assertTrue(body(), body().contains(text("common", "error.404.title")));
        post(module + "selectSiteLinkedApplications/projects", "_listItem", board, "sfsubmit", "delete",
            "_submitterURL", find("name=\"_submitterURL\" value=\"([^\"]+)\"", site));
    }

    /** A project's linked application is always an iframe, so only the site's form offers iframe or redirect. */
    @Test
    public void onlyTheSitesLinkedApplicationFormOffersIframeOrRedirect() throws Exception {
        String module = "/sf/linkedapplication/do/";
        String choice = "name=\"applicationType\"";
        String form = get(module + "createLinkedApplication/" + mProject);
        // The project form asks for an address but offers no application type, and its edit form
        // must not offer one either.
        assertTrue(form, form.contains("name=\"applicationUrl\"") && !form.contains(choice));
        upload(module + "createLinkedApplication/" + mProject, "title", "Wiki", "applicationUrl", BASE + "/sf/", "sfsubmit", "Save");
        String wiki = find("value=\"(lapp\\d+)\"></td>(?:(?!</tr>).)*>Wiki<", follow());
        assertFalse(get(module + "editLinkedApplication/" + mProject + "/linkedapplication/" + wiki).contains(choice));
        form = get(module + "createSiteLinkedApplication/projects");
        assertTrue(form, form.contains(choice + " value=\"iframe\"") && form.contains(choice + " value=\"redirect\""));
    }

    /**
     * In the page structure four deep, each page's row has one image more before its link than its parent's row,
     * each served as a 16x16 PNG, so each level stands one step right of its parent; the plus, and the minus that the
     * layout's script puts in its place, draw a sign where the indent is blank.
     */
    @Test
    public void thePageStructureFourDeepStandsEachLevelOneStepRightOfItsParent() throws Exception {
        String path = find("href=\"/sf/page/do/editContentStructure/(" + mProject + "/page\\.page\\d+)\">",
            get("/sf/page/do/editContentStructure/" + mProject + "/page"));
        // Three nested pages under home give four rows in the structure.
        for (String title : new String[] {"Roadmap", "Q1", "January"}) {
            post("/sf/page/do/createPage/" + path, "title", title, "parentPage", "current", "visibility", "visible", "sfsubmit", "Save");
            path = find("editContentStructure/(" + path.replace(".", "\\.") + "\\.page\\d+)", mLast.headers().firstValue("Location").get());
        }
        // Each match is the part of a tree row before its first link, where the indent images are.
        Matcher row = Pattern.compile("class='StaticTreeBranch TreeNode'>(.*?)<a ").matcher(get("/sf/page/do/editContentStructure/" + path));
        int depth = 0;
        while (row.find()) {
            int width = 0;
            // Adds up the width of every image in the row.
            for (Matcher image = Pattern.compile("src=\"([^\"]+)\"").matcher(row.group(1)); image.find(); ) {
                width += imageWidth(image.group(1));
            }
            // depth is raised before the compare, so row 1 must total 16 pixels, row 2 32, up to
            // 64 for row 4.
            assertEquals(row.group(1), 16 * ++depth, width);
        }
        assertEquals(4, depth);
        // The minus image must also be 16 wide, so swapping it for the plus moves nothing.
        assertEquals(16, imageWidth("/sf-images/pngs/cat_minus.png"));
    }

    /** The width of the image served at the path, 16 high, which draws a sign if it is a plus or a minus and is blank if not. */
    private int imageWidth(String path) throws Exception {
        get(path);
        assertEquals(path, 200, mLast.statusCode());
        // ImageIO decodes the served bytes into pixels.
        java.awt.image.BufferedImage image = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(mLast.body()));
        boolean drawn = false;
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                // getRGB packs alpha into the top byte, so any pixel with alpha above 0 counts as
                // drawn.
                drawn |= image.getRGB(x, y) >>> 24 != 0;
            }
        }
        assertEquals(path, 16, image.getHeight());
        // Only files named ...plus.png or ...minus.png may have a drawn pixel; any other image
        // must be fully transparent.
        assertEquals(path, path.matches(".*(plus|minus)\\.png"), drawn);
        return image.getWidth();
    }

    /**
     * An application of service type REST (the test application at /iaf/rest/api, asked for its parameters without a
     * project at registration) is registered, added to two projects with its parameter, edited in one and removed.
     */
    @Test
    public void aRestIntegratedApplicationIsRegisteredAddedToTwoProjectsAndConfigured() throws Exception {
        String name = "ir" + Long.toString(System.nanoTime(), 36);
        String create = "/sf/sfmain/do/createIntegratedApplication";
        // The deploy descriptor's SOAP endpoint and service type are replaced by the REST endpoint
        // /iaf/rest/api, and the description is included, so one upload is enough before the GET
        // that completes registration.
        upload(create, "IntAppFile", "@a.xml:text/xml:" + String.format(APP_XML, name, "<description>Builds</description>",
            "p" + name.substring(2, 6), false), "IntDepFile", "@d.xml:text/xml:" + String.format(DEPLOY_XML, name)
            .replace("/sf/services/IntegratedAppTestSoap</endpoint><servicetype>SOAP", "/iaf/rest/api</endpoint><servicetype>REST"),
            "sfsubmit", "Next");
        get(create);
        String id = find("PlugAppId=(plug\\d+)\">" + name + "<", follow());
        // The second project's name is the first one plus "b"; substring(9) strips the 9
        // characters of "projects.".
        String other = mProject + "b";
        send(HttpRequest.newBuilder(URI.create(BASE + "/ctfrest/foundation/v1/projects")).header("Authorization", "Bearer " + mToken)
            .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(
                "{\"title\":\"Pages " + other + "\",\"description\":\"x\",\"name\":\"" + other.substring(9) + "\"}")));
        // Both projects get the application with nightly; only the second is then edited to
        // weekly, and each link is removed at the end of its pass.
        for (String project : new String[] {mProject, other}) {
            post("/sf/pluggable/do/configurePluggableApplication/" + project, "PlugAppId", id, "param_server", "nightly", "sfsubmit", "Save");
            String apps = follow();
            assertTrue(apps, apps.contains(text("pluggable", "configure_pluggable_component.message.add.success", name)));
            String link = find("linkid=(prpl\\d+)\">" + name + "<", apps);
            if (project.equals(other)) {
                // editIntegratedApplication takes the project link's prpl id as PlugAppId, not the
                // plug id.
                post("/sf/pluggable/do/editIntegratedApplication/" + project, "PlugAppId", link, "param_server", "weekly", "sfsubmit", "Save");
                assertTrue(follow().contains(text("pluggable", "edit_integrated_application.message.success", name)));
            }
            post("/sf/pluggable/do/removePluggableComponents/" + project, "_listItem", link, "sfsubmit", "Delete");
        }
        // The application is deleted only after its links in both projects are gone.
        post("/sf/sfmain/do/integratedAppAdmin", "PlugAppId", id, "selectedPlugAppName", name, "sfsubmit", "Delete");
        assertTrue(follow().contains(text("pluggable", "integrated_app_admin_list.message.delete.success", name)));
    }
}
