package com.galroto.ctf.deploy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
import java.util.ResourceBundle;

import java.io.FileInputStream;
import java.util.Properties;
import org.junit.Test;

/**
 * The tracker module in the browser, in a project made through the REST API: U46 (create and edit a tracker on the
 * trackers admin page, the clone form's empty title) and U34 (the trackers home lists them).
 */
public class TrackerUiIT {

    private static final String BASE = "http://localhost:" + (8080 + JobsIT.OFFSET);

    private final Map<String, String> mCookies = new LinkedHashMap<String, String>();

    private int mStatus;

    private String mLocation;

    /** GET, or POST of the form fields (name, value, name, value...); no redirect is followed. */
    private String call(String path, String... form) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(BASE + path).openConnection();
        c.setInstanceFollowRedirects(false);
        StringBuilder cookies = new StringBuilder();
        for (Map.Entry<String, String> cookie : mCookies.entrySet()) {
            cookies.append(cookies.length() == 0 ? "" : "; ").append(cookie.getKey()).append('=').append(cookie.getValue());
        }
        c.setRequestProperty("Cookie", cookies.toString());
        if (form.length > 0) {
            StringBuilder body = new StringBuilder();
            for (int i = 0; i < form.length; i += 2) {
                body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
            }
            c.setRequestMethod("POST");
            c.setRequestProperty("Referer", BASE + path);
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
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

    private static String text(String bundle, String key, Object... args) {
        String pattern = ResourceBundle.getBundle("strings/" + bundle, Locale.ENGLISH).getString(key);
        return new java.text.MessageFormat(pattern, Locale.ENGLISH).format(args);
    }

    /** The login page, then a post of its form with the session's token. */
    private String login(String username, String password) throws IOException {
        String page = call("/sf/sfmain/do/login");
        assertEquals(page, 200, mStatus);
        assertTrue(page, page.contains("id=\"localLogin\""));
        return call("/sf/sfmain/do/login", "_xsrftoken", mCookies.get("_xsrftoken"), "username", username,
            "password", password, "sfsubmit", "login");
    }

    private static String scmadminPassword() throws IOException {
        return new String(Files.readAllBytes(Paths.get("target/scmadmin.password")), StandardCharsets.UTF_8).trim();
    }

    /** A new project made by scmadmin through the REST API; answers its path. */
    private String newProject() throws IOException {
        Properties secrets = new Properties();
        try (InputStream in = new FileInputStream("target/oauth-client-secrets.properties")) {
            secrets.load(in);
        }
        String token = rest("POST", "/oauth/auth/token", "grant_type=password&client_id=api-client&client_secret="
                + secrets.getProperty("api-client") + "&username=scmadmin&password=" + scmadminPassword()
                + "&scope=urn:ctf:services:ctf", "application/x-www-form-urlencoded", null)
                .replaceFirst(".*\"access_token\":\"([^\"]+)\".*", "$1");
        String name = "trk" + Long.toString(System.nanoTime(), 36);
        String project = rest("POST", "/ctfrest/foundation/v1/projects", "{\"title\":\"Tracker project " + name
                + "\",\"description\":\"tracker UI test\",\"name\":\"" + name + "\"}", "application/json", token);
        assertTrue(project, project.contains("\"path\":\"projects." + name + "\""));
        return "projects." + name;
    }

    private static String rest(String method, String path, String body, String type, String token) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(BASE + path).openConnection();
        c.setRequestMethod(method);
        if (token != null) {
            c.setRequestProperty("Authorization", "Bearer " + token);
        }
        c.setRequestProperty("Content-Type", type);
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private String createTracker(String project, String title) throws IOException {
        String form = call("/sf/tracker/do/createTracker/" + project + "/tracker");
        assertEquals(form, 200, mStatus);
        call("/sf/tracker/do/createTracker/" + project + "/tracker", "_xsrftoken", mCookies.get("_xsrftoken"),
            "trackerTitle", title, "trackerDescription", "about " + title, "sfsubmit", "Save");
        assertEquals(302, mStatus);
        return call(mLocation.substring(mLocation.indexOf("/sf/")));
    }

    @Test
    public void trackersAreCreatedAndEditedAndListedOnTheTrackersHome() throws Exception {
        String project = newProject();
        login("scmadmin", scmadminPassword());
        createTracker(project, "Bugs");
        String admin = createTracker(project, "Features");
        assertTrue(admin, admin.contains(text("tracker", "create.tracker.message.success")));
        assertTrue(admin, admin.contains(">Bugs<") && admin.contains(">Features<"));

        call("/sf/tracker/do/adminTrackers/" + project, "_xsrftoken", mCookies.get("_xsrftoken"),
            "selectedTracker", "tracker.bugs", "sfsubmit", "edit");
        assertEquals(302, mStatus);
        String edit = call(mLocation.substring(mLocation.indexOf("/sf/")));
        assertTrue(edit, edit.contains("value=\"Bugs\""));
        String version = edit.replaceFirst("(?s).*name=\"version\" value=\"([^\"]*)\".*", "$1");
        String unit = edit.replaceFirst("(?s).*<option value=\"([^\"]*)\" selected.*", "$1");
        call("/sf/tracker/do/editTracker/" + project + "/tracker.bugs", "_xsrftoken", mCookies.get("_xsrftoken"),
            "title", "Defects", "description", "renamed", "version", version, "trackerUnitId", unit, "sfsubmit", "Save");
        assertEquals(302, mStatus);
        String edited = call(mLocation.substring(mLocation.indexOf("/sf/")));
        assertTrue(edited, edited.contains(">Defects<") && edited.contains(text("tracker", "edit_tracker.message.edit.success")));

        String source = edited.replaceFirst("(?s).*objid=(tracker[0-9]+)\">.*", "$1");
        String empty = call("/sf/tracker/do/cloneTracker/" + project + "/tracker", "_xsrftoken", mCookies.get("_xsrftoken"),
            "sourceTrackerId", source, "trackerTitle", "", "sfsubmit", "Save");
        assertTrue(empty, empty.contains(text("tracker", "error.clone.tracker.empty_title")));

        String home = call("/sf/tracker/do/listTrackers/" + project + "?rootTracker=true");
        assertEquals(home, 200, mStatus);
        assertTrue(home, home.contains(">Defects<") && home.contains(">Features<"));
    }

    @Test
    public void aTrackerTitleOf255CharactersIsRefusedWithTheCodesMessage() throws Exception {
        String project = newProject();
        login("scmadmin", scmadminPassword());
        String page = call("/sf/tracker/do/createTracker/" + project + "/tracker", "_xsrftoken", mCookies.get("_xsrftoken"),
            "trackerTitle", "t".repeat(255), "sfsubmit", "Save");
        assertEquals(page, 200, mStatus);
        assertTrue(page, page.contains(text("tracker", "create.tracker.title.length.error")));
    }
}
