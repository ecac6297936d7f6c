package com.galroto.ctf.deploy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import org.junit.Test;

/**
 * The documents and tasks pages under /sf (U49-U53) as a browser drives them, as the super user, in a project that
 * each test makes through the REST API.
 */
public class DocmanTaskUiIT {

    private static final String BASE = "http://localhost:" + (8080 + JobsIT.OFFSET);

    private final Map<String, String> mCookies = new LinkedHashMap<String, String>();

    private int mStatus;

    private String mLocation;

    private String mProject;

    /** GET, or POST of the form fields (name, value, name, value...); no redirect is followed. */
    private String call(String path, String... form) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(BASE + path).openConnection();
        c.setInstanceFollowRedirects(false);
        StringBuilder cookies = new StringBuilder();
        for (Map.Entry<String, String> cookie : mCookies.entrySet()) {
            cookies.append(cookies.length() == 0 ? "" : "; ").append(cookie.getKey()).append('=').append(cookie.getValue());
        }
        c.setRequestProperty("Cookie", cookies.toString());
        c.setRequestProperty("Referer", BASE + "/sf/");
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
    private String upload(String path, String fileName, byte[] file, String... form) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(BASE + path).openConnection();
        c.setInstanceFollowRedirects(false);
        StringBuilder cookies = new StringBuilder();
        for (Map.Entry<String, String> cookie : mCookies.entrySet()) {
            cookies.append(cookies.length() == 0 ? "" : "; ").append(cookie.getKey()).append('=').append(cookie.getValue());
        }
        c.setRequestProperty("Cookie", cookies.toString());
        c.setRequestProperty("Referer", BASE + "/sf/");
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

    private byte[] download(String path) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(BASE + path).openConnection();
        StringBuilder cookies = new StringBuilder();
        for (Map.Entry<String, String> cookie : mCookies.entrySet()) {
            cookies.append(cookies.length() == 0 ? "" : "; ").append(cookie.getKey()).append('=').append(cookie.getValue());
        }
        c.setRequestProperty("Cookie", cookies.toString());
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        }
    }

    private String answer(HttpURLConnection c) throws IOException {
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
    private String follow() throws IOException {
        assertEquals(302, mStatus);
        return call(mLocation.substring(BASE.length()));
    }

    private static String text(String bundle, String key, Object... args) {
        String pattern = ResourceBundle.getBundle("strings/" + bundle, Locale.ENGLISH).getString(key);
        return new java.text.MessageFormat(pattern, Locale.ENGLISH).format(args);
    }

    private static String scmadminPassword() throws IOException {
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
        String token = answer(c).replaceFirst(".*\"access_token\":\"([^\"]+)\".*", "$1");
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
        mCookies.clear();
        call("/sf/sfmain/do/login");
        call("/sf/sfmain/do/login", "username", "scmadmin", "password", scmadminPassword(), "sfsubmit", "login");
        assertEquals(302, mStatus);
    }

    @Test
    public void u49FoldersAreCreatedReorderedMovedAndDeleted() throws Exception {
        String root = mProject + "/docman.root";
        call("/sf/docman/do/createDocumentFolder/" + root, "title", "Alpha", "sfsubmit", "Save");
        assertTrue(follow().contains(text("docman", "message.document.folder.created.success")));
        call("/sf/docman/do/createDocumentFolder/" + root, "title", "Beta", "sfsubmit", "Save");
        String list = follow();
        assertTrue(list, list.indexOf("&nbsp;Alpha</a>") < list.indexOf("&nbsp;Beta</a>"));

        String form = call("/sf/docman/do/reorderFolders/" + root);
        String alpha = form.replaceFirst("(?s).*name=\"objectPosition\\((\\w+)\\)\" value=\"\\d+\"> Alpha.*", "$1");
        String beta = form.replaceFirst("(?s).*name=\"objectPosition\\((\\w+)\\)\" value=\"\\d+\"> Beta.*", "$1");
        call("/sf/docman/do/reorderFolders/" + root, "objectPosition(" + alpha + ")", "1", "objectPosition(" + beta + ")", "0",
            "sfsubmit", "Save");
        list = call("/sf/docman/do/listDocuments/" + root);
        assertTrue(list, list.indexOf("&nbsp;Beta</a>") < list.indexOf("&nbsp;Alpha</a>"));

        call("/sf/docman/do/cutDocumentFolder/" + root + ".beta?moveAction=Cut");
        assertTrue(follow().contains(text("docman", "message.folder.cut.success", 1)));
        call("/sf/docman/do/pasteDocumentFolder/" + root + ".alpha?moveAction=Paste");
        assertTrue(follow().contains(text("docman", "message.folder.paste.success", 1)));
        list = call("/sf/docman/do/listDocuments/" + root + ".alpha.beta");
        assertEquals(list, 200, mStatus);
        assertTrue(list, list.contains("href=\"/sf/docman/do/listDocuments/" + root + ".alpha.beta\""));

        assertTrue(call("/sf/docman/do/deleteDocumentFolderConfirm/" + root + ".alpha.beta").contains("deleteDocumentFolderForm"));
        call("/sf/docman/do/deleteDocumentFolder/" + root + ".alpha.beta", "sfsubmit", "Delete");
        assertTrue(mLocation, mLocation.contains("/listDocuments/" + root + ".alpha?"));
        list = follow();
        assertTrue(list, list.contains(text("docman", "message.folder.deleted.success")) && !list.contains("&nbsp;Beta</a>"));
    }

    @Test
    public void u49AFolderWithoutANameAndTheRootFolderAreRefused() throws Exception {
        String root = mProject + "/docman.root";
        String page = call("/sf/docman/do/createDocumentFolder/" + root, "title", "", "sfsubmit", "Save");
        assertTrue(page, page.contains(text("docman", "errors.required", text("docman", "document_folder.name"))));
        call("/sf/docman/do/deleteDocumentFolder/" + root, "sfsubmit", "Delete");
        assertTrue(follow().contains(text("docman", "errors.cannot-delete-root-folder")));
        call("/sf/docman/do/cutDocumentFolder/" + root + "?moveAction=Cut");
        assertTrue(follow().contains(text("docman", "errors.cannot-cut-root-folder")));
        call("/sf/docman/do/deleteDocumentFolder/" + root);
        assertFalse(follow().contains(text("docman", "message.folder.deleted.success")));
    }

    @Test
    public void u50DocumentsAreUploadedEditedToANewVersionAndEachVersionDownloads() throws Exception {
        String root = mProject + "/docman.root";
        byte[] first = "first version\n".getBytes(StandardCharsets.UTF_8);
        byte[] second = new byte[2000];
        new java.util.Random(7).nextBytes(second);
        upload("/sf/docman/do/createDocument/" + root, "one.txt", first, "title", "One", "description", "d",
            "status", "Draft", "createOption", "fromFile", "sfsubmit", "SaveAndView");
        String doc = mLocation.replaceFirst(".*/viewDocumentProperties/([^?]+).*", "$1");
        assertTrue(follow().contains(text("docman", "message.document.created.success")));
        upload("/sf/docman/do/createDocument/" + root, "two.txt", first, "title", "Two", "description", "d",
            "status", "Draft", "createOption", "fromFile", "sfsubmit", "SaveAndView");
        String list = call("/sf/docman/do/listDocuments/" + root);
        assertTrue(list, list.contains(">One</a>") && list.contains(">Two</a>"));

        String edit = call("/sf/docman/do/editDocument/" + doc);
        String version = edit.replaceFirst("(?s).*name=\"version\" value=\"(\\d+)\".*", "$1");
        upload("/sf/docman/do/editDocument/" + doc, "one.bin", second, "version", version, "title", "One",
            "description", "d2", "status", "Draft", "createOption", "fromFile", "versionComment", "second", "sfsubmit", "Save");
        String view = follow();
        assertTrue(view, view.contains(text("docman", "message.document.updated.success")) && view.contains("one.bin (2000)"));
        assertTrue(view, view.contains("/downloadDocument/" + doc + "/1\"") && view.contains("/downloadDocument/" + doc + "/2\""));
        assertTrue(java.util.Arrays.equals(first, download("/sf/docman/do/downloadDocument/" + doc + "/1")));
        assertTrue(java.util.Arrays.equals(second, download("/sf/docman/do/downloadDocument/" + doc + "/2")));
    }

    @Test
    public void u50ADocumentWithoutAFileIsRefused() throws Exception {
        String page = upload("/sf/docman/do/createDocument/" + mProject + "/docman.root", null, null, "title", "None",
            "description", "d", "status", "Draft", "createOption", "fromFile", "sfsubmit", "SaveAndView");
        assertEquals(page, 200, mStatus);
        assertTrue(page, page.contains(text("docman", "documentform.errors.required.file")));
    }

    /** The JSON command that the create-task page posts. */
    private String createTask(String group, String name, String start, String end) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(BASE + "/sf/ctf-api/project/taskmgr/createTask").openConnection();
        StringBuilder cookies = new StringBuilder();
        for (Map.Entry<String, String> cookie : mCookies.entrySet()) {
            cookies.append(cookies.length() == 0 ? "" : "; ").append(cookie.getKey()).append('=').append(cookie.getValue());
        }
        c.setRequestProperty("Cookie", cookies.toString());
        c.setRequestProperty("Referer", BASE + "/sf/");
        c.setRequestProperty("Content-Type", "application/json");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("{\"projectPath\":\"" + mProject + "\",\"folderPath\":\"taskmgr." + group + "\",\"taskName\":\"" + name
                + "\",\"taskDescription\":\"d\",\"status\":\"NotStarted\",\"priority\":\"3\",\"estimatedHours\":\"8\",\"startDate\":"
                + java.sql.Timestamp.valueOf(start + " 00:00:00").getTime() + ",\"endDate\":"
                + java.sql.Timestamp.valueOf(end + " 00:00:00").getTime() + "}").getBytes(StandardCharsets.UTF_8));
        }
        return answer(c);
    }

    @Test
    public void u53TaskGroupsAndTasksAreCreatedListedViewedAndTheAdminPagesSave() throws Exception {
        String app = mProject + "/taskmgr";
        assertTrue(call("/sf/taskmgr/do/createRootTaskGroup/" + app).contains("action=\"/sf/taskmgr/do/createRootTaskGroup/"));
        call("/sf/taskmgr/do/createRootTaskGroup/" + app, "title", "Phase1", "sfsubmit", "Save");
        assertTrue(follow().contains(text("taskmgr", "create.taskgroup.message.success")));
        call("/sf/taskmgr/do/createRootTaskGroup/" + app, "title", "Phase2", "sfsubmit", "Save");
        String summary = follow();
        assertTrue(summary, summary.contains(">Phase1</a>") && summary.contains(">Phase2</a>"));
        call("/sf/taskmgr/do/editTaskGroup/" + app + ".phase2", "title", "Phase2b", "description", "x", "sfsubmit", "Save");
        assertTrue(follow().contains(text("taskmgr", "edit.taskgroup.message.success")));

        assertTrue(createTask("phase1", "Design", "2027-01-04", "2027-01-08").contains("\"type\":\"CreateTaskOK\""));
        assertTrue(createTask("phase1", "Build", "2027-01-11", "2027-01-15").contains("\"type\":\"CreateTaskOK\""));
        String list = call("/sf/taskmgr/do/listTasks/" + app + ".phase1");
        String task = list.replaceFirst("(?s).*href=\"/sf/taskmgr/do/viewTask/([^\"]+)\">Design</a>.*", "$1");
        assertTrue(list, list.contains(">Build</a>"));
        String view = call("/sf/taskmgr/do/viewTask/" + task);
        assertTrue(view, view.contains("Design</h2>") && view.contains("2027-01-08"));

        for (String page : new String[] {"adminGeneralSettings", "adminAlert", "adminChangeApproval"}) {
            assertEquals(page, 200, adminStatus(call("/sf/taskmgr/do/" + page + "/" + mProject)));
        }
        String saved = call("/sf/taskmgr/do/adminCalendar/" + mProject, "includeWeekends", "true", "sfsubmit", "Save");
        assertTrue(saved, saved.contains(text("taskmgr", "success.admin_general_settings.defaultCalendar")));
    }

    private int adminStatus(String page) {
        assertTrue(page, page.contains("id=\"adminForm\""));
        return mStatus;
    }

    @Test
    public void u53ATaskThatEndsBeforeItStartsIsRefused() throws Exception {
        call("/sf/taskmgr/do/createRootTaskGroup/" + mProject + "/taskmgr", "title", "G", "sfsubmit", "Save");
        String answer = createTask("g", "Late", "2027-01-08", "2027-01-04");
        assertTrue(answer, answer.contains("\"type\":\"StartDateGreaterThanEndDateError\""));
        assertTrue(call("/sf/taskmgr/do/createTask/" + mProject + "/taskmgr.g")
            .contains(text("taskmgr", "create_task.error.StartDateGreaterThanEndDateError")));
        assertFalse(call("/sf/taskmgr/do/listTasks/" + mProject + "/taskmgr.g").contains(">Late</a>"));
    }
}
