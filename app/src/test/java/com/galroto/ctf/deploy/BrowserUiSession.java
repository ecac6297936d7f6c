package com.galroto.ctf.deploy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;

import org.junit.Before;

/**
 * A browser's session with the pages under /sf, as the super user, in a project that each test makes through the REST
 * API: the HTTP calls (cookies, the request token of forms, uploads, redirects) of the browser UI tests.
 */
public abstract class BrowserUiSession {

    protected static final String BASE = "http://localhost:" + (8080 + JobsIT.OFFSET);

    protected final Map<String, String> mCookies = new LinkedHashMap<String, String>();

    protected int mStatus;

    protected String mLocation;

    protected String mProject;

    /** The super user's access token for the REST API. */
    protected String mToken;

    /** A request of the session (its cookies, the Referer that posts need); no redirect is followed. */
    protected HttpURLConnection open(String path) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(BASE + path).openConnection();
        c.setInstanceFollowRedirects(false);
        StringBuilder cookies = new StringBuilder();
        for (Map.Entry<String, String> cookie : mCookies.entrySet()) {
            cookies.append(cookies.length() == 0 ? "" : "; ").append(cookie.getKey()).append('=').append(cookie.getValue());
        }
        c.setRequestProperty("Cookie", cookies.toString());
        c.setRequestProperty("Referer", BASE + "/sf/");
        return c;
    }

    /** GET, or POST of the form fields (name, value, name, value...); no redirect is followed. */
    protected String call(String path, String... form) throws IOException {
        HttpURLConnection c = open(path);
        if (form.length > 0) {
            StringBuilder body = new StringBuilder("_xsrftoken=" + mCookies.get("_xsrftoken"));
            for (int i = 0; i < form.length; i += 2) {
                body.append('&').append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
            }
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        return answer(c);
    }

    /** POST of a multipart form: the fields (name, value...) and, unless null, the file "file". */
    protected String upload(String path, String fileName, byte[] file, String... form) throws IOException {
        HttpURLConnection c = open(path);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
        try (OutputStream out = c.getOutputStream()) {
            StringBuilder head = new StringBuilder("--XyZ\r\nContent-Disposition: form-data; name=\"_xsrftoken\"\r\n\r\n"
                + mCookies.get("_xsrftoken") + "\r\n");
            for (int i = 0; i < form.length; i += 2) {
                head.append("--XyZ\r\nContent-Disposition: form-data; name=\"").append(form[i]).append("\"\r\n\r\n")
                    .append(form[i + 1]).append("\r\n");
            }
            if (file != null) {
                head.append("--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"").append(fileName)
                    .append("\"\r\nContent-Type: application/octet-stream\r\n\r\n");
            }
            out.write(head.toString().getBytes(StandardCharsets.UTF_8));
            if (file != null) {
                out.write(file);
                out.write("\r\n".getBytes(StandardCharsets.UTF_8));
            }
            out.write("--XyZ--\r\n".getBytes(StandardCharsets.UTF_8));
        }
        return answer(c);
    }

    protected byte[] download(String path) throws IOException {
        HttpURLConnection c = open(path);
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        }
    }

    protected String answer(HttpURLConnection c) throws IOException {
        mStatus = c.getResponseCode();
        mLocation = c.getHeaderField("Location");
        for (Map.Entry<String, java.util.List<String>> header : c.getHeaderFields().entrySet()) {
            if ("Set-Cookie".equalsIgnoreCase(header.getKey())) {
                for (String cookie : header.getValue()) {
                    String pair = cookie.split(";", 2)[0];
                    mCookies.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
                }
            }
        }
        try (InputStream in = mStatus < 400 ? c.getInputStream() : c.getErrorStream()) {
            return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Follows the redirect of the last call. */
    protected String follow() throws IOException {
        assertEquals(302, mStatus);
        return call(mLocation.substring(BASE.length()));
    }

    /** The address of the page's link of that id or class, its character references decoded as a browser reads them. */
    static String href(String page, String link) {
        java.util.regex.Matcher a = java.util.regex.Pattern.compile("(?:id|class)=[\"']" + java.util.regex.Pattern.quote(link)
            + "[\"'][^>]*? href=[\"']([^\"']+)[\"']").matcher(page);
        assertTrue(link + " in " + page, a.find());
        return org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(a.group(1));
    }

    /** The address of the page's (last) link whose text is the title. */
    static String linkTitled(String page, String title) {
        return page.replaceFirst("(?s).*href=\"([^\"]+)\">" + java.util.regex.Pattern.quote(title) + "</a>.*", "$1");
    }

    /** The layout ids of a field layout page's rows (their position inputs), in the page's order. */
    static java.util.List<String> layoutIds(String page) {
        return java.util.regex.Pattern.compile("class=\"layoutPosition\" id=\"(fldl[0-9]+)\"").matcher(page).results().map(m -> m.group(1))
            .collect(java.util.stream.Collectors.toList());
    }

    /** The page's hidden fields (name, value...) followed by the fields given: its form as a browser posts it. */
    static String[] withHiddenFields(String page, String... form) {
        java.util.List<String> fields = new java.util.ArrayList<String>();
        java.util.regex.Matcher hidden = java.util.regex.Pattern.compile("<input type=\"hidden\" name=\"([^\"]+)\" value=\"([^\"]*)\">").matcher(page);
        while (hidden.find()) {
            fields.add(hidden.group(1));
            fields.add(org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(hidden.group(2)));
        }
        fields.addAll(java.util.Arrays.asList(form));
        return fields.toArray(new String[0]);
    }

    protected static String text(String bundle, String key, Object... args) {
        String pattern = ResourceBundle.getBundle("strings/" + bundle, Locale.ENGLISH).getString(key);
        return new java.text.MessageFormat(pattern, Locale.ENGLISH).format(args);
    }

    protected static String scmadminPassword() throws IOException {
        return new String(Files.readAllBytes(Paths.get("target/scmadmin.password")), StandardCharsets.UTF_8).trim();
    }

    /** A new project through the REST API, then the browser login. */
    @Before
    public void logInToANewProject() throws Exception {
        Properties secrets = new Properties();
        try (InputStream in = new FileInputStream("target/oauth-client-secrets.properties")) {
            secrets.load(in);
        }
        HttpURLConnection c = (HttpURLConnection) new URL(BASE + "/oauth/auth/token").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("grant_type=password&client_id=api-client&client_secret=" + secrets.getProperty("api-client")
                + "&username=scmadmin&password=" + scmadminPassword() + "&scope=urn:ctf:services:ctf").getBytes(StandardCharsets.UTF_8));
        }
        String token = mToken = answer(c).replaceFirst(".*\"access_token\":\"([^\"]+)\".*", "$1");
        String name = "dt" + Long.toString(System.nanoTime(), 36);
        c = (HttpURLConnection) new URL(BASE + "/ctfrest/foundation/v1/projects").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Authorization", "Bearer " + token);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(("{\"title\":\"Project " + name + "\",\"description\":\"x\",\"name\":\"" + name + "\"}").getBytes(StandardCharsets.UTF_8));
        }
        assertTrue(answer(c), mStatus < 300);
        mProject = "projects." + name;
        logIn("scmadmin", scmadminPassword());
    }

    /** Logs in anew (a new session) as the user. */
    void logIn(String username, String password) throws IOException {
        mCookies.clear();
        call("/sf/sfmain/do/login");
        call("/sf/sfmain/do/login", "username", username, "password", password, "sfsubmit", "login");
        assertEquals(302, mStatus);
    }

    /**
     * The functions that a page calls (onclick="f(...", a script line "  f(...", "new F(...") and that neither the page
     * nor the scripts that the layout loads (/sf/common/js/sf.js and jQuery, given) define: each is an "is not defined" in a
     * browser.
     */
    static java.util.Set<String> undefinedCalls(String page, String script) {
        java.util.Set<String> undefined = new java.util.TreeSet<String>();
        java.util.regex.Matcher call = java.util.regex.Pattern.compile("(?:\\bon[a-z]+=\"\\s*|\\n\\s+|\\bnew )([A-Za-z_]\\w*)\\(")
            .matcher(page);
        while (call.find()) {
            if (!(page + script).contains("function " + call.group(1) + "(") && !script.contains("." + call.group(1) + "=")) {
                undefined.add(call.group(1));
            }
        }
        return undefined;
    }

    /**
     * The request that a tree's plus or minus (expandNode or hideChildren of the layout's script) makes for the node
     * titled so in the given tree HTML: navigateTree with the node, tree, type and opening of its onclick; expand 1 or 0.
     */
    static String navigateTree(String tree, String title, int expand) {
        java.util.regex.Matcher node = java.util.regex.Pattern.compile("(?:expandNode|hideChildren)\\('([\\w-]+)', '(\\w+)', '([^']*)', "
            + "'(\\w+)', (\\w+), '\\w+', event\\);\"[^\\n]*?&nbsp;" + java.util.regex.Pattern.quote(title) + "</a>").matcher(tree);
        assertTrue(title + " in " + tree, node.find());
        return "/sf/docman/do/navigateTree/" + node.group(3) + "?divId=" + node.group(1) + "&treeId=" + node.group(2) + "&treeType="
            + node.group(4) + "&persistOpening=" + node.group(5) + "&expand=" + expand;
    }

    /**
     * The URL of the user picker that the page links beside its form element of the name (UiUtil's NewWindow link), its
     * JavaScript escape of "&" read as the browser reads it.
     */
    protected static String pickerUrl(String page, String element) {
        return page.replaceFirst("(?s).*name=\"" + java.util.regex.Pattern.quote(element) + "\".*?NewWindow\\('([^']+)'.*", "$1")
            .replace("\\u0026", "&");
    }

    /** What the picker's "ok" page hands to its opener: form id, element name and the chosen ids, joined by spaces. */
    protected static String handedBack(String done) {
        return done.replaceFirst("(?s).*name=\"formId\" value=\"([^\"]*)\".*name=\"elementName\" value=\"([^\"]*)\".*"
            + "name=\"userids\" value=\"([^\"]*)\".*", "$1 $2 $3");
    }
}
