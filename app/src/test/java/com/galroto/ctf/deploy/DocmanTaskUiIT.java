package com.galroto.ctf.deploy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * The documents and tasks pages under /sf (U49-U53) as a browser drives them, as the super user, in a project that
 * each test makes through the REST API.
 */
public class DocmanTaskUiIT extends BrowserUiSession {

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
        HttpURLConnection c = open("/sf/ctf-api/project/taskmgr/createTask");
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

    @Test
    public void u53ADependencyIsAddedAndRemovedAndATaskCannotDependOnItself() throws Exception {
        call("/sf/taskmgr/do/createRootTaskGroup/" + mProject + "/taskmgr", "title", "D", "sfsubmit", "Save");
        createTask("d", "First", "2027-01-04", "2027-01-08");
        createTask("d", "Second", "2027-01-11", "2027-01-15");
        String list = call("/sf/taskmgr/do/listTasks/" + mProject + "/taskmgr.d");
        String first = list.replaceFirst("(?s).*href=\"/sf/taskmgr/do/viewTask/[^\"]+/(\\w+)\">First</a>.*", "$1");
        String second = list.replaceFirst("(?s).*href=\"/sf/taskmgr/do/viewTask/([^\"]+)\">Second</a>.*", "$1");
        String own = second.substring(second.lastIndexOf('/') + 1);
        String page = call("/sf/taskmgr/do/addDependency/" + second, "type", "predecessor", "idSource", "idBox",
            "associationIdString", own, "sfsubmit", "submitItems");
        assertTrue(page, page.contains(text("taskmgr", "add.dependency.error.cannotAssociateToSelf")));
        page = call("/sf/taskmgr/do/addDependency/" + second, "type", "predecessor", "idSource", "idBox",
            "associationIdString", first, "sfsubmit", "submitItems");
        assertTrue(page, page.contains("<li>" + first + ": First</li>"));
        call("/sf/taskmgr/do/addDependency/" + second, "type", "predecessor", "idSource", "idBox", "associationIdString", first,
            "sfsubmit", "submitDescription");
        String view = follow();
        assertTrue(view, view.contains(text("taskmgr", "add.dependency.finish", 1)) && view.contains(first + "\">First</a>"));
        call("/sf/taskmgr/do/removeDependencies/" + second, "type", "predecessor", "_listItem", first, "_submitterURL",
            "/taskmgr/do/viewTask/" + second, "sfsubmit", "Remove");
        view = follow();
        assertTrue(view, view.contains(text("taskmgr", "remove.dependency.finish", 1)) && !view.contains(">First</a>"));
    }

    /**
     * S6: with the project's alerts on for tasks three days overdue, sent to the listed users, the overdue-task job mails
     * the site administrator of the task that ended three days ago, and not of the one that ended two days ago.
     */
    @Test
    public void s6TheOverdueTaskJobMailsTheListedUsersOfTasksOverdueByTheSetDays() throws Exception {
        call("/sf/taskmgr/do/createRootTaskGroup/" + mProject + "/taskmgr", "title", "Late", "sfsubmit", "Save");
        java.time.LocalDate today = java.time.LocalDate.now();
        createTask("late", "Three days over", today.minusDays(6).toString(), today.minusDays(3).toString());
        createTask("late", "Two days over", today.minusDays(6).toString(), today.minusDays(2).toString());
        call("/sf/taskmgr/do/adminAlert/" + mProject);
        call("/sf/taskmgr/do/adminAlert/" + mProject, "sendAlerts", "true", "daysOverdue", "3", "sendToUsers", "true",
            "users", "user103", "sfsubmit", "Save");
        MailIT.takeMails("admin@localhost");
        ScheduledJobsIT.trigger("overdueTaskJob", "taskJobGroup");
        String mails = String.join("\n", MailIT.takeMails("admin@localhost"));
        assertTrue(mails, mails.contains("Overdue: Three days over") && !mails.contains("Overdue: Two days over"));
    }

    /** The documents that the document search of the folder lists for the form (its submit redirects to the results). */
    private String searchDocuments(String folder, String... form) throws IOException {
        String[] fields = java.util.Arrays.copyOf(form, form.length + 4);
        System.arraycopy(new String[] {"context", folder, "sfsubmit", "Search"}, 0, fields, form.length, 4);
        call("/sf/docman/do/searchDocuments/" + folder, fields);
        return follow();
    }

    /**
     * U52: the document search finds a document by a word typed into its text query (through the search index server)
     * and by a word of its title; a text query that the index cannot parse gives the page's message.
     */
    @Test
    public void u52DocumentsAreFoundByATypedWordAndABadQueryIsRefused() throws Exception {
        String root = mProject + "/docman.root";
        for (String title : new String[] {"Heron", "Egret"}) {
            call("/sf/docman/do/createDocument/" + root, "title", title, "description", "d", "status", "Draft",
                "createOption", "fromText", "textContent", "a grey " + title.toLowerCase() + "bird note", "sfsubmit", "SaveAndView");
        }
        Thread.sleep(3000);
        String found = searchDocuments(root, "titleQuery", "", "keywordQuery", "heronbird", "allTextFieldScope", "true");
        assertTrue(found, found.contains(">Heron</a>") && !found.contains(">Egret</a>"));
        found = searchDocuments(root, "titleQuery", "Egret", "keywordQuery", "");
        assertTrue(found, found.contains(">Egret</a>") && !found.contains(">Heron</a>"));
        found = searchDocuments(root, "titleQuery", "", "keywordQuery", "heronbird AND (", "allTextFieldScope", "true");
        assertTrue(found, found.contains(text("docman", "errors.invalid-query")));
    }
}
