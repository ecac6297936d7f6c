/*
 * Drives the documents and tasks web pages as a browser would, posting forms through call and
 * upload and reading each post's redirect through mLocation, mStatus and follow. It checks the
 * returned HTML for message texts that text looks up by bundle and key. Ids, versions, item paths
 * and form actions are cut out of one page with greedy replaceFirst patterns and fed into the next
 * request, so the steps inside each test depend on their order. Private helpers make custom
 * fields, documents, reviews and tasks, the tasks through JSON commands instead of forms. Some
 * helpers log in as another user and back again, and the calls that follow rely on the session
 * they leave.
 */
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
 * The documents and tasks pages under /sf as a browser drives them, as the super user, in a project that
 * each test makes through the REST API.
 */
public class DocmanTaskUiIT extends BrowserUiSession {

    /**
     * Two folders are made under the project's root folder, their order is swapped on the reorder
     * form, Beta is cut and pasted into Alpha, and then it is deleted. Each folder's path is its
     * parent's path plus a dot and its lowercased title, and every later URL here is built that
     * way.
     */
    @Test
    public void foldersAreCreatedReorderedMovedAndDeleted() throws Exception {
        String root = mProject + "/docman.root";
        call("/sf/docman/do/createDocumentFolder/" + root, "title", "Alpha", "sfsubmit", "Save");
        // The create post redirects, so the success text is looked for on the page that follow
        // answers, not on the post's own answer.
        assertTrue(follow().contains(text("docman", "message.document.folder.created.success")));
        call("/sf/docman/do/createDocumentFolder/" + root, "title", "Beta", "sfsubmit", "Save");
        String list = follow();
        // The list prints folders in their position order, so Alpha, made first, must stand before
        // Beta. The page is the assertion's message, so a failure shows the whole list.
        assertTrue(list, list.indexOf("&nbsp;Alpha</a>") < list.indexOf("&nbsp;Beta</a>"));

        String form = call("/sf/docman/do/reorderFolders/" + root);
        // The (?s) flag lets .* cross line breaks, and the greedy .* moves to the last
        // objectPosition input labelled Alpha, keeping only its id. When nothing matches,
        // replaceFirst leaves the whole form in place, and the failure shows up at the next post
        // instead of here.
        String alpha = form.replaceFirst("(?s).*name=\"objectPosition\\((\\w+)\\)\" value=\"\\d+\"> Alpha.*", "$1");
        String beta = form.replaceFirst("(?s).*name=\"objectPosition\\((\\w+)\\)\" value=\"\\d+\"> Beta.*", "$1");
        // Alpha gets position 1 and Beta position 0, which swaps them; the list read next must
        // show Beta first.
        call("/sf/docman/do/reorderFolders/" + root, "objectPosition(" + alpha + ")", "1", "objectPosition(" + beta + ")", "0",
            "sfsubmit", "Save");
        list = call("/sf/docman/do/listDocuments/" + root);
        assertTrue(list, list.indexOf("&nbsp;Beta</a>") < list.indexOf("&nbsp;Alpha</a>"));

        // Cut puts Beta on the clipboard; the success text is built with the count 1 for the one
        // folder. The paste on Alpha that follows moves it, so Beta's path becomes Alpha's path
        // plus ".beta".
        call("/sf/docman/do/cutDocumentFolder/" + root + ".beta?moveAction=Cut");
        assertTrue(follow().contains(text("docman", "message.folder.cut.success", 1)));
        call("/sf/docman/do/pasteDocumentFolder/" + root + ".alpha?moveAction=Paste");
        assertTrue(follow().contains(text("docman", "message.folder.paste.success", 1)));
        // The moved folder must answer 200 at its new path under Alpha, and its list page must
        // link to itself there.
        list = call("/sf/docman/do/listDocuments/" + root + ".alpha.beta");
        assertEquals(list, 200, mStatus);
        assertTrue(list, list.contains("href=\"/sf/docman/do/listDocuments/" + root + ".alpha.beta\""));

        // The confirm page must carry the delete form before the delete itself is posted.
        assertTrue(call("/sf/docman/do/deleteDocumentFolderConfirm/" + root + ".alpha.beta").contains("deleteDocumentFolderForm"));
        call("/sf/docman/do/deleteDocumentFolder/" + root + ".alpha.beta", "sfsubmit", "Delete");
        // The delete redirects to the parent's list; mLocation is read before follow, and the
        // trailing question mark in the check shows a query follows the path.
        assertTrue(mLocation, mLocation.contains("/listDocuments/" + root + ".alpha?"));
        list = follow();
        // Both checks go into one assertion so the page is shown once, whichever of the two fails.
        assertTrue(list, list.contains(text("docman", "message.folder.deleted.success")) && !list.contains("&nbsp;Beta</a>"));
    }

    /**
     * Three refusals: an empty folder title, and deleting or cutting the root folder itself.
     */
    @Test
    public void aFolderWithoutANameAndTheRootFolderAreRefused() throws Exception {
        String root = mProject + "/docman.root";
        // An empty title redisplays the form with the required message, whose argument is the
        // field's bundle label, so the nested text call builds the same string the page prints.
        String page = call("/sf/docman/do/createDocumentFolder/" + root, "title", "", "sfsubmit", "Save");
        assertTrue(page, page.contains(text("docman", "errors.required", text("docman", "document_folder.name"))));
        // The root folder is refused for delete, and at 60 for cut, each refusal read after the
        // redirect.
        call("/sf/docman/do/deleteDocumentFolder/" + root, "sfsubmit", "Delete");
        assertTrue(follow().contains(text("docman", "errors.cannot-delete-root-folder")));
        call("/sf/docman/do/cutDocumentFolder/" + root + "?moveAction=Cut");
        assertTrue(follow().contains(text("docman", "errors.cannot-cut-root-folder")));
        // Without the sfsubmit pair the delete URL deletes nothing, and the page it leads to has
        // no deleted message.
        call("/sf/docman/do/deleteDocumentFolder/" + root);
        assertFalse(follow().contains(text("docman", "message.folder.deleted.success")));
    }

    /**
     * A document is uploaded, edited with a new file to a second version, and each version is
     * downloaded and compared byte for byte.
     */
    @Test
    public void documentsAreUploadedEditedToANewVersionAndEachVersionDownloads() throws Exception {
        String root = mProject + "/docman.root";
        // The first version is short UTF-8 text; the second is 2000 bytes from a Random seeded
        // with 7, so the same binary content is produced each run and the downloads can be
        // compared exactly.
        byte[] first = "first version\n".getBytes(StandardCharsets.UTF_8);
        byte[] second = new byte[2000];
        new java.util.Random(7).nextBytes(second);
        upload("/sf/docman/do/createDocument/" + root, "one.txt", first, "title", "One", "description", "d",
            "status", "Draft", "createOption", "fromFile", "sfsubmit", "SaveAndView");
        // The document's path is the part of the redirect after viewDocumentProperties/ up to any
        // query string.
        String doc = mLocation.replaceFirst(".*/viewDocumentProperties/([^?]+).*", "$1");
        assertTrue(follow().contains(text("docman", "message.document.created.success")));
        // A second document of the same bytes only differs by title; the list must show both
        // titles as links.
        upload("/sf/docman/do/createDocument/" + root, "two.txt", first, "title", "Two", "description", "d",
            "status", "Draft", "createOption", "fromFile", "sfsubmit", "SaveAndView");
        String list = call("/sf/docman/do/listDocuments/" + root);
        assertTrue(list, list.contains(">One</a>") && list.contains(">Two</a>"));

        String edit = call("/sf/docman/do/editDocument/" + doc);
        // The edit post sends back the version number that the form's hidden field carries.
        String version = edit.replaceFirst("(?s).*name=\"version\" value=\"(\\d+)\".*", "$1");
        // Posting one.bin with a version comment adds version 2; the view then names the new file
        // with its size in bytes, here 2000.
        upload("/sf/docman/do/editDocument/" + doc, "one.bin", second, "version", version, "title", "One",
            "description", "d2", "status", "Draft", "createOption", "fromFile", "versionComment", "second", "sfsubmit", "Save");
        String view = follow();
        assertTrue(view, view.contains(text("docman", "message.document.updated.success")) && view.contains("one.bin (2000)"));
        // Both download links must be on the view: the closing quote after /1 and /2 keeps, say,
        // /10 from passing as /1.
        assertTrue(view, view.contains("/downloadDocument/" + doc + "/1\"") && view.contains("/downloadDocument/" + doc + "/2\""));
        // Version 1 must still give the first bytes and version 2 the 2000 random ones.
        assertTrue(java.util.Arrays.equals(first, download("/sf/docman/do/downloadDocument/" + doc + "/1")));
        assertTrue(java.util.Arrays.equals(second, download("/sf/docman/do/downloadDocument/" + doc + "/2")));
    }

    /** A version that the document does not have is not found. */
    @Test
    public void aVersionThatTheDocumentDoesNotHaveIsNotFound() throws Exception {
        // The document made here has one version, so the 9 asked for below is one it does not
        // have.
        upload("/sf/docman/do/createDocument/" + mProject + "/docman.root", "one.txt", "one\n".getBytes(StandardCharsets.UTF_8),
            "title", "One", "description", "d", "status", "Draft", "createOption", "fromFile", "sfsubmit", "SaveAndView");
        // The document path is cut out of the upload's redirect in the same expression that builds
        // the download URL.
        String page = call("/sf/docman/do/downloadDocument/" + mLocation.replaceFirst(".*/viewDocumentProperties/([^?]+).*", "$1") + "/9");
        assertEquals(page, 404, mStatus);
    }

    /**
     * Upload with a null file name and null bytes sends the form with no file part.
     */
    @Test
    public void aDocumentWithoutAFileIsRefused() throws Exception {
        String page = upload("/sf/docman/do/createDocument/" + mProject + "/docman.root", null, null, "title", "None",
            "description", "d", "status", "Draft", "createOption", "fromFile", "sfsubmit", "SaveAndView");
        // A refused form answers 200 and redisplays itself instead of redirecting, so the message
        // is on this answer, not on a followed page.
        assertEquals(page, 200, mStatus);
        assertTrue(page, page.contains(text("docman", "documentform.errors.required.file")));
    }

    /**
     * Two fields are made on the field form, the drop-down's values are read as JSON in display
     * order, and the text field is edited twice, once refused.
     */
    @Test
    public void fieldsAreCreatedEditedAndTheirValuesServedAsJson() throws Exception {
        String root = mProject + "/docman.root";
        // Even a TEXT field posts its display width, lines and multi-select lines; parentField
        // none makes it depend on no other field.
        call("/sf/docman/do/createField/" + root, "name", "Owner", "displayType", "TEXT", "displayWidth", "20", "displayLines", "1",
            "displayLinesMultiselect", "6", "displayOnCreate", "true", "parentField", "none", "sfsubmit", "Save");
        assertTrue(follow().contains(text("docman", "create.field.message.success")));
        // A drop-down gets its values as value(key) and displayOrder(key) pairs under the keys
        // dmmyA and dmmyB, and defaultValueId names one of those keys, so Low becomes the default
        // before the values have ids of their own.
        call("/sf/docman/do/createField/" + root, "name", "Priority", "displayType", "DROPDOWN", "displayWidth", "20",
            "displayLines", "1", "displayLinesMultiselect", "6", "displayOnCreate", "true", "parentField", "none",
            "value(dmmyA)", "Low", "displayOrder(dmmyA)", "1", "value(dmmyB)", "High", "displayOrder(dmmyB)", "2",
            "defaultValueId", "dmmyA", "sfsubmit", "Save");
        String admin = follow();
        // Each field's id is the value of the selectedField radio in the cell before the field's
        // name on the admin page.
        String owner = admin.replaceFirst("(?s).*name=\"selectedField\" value=\"(\\w+)\"></td><td>Owner<.*", "$1");
        String priority = admin.replaceFirst("(?s).*name=\"selectedField\" value=\"(\\w+)\"></td><td>Priority<.*", "$1");
        // indexOf greater than 0 proves Low is there at all; being before High shows the order 1
        // before 2 kept.
        String json = call("/sf/docman/do/getFieldValuesJSON/" + root + "?fieldid=" + priority);
        assertTrue(json, json.indexOf("\"name\":\"Low\"") > 0 && json.indexOf("\"name\":\"Low\"") < json.indexOf("\"name\":\"High\""));

        // Edit with a field chosen on the admin page redirects to that field's edit page.
        call("/sf/docman/do/adminDocument/" + root, "selectedField", owner, "sfsubmit", "Edit");
        // mLocation holds the absolute redirect; cutting BASE off its front gives the path that
        // call takes, which holds only while the location starts with BASE.
        String edit = call(mLocation.substring(BASE.length()));
        assertTrue(edit, edit.contains("name=\"originalName\" value=\"Owner\""));
        // The version read here serves both edit posts, since the refused one saves nothing.
        String version = edit.replaceFirst("(?s).*name=\"version\" value=\"(\\d+)\".*", "$1");
        // A display width of 0 is refused with the positive-number message.
        String page = call("/sf/docman/do/editField/" + root, "originalName", "Owner", "version", version, "parentField", "none",
            "name", "Owner", "displayWidth", "0", "displayLines", "1", "displayLinesMultiselect", "1", "sfsubmit", "save");
        assertTrue(page, page.contains(text("docman", "error.field.positiveInt")));
        // With the new name and a width of 25 the edit saves, and the admin page lists the field
        // as Responsible.
        call("/sf/docman/do/editField/" + root, "originalName", "Owner", "version", version, "parentField", "none",
            "name", "Responsible", "displayWidth", "25", "displayLines", "1", "displayLinesMultiselect", "1", "sfsubmit", "save");
        admin = follow();
        assertTrue(admin, admin.contains(text("docman", "edit.field.message.success")) && admin.contains("<td>Responsible</td>"));
    }

    /**
     * The create-field form starts with one value row, and a field with an empty name is refused
     * without being stored.
     */
    @Test
    public void theCreateFieldPageHasAValueRowAndAFieldWithoutANameIsRefused() throws Exception {
        String root = mProject + "/docman.root";
        String form = call("/sf/docman/do/createField/" + root);
        // The \1 back-reference makes the displayOrder input use the same dmmy key as the empty
        // value input, and that order must be 1.
        assertTrue(form, form.matches("(?s).*name=\"value\\((dmmy\\w+)\\)\" value=\"\">.*name=\"displayOrder\\(\\1\\)\" value=\"1\".*"));
        String page = call("/sf/docman/do/createField/" + root, "name", "", "displayType", "TEXT", "displayWidth", "20", "displayLines", "1",
            "displayLinesMultiselect", "6", "displayOnCreate", "true", "parentField", "none", "sfsubmit", "Save");
        assertTrue(page, page.contains(text("docman", "errors.required", text("docman", "field.name"))));
        // Nothing was stored, so the admin page has no selectedField radio at all.
        assertFalse(call("/sf/docman/do/adminDocument/" + root).contains("name=\"selectedField\""));
        // The create-document page still opens with 200 after the refused field.
        call("/sf/docman/do/createDocument/" + root);
        assertEquals(200, mStatus);
    }

    /**
     * Renaming Stage to the name Owner, already taken, must be refused with the message naming
     * Owner.
     */
    @Test
    public void renamingAFieldToATakenNameIsRefusedWithTheCodesMessageNamingIt() throws Exception {
        String root = mProject + "/docman.root";
        documentField(root, "Owner", "displayType", "TEXT");
        String stage = documentField(root, "Stage", "displayType", "TEXT");
        // The edit page is opened by field id to read the version that the rename post must send
        // back.
        String version = call("/sf/docman/do/editField/" + root + "?fieldid=" + stage).replaceFirst("(?s).*name=\"version\" value=\"(\\d+)\".*", "$1");
        String page = call("/sf/docman/do/editField/" + root, "originalName", "Stage", "version", version, "parentField", "none",
            "name", "Owner", "displayWidth", "20", "displayLines", "1", "displayLinesMultiselect", "1", "sfsubmit", "save");
        assertEquals(page, 200, mStatus);
        // The refused form keeps originalName Stage, so a second try still edits Stage and not
        // Owner.
        assertTrue(page, page.contains(text("docman", "errors.field-already-exists", "Owner")) && page.contains("name=\"originalName\" value=\"Stage\""));
    }

    /**
     * Two values given the same display order 1 on the edit page must both survive the save.
     */
    @Test
    public void twoValuesGivenTheSameDisplayOrderOnTheEditFieldPageAreBothKept() throws Exception {
        String root = mProject + "/docman.root";
        String priority = documentField(root, "Priority", "displayType", "DROPDOWN", "value(dmmyA)", "Low", "displayOrder(dmmyA)", "1",
            "value(dmmyB)", "High", "displayOrder(dmmyB)", "2");
        String values = call("/sf/docman/do/getFieldValuesJSON/" + root + "?fieldid=" + priority);
        // In the JSON each value's name comes right before its id, which the pattern relies on to
        // take the id of Low, and below of High.
        String low = values.replaceFirst("(?s).*\"name\":\"Low\",\"id\":\"(\\w+)\".*", "$1");
        String high = values.replaceFirst("(?s).*\"name\":\"High\",\"id\":\"(\\w+)\".*", "$1");
        String version = call("/sf/docman/do/editField/" + root + "?fieldid=" + priority).replaceFirst("(?s).*name=\"version\" value=\"(\\d+)\".*", "$1");
        // The edit post lists both values by their real ids, each with displayOrder 1.
        call("/sf/docman/do/editField/" + root, "originalName", "Priority", "version", version, "parentField", "none", "name", "Priority",
            "displayWidth", "20", "displayLines", "1", "displayLinesMultiselect", "1", "value(" + low + ")", "Low", "displayOrder(" + low + ")", "1",
            "value(" + high + ")", "High", "displayOrder(" + high + ")", "1", "sfsubmit", "save");
        // A 302 means the edit was saved and redirected; a refused edit answers 200 with the form.
        assertEquals(302, mStatus);
        values = call("/sf/docman/do/getFieldValuesJSON/" + root + "?fieldid=" + priority);
        // Both names must still be among the field's values after the tie.
        assertTrue(values, values.contains("\"name\":\"Low\"") && values.contains("\"name\":\"High\""));
    }

    /** A value that no document holds is deleted from a drop-down and a multi-select field, though a document holds another. */
    @Test
    public void aValueThatNoDocumentHoldsIsDeletedThoughADocumentHoldsAnother() throws Exception {
        String root = mProject + "/docman.root";
        // The same steps run once for a drop-down and once for a multi-select; the field names end
        // in the type so both fields live in the same root folder.
        for (String type : new String[] {"DROPDOWN", "MULTISELECT"}) {
            String field = documentField(root, "Level" + type, "displayType", type, "displayOnCreate", "true", "value(dmmyA)", "Low",
                "displayOrder(dmmyA)", "1", "value(dmmyB)", "High", "displayOrder(dmmyB)", "2");
            // The document holds High in the new field, so High is in use and Low is not.
            upload("/sf/docman/do/createDocument/" + root, "plan.txt", "plan".getBytes(StandardCharsets.UTF_8), "title", "Plan " + type,
                "description", "d", "status", "Draft", "createOption", "fromFile", "flexFields(" + field + ")", "High", "sfsubmit", "SaveAndView");
            String values = call("/sf/docman/do/getFieldValuesJSON/" + root + "?fieldid=" + field);
            String high = values.replaceFirst("(?s).*\"name\":\"High\",\"id\":\"(\\w+)\".*", "$1");
            String version = call("/sf/docman/do/editField/" + root + "?fieldid=" + field).replaceFirst("(?s).*name=\"version\" value=\"(\\d+)\".*", "$1");
            // The edit post lists only High; Low, held by no document, is dropped, while High
            // stays.
            String page = call("/sf/docman/do/editField/" + root, "originalName", "Level" + type, "version", version, "parentField", "none",
                "name", "Level" + type, "displayWidth", "20", "displayLines", "1", "displayLinesMultiselect", "1", "value(" + high + ")", "High",
                "displayOrder(" + high + ")", "1", "sfsubmit", "save");
            // 302 shows the edit was saved rather than refused for dropping a value.
            assertEquals(page, 302, mStatus);
            values = call("/sf/docman/do/getFieldValuesJSON/" + root + "?fieldid=" + field);
            // The field's values afterwards hold High and no longer Low.
            assertTrue(values, !values.contains("\"name\":\"Low\"") && values.contains("\"name\":\"High\""));
        }
    }

    /** A custom field of the documents made on the field admin page (its name, then the form's other fields); answers its id. */
    private String documentField(String root, String name, String... form) throws IOException {
        // Arrays.copyOf pads the caller's pairs with nulls up to 12 more entries, and arraycopy
        // fills those with the defaults: for a form of 2 entries the array holds 14, the defaults
        // at indexes 2 to 13. The caller's pairs come first, and displayOnCreate is not among the
        // defaults, so callers add it when the create page must show the field.
        String[] fields = java.util.Arrays.copyOf(form, form.length + 12);
        System.arraycopy(new String[] {"name", name, "displayWidth", "20", "displayLines", "1", "displayLinesMultiselect", "6",
            "parentField", "none", "sfsubmit", "Save"}, 0, fields, form.length, 12);
        call("/sf/docman/do/createField/" + root, fields);
        // The field's name goes into the pattern unquoted, so it must hold no regex
        // metacharacters; the id is read from the admin page that follow answers after the save.
        return follow().replaceFirst("(?s).*name=\"selectedField\" value=\"(\\w+)\"></td><td>" + name + "<.*", "$1");
    }

    /**
     * Custom fields are made for text, drop-down and date, filled on the create page, shown on the
     * properties page, and changed on the edit page, where a badly formatted date is refused.
     */
    @Test
    public void customFieldsAreFilledOnTheCreatePageShownAsPropertiesAndChangedOnTheEditPageWhereABadDateIsRefused() throws Exception {
        String root = mProject + "/docman.root";
        String owner = documentField(root, "Owner", "displayType", "TEXT", "displayOnCreate", "true");
        String priority = documentField(root, "Priority", "displayType", "DROPDOWN", "displayOnCreate", "true", "value(dmmyA)", "Low",
            "displayOrder(dmmyA)", "1", "value(dmmyB)", "High", "displayOrder(dmmyB)", "2", "defaultValueId", "dmmyA");
        String due = documentField(root, "Due", "displayType", "DATE", "displayOnCreate", "true");
        // Notes has no displayOnCreate, so the create page must not carry its id anywhere, while
        // the edit page must.
        String notes = documentField(root, "Notes", "displayType", "TEXT");
        String form = call("/sf/docman/do/createDocument/" + root);
        // Text fields post as flexFieldValue(id), drop-downs as flexFields(id); the Low option is
        // preselected as the default chosen when the field was made.
        assertTrue(form, form.contains("name=\"flexFieldValue(" + owner + ")\"") && form.contains("<option value=\"Low\" selected>")
            && !form.contains(notes));
        upload("/sf/docman/do/createDocument/" + root, "plan.txt", "plan".getBytes(StandardCharsets.UTF_8), "title", "Plan",
            "description", "d", "status", "Draft", "createOption", "fromFile", "flexFieldValue(" + owner + ")", "alice",
            "flexFields(" + priority + ")", "High", "flexFieldValue(" + due + ")", "12/24/2026", "sfsubmit", "SaveAndView");
        // The document's path is taken from the create redirect before follow replaces mLocation.
        String doc = mLocation.replaceFirst(".*/viewDocumentProperties/([^?]+).*", "$1");
        String view = follow();
        // The properties must appear in the fields' order Owner, Priority, Due, Notes; Notes is
        // shown though nothing was entered for it.
        assertTrue(view, view.matches("(?s).*<th>Owner</th><td>\\s*alice\\s*</td>.*<th>Priority</th><td>\\s*High\\s*</td>"
            + ".*<th>Due</th><td>\\s*12/24/2026\\s*</td>.*<th>Notes</th>.*"));

        String edit = call("/sf/docman/do/editDocument/" + doc);
        // The edit page must come prefilled with the stored text, choice and date, and must offer
        // the Notes input too.
        assertTrue(edit, edit.contains("name=\"flexFieldValue(" + owner + ")\" value=\"alice\"") && edit.contains("<option value=\"High\" selected>")
            && edit.contains("name=\"flexFieldValue(" + due + ")\" value=\"12/24/2026\"") && edit.contains("name=\"flexFieldValue(" + notes + ")\""));
        // The date in dots is posted last before the submit pair, so its index is known when it is
        // replaced below.
        String[] fields = {"version", edit.replaceFirst("(?s).*name=\"version\" value=\"(\\d+)\".*", "$1"), "title", "Plan", "description", "d",
            "status", "Draft", "createOption", "fromFile", "flexFieldValue(" + owner + ")", "bob", "flexFields(" + priority + ")", "Low",
            "flexFieldValue(" + notes + ")", "needs legal", "flexFieldValue(" + due + ")", "24.12.2026", "sfsubmit", "Save"};
        // No file is sent with the edit; the dotted date is refused with the date-format message,
        // and the redisplayed form keeps the Notes text just entered.
        String refused = upload("/sf/docman/do/editDocument/" + doc, null, null, fields);
        assertTrue(refused, refused.contains(text("docman", "errors.dateformat")) && refused.contains("value=\"needs legal\""));
        // With 20 entries the date value sits at index 17, three before the end, behind sfsubmit
        // and Save; it is replaced by a date in the slash form that the create page took.
        fields[fields.length - 3] = "12/31/2026";
        upload("/sf/docman/do/editDocument/" + doc, null, null, fields);
        // After the second post saves, every field shows its new value, Notes included.
        view = follow();
        assertTrue(view, view.matches("(?s).*<th>Owner</th><td>\\s*bob\\s*</td>.*<th>Priority</th><td>\\s*Low\\s*</td>"
            + ".*<th>Due</th><td>\\s*12/31/2026\\s*</td>.*<th>Notes</th><td>\\s*needs legal\\s*</td>.*"));
    }

    /** A user's id from the REST API, as the reviewer fields of the review page take it. */
    String userId(String username) throws IOException {
        // The user lookup goes through the REST API with the session's bearer token instead of a
        // page.
        HttpURLConnection c = open("/ctfrest/foundation/v1/users/by-username/" + username);
        c.setRequestProperty("Authorization", "Bearer " + mToken);
        // The lazy .*? stops at the first "id" in the answer, so the user's id must come before
        // any other id field in the JSON.
        return answer(c).replaceFirst(".*?\"id\":\"([^\"]+)\".*", "$1");
    }

    /** A document of the root folder, made through its create page; its item path. */
    String createDocument(String title) throws IOException {
        // The new document is a short text file in the project's root folder, saved with
        // SaveAndView.
        upload("/sf/docman/do/createDocument/" + mProject + "/docman.root", "r.txt", "to review\n".getBytes(StandardCharsets.UTF_8),
            "title", title, "description", "d", "status", "Draft", "createOption", "fromFile", "sfsubmit", "SaveAndView");
        // The answer is the item path from the redirect, which the review and download URLs take.
        return mLocation.replaceFirst(".*/viewDocumentProperties/([^?]+).*", "$1");
    }

    /** A review of the document through its create page; the review's path (document path and review id). */
    String createReview(String doc, String title, String required, String optional) throws IOException {
        // The due date lies far ahead so the past-date check does not refuse it; required and
        // optional are user ids, as userId answers them.
        call("/sf/docman/do/createDocumentReview/" + doc, "title", title, "description", "please read", "dueDate", "01/29/2099",
            "requiredReviewers", required, "optionalReviewers", optional, "sfsubmit", "Save");
        assertTrue(follow().contains(text("docman", "message.documentReview.created.success")));
        String view = call("/sf/docman/do/viewDocumentProperties/" + doc);
        // The review's path is taken from the link whose text is the title, and the title goes
        // into the pattern unquoted.
        return view.replaceFirst("(?s).*href=\"/sf/docman/do/viewDocumentReview/([^\"]+)\">" + title + "</a>.*", "$1");
    }

    /**
     * A review is made, answered by the required reviewer, reminded by mail and closed with a new
     * document status.
     */
    @Test
    public void aReviewIsCreatedAnsweredRemindedAndClosed() throws Exception {
        String doc = createDocument("Spec");
        // The required reviewer is the user the session is logged in as, so the response posted
        // below is that reviewer's; the optional reviewer is admin.
        String review = createReview(doc, "First look", userId("scmadmin"), userId("admin"));
        MailIT.takeMails("admin@localhost");
        // The response is posted as multipart with no file.
        upload("/sf/docman/do/submitReviewResponse/" + review, null, null, "comment", "Looks right", "sfsubmit", "Submit");
        String view = follow();
        assertTrue(view, view.contains(text("docman", "message.documentReviewResponse.submit.success")));
        // After the only required reviewer answers, the required cell is empty while the optional
        // cell still names admin, followed by a space as the page prints it.
        assertTrue(view, view.contains("<p>Looks right</p>") && view.contains("id=\"requiredReviewers\"></td>")
            && view.contains("id=\"optionalReviewers\">admin </td>"));
        call("/sf/docman/do/sendReviewReminderEmail/" + review, "description", "a reminder", "sfsubmit", "Send");
        assertTrue(follow().contains(text("docman", "message.documentReview.reminderEmail.success")));
        // The reminder mail to admin's address must carry the document's title in its subject.
        assertTrue(String.join("\n", MailIT.takeMails("admin@localhost")).contains("Review reminder: Spec"));
        // Closing the review with status Final sets the document's status too, which its
        // properties page then shows.
        call("/sf/docman/do/closeDocumentReview/" + review, "status", "Final", "sfsubmit", "Close");
        view = follow();
        assertTrue(view, view.contains(text("docman", "message.documentReview.closed.success")) && view.contains(">closed</td>"));
        assertTrue(call("/sf/docman/do/viewDocumentProperties/" + doc).contains("<td>Final</td>"));
    }

    /**
     * The same user both required and optional, and a due date in the past, are each refused on
     * the review form.
     */
    @Test
    public void aReviewerBothRequiredAndOptionalOrAPastDueDateIsRefused() throws Exception {
        String doc = createDocument("Plan");
        String admin = userId("admin");
        // Admin's id is given with a trailing comma and space in one list and a leading space in
        // the other; the expected message shows the lists still name the same user.
        String page = call("/sf/docman/do/createDocumentReview/" + doc, "title", "R", "dueDate", "01/29/2099",
            "requiredReviewers", admin + ", ", "optionalReviewers", " " + admin, "sfsubmit", "Save");
        assertTrue(page, page.contains(text("docman", "error.user.optional.and.required")));
        // A due date before today is refused with its own message.
        page = call("/sf/docman/do/createDocumentReview/" + doc, "title", "R", "dueDate", "01/29/2020",
            "requiredReviewers", admin, "optionalReviewers", "", "sfsubmit", "Save");
        assertTrue(page, page.contains(text("docman", "error.due-date-past")));
    }

    /** The JSON command that the create-task page posts. */
    String createTask(String group, String name, String start, String end) throws IOException {
        // With an empty assignee the task belongs to no one.
        return createTask(group, name, start, end, "");
    }

    /** The same, the task assigned to the user of the id. */
    String createTask(String group, String name, String start, String end, String assignTo) throws IOException {
        // The JSON is joined from strings without escaping, so group and name must hold no quote
        // or backslash. Start and end are local midnight of the given days in the JVM's default
        // time zone, sent as milliseconds since the epoch; the folder path is the group's path
        // under the task application.
        return command("/sf/ctf-api/project/taskmgr/createTask", "{\"projectPath\":\"" + mProject + "\",\"folderPath\":\"taskmgr."
            + group + "\",\"taskName\":\"" + name + "\",\"assignTo\":\"" + assignTo + "\",\"taskDescription\":\"d\",\"status\":\"NotStarted\","
            + "\"priority\":\"3\",\"estimatedHours\":\"8\",\"startDate\":" + java.sql.Timestamp.valueOf(start + " 00:00:00").getTime()
            + ",\"endDate\":" + java.sql.Timestamp.valueOf(end + " 00:00:00").getTime() + "}");
    }

    /** A JSON command of the pages (POST of the JSON body), or with a token a REST call (PUT without body); its answer. */
    private String command(String path, String json) throws IOException {
        // The same connection serves both kinds of call; only the branch below decides the method
        // and body.
        HttpURLConnection c = open(path);
        // A null body makes this a REST call: PUT, no body, authorized by the bearer token.
        if (json == null) {
            c.setRequestMethod("PUT");
            c.setRequestProperty("Authorization", "Bearer " + mToken);
            return answer(c);
        }
        c.setRequestProperty("Content-Type", "application/json");
        // Setting output on and then opening the output stream makes HttpURLConnection send a
        // POST, since no method was set.
        c.setDoOutput(true);
        // The stream is closed before answer reads the response, so the whole JSON body is sent
        // first.
        try (OutputStream out = c.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        return answer(c);
    }

    /** The member gui1 (the one GlobalUiIT makes) changes the task's status on its page. */
    private String changeStatusAsMember(String task, String status) throws IOException {
        // The member logs in for this status change only; the version is read and posted in the
        // same session.
        logIn("gui1", "Passw0rd!23");
        String version = call("/sf/taskmgr/do/viewTask/" + task).replaceFirst("(?s).*name=\"version\" value=\"(\\d+)\".*", "$1");
        // SaveAndView stores the change and redirects to the task page, which follow answers as
        // the member.
        call("/sf/taskmgr/do/viewTask/" + task, "version", version, "status", status, "sfsubmit", "SaveAndView");
        String view = follow();
        // Logging back in as the super user must come last, because the callers' next calls assume
        // that session.
        logIn("scmadmin", scmadminPassword());
        return view;
    }

    /**
     * The user becomes a member of the project in a role that takes part in tasks (views, creates and edits them) but does
     * not administer them: the user may not approve their changes.
     */
    private void worksOnTasks(String username) throws IOException {
        call("/sf/rbac/do/createRole/" + mProject, "title", "Editors", "sfsubmit", "Save");
        // The new role's id comes from the redirect's roleid parameter.
        String role = mLocation.replaceAll(".*roleid=(role\\d+).*", "$1");
        // The role gets only the view and participate permissions over all task folders, with no
        // admin one, so its members cannot approve changes.
        call("/sf/rbac/do/editRole/" + mProject, "roleid", role, "fgpSettingMaxIndex", "-1", "sfsubmit", "Edit",
            "_listItem", "taskmgr_view__wildcard__wildcard", "_listItem", "taskmgr_participate__wildcard__wildcard");
        // With a null body, command makes this a PUT that adds the user to the role in the
        // project.
        command("/ctfrest/foundation/v1/projects/" + mProject + "/roles/" + role + "/members/" + username, null);
    }

    /** The status of the task First of the group Held in its list. */
    private String heldStatus() throws IOException {
        // The status is the first cell after First's link in the Held group's list.
        return call("/sf/taskmgr/do/listTasks/" + mProject + "/taskmgr.held").replaceFirst("(?s).*>First</a></td><td>([^<]*)<.*", "$1");
    }

    /** The super user approves or rejects the task's pending change on its page. */
    private void decide(String task, String decision) throws IOException {
        String view = call("/sf/taskmgr/do/viewTask/" + task);
        // The pending change's transactionId is the hidden field on the task page, read just
        // before the decision is posted.
        String transaction = view.replaceFirst("(?s).*name=\"transactionId\" value=\"(\\w+)\".*", "$1");
        call("/sf/taskmgr/do/taskApproval/" + task, "transactionId", transaction, "comment", "c", "sfsubmit", decision);
        // The expected message key is built from the decision, so "approve" and "reject" must
        // match the bundle's keys.
        assertTrue(follow().contains(text("taskmgr", "change." + decision + ".message.success")));
    }

    /** The first of two new tasks whose status changes wait for approval, and the member gui1, who takes part in tasks. */
    private String heldTaskOfMemberGui1() throws Exception {
        // The tasks are made as the super user before status changes are put under approval.
        String task = twoTasks("Held")[0];
        // Posting _none_ with status as approval properties leaves status as the one property
        // under approval.
        call("/sf/taskmgr/do/adminChangeApproval/" + mProject, "approvalproperties", "_none_", "approvalproperties", "status",
            "sfsubmit", "Save");
        // The member is made through the JSON command that creates users.
        command("/sf/ctf-api/users/createUser", "{\"username\":\"gui1\",\"password\":\"Passw0rd!23\",\"fullName\":\"Test gui1\","
            + "\"email\":\"gui1@example.com\",\"licenseType\":\"ALM\"}");
        // The member gets the role that takes part in tasks but does not administer them.
        worksOnTasks("gui1");
        return task;
    }

    /**
     * Change approval: with the status held for approval in the project, the status that a member whose role
     * takes part in tasks (not administers them) sets waits; the super user approves it on the task's page, and rejects
     * the next one.
     */
    @Test
    public void aMembersStatusChangeWaitsAndIsApprovedThenTheNextRejected() throws Exception {
        // The member's first change is approved and the second rejected, both by the super user on
        // the task page.
        String task = heldTaskOfMemberGui1();
        command("/ctfrest/foundation/v1/projects/" + mProject + "/scmadmin", null); // my approvals list my projects' changes

        // The member sets OK; the page shows the pending notice and, for the member, no approve
        // button.
        String view = changeStatusAsMember(task, "OK");
        assertTrue(view, view.contains(text("taskmgr", "notice.pending_change")) && !view.contains("value=\"approve\""));
        // The super user's approvals list and the summary's count of 1 both show the pending
        // change.
        assertTrue(call("/sf/sfmain/do/viewAllMyTaskApprovals").contains(">First</a></td>"));
        assertTrue(call("/sf/taskmgr/do/viewSummary/" + mProject + "/taskmgr").contains(text("sfmain", "change_approval_requests.title") + ": 1"));
        // Until it is approved, the list still shows the old status NotStarted.
        assertEquals(text("taskmgr", "Task.status.value.NotStarted"), heldStatus());
        decide(task, "approve");
        assertEquals(text("taskmgr", "Task.status.value.OK"), heldStatus());
        // The member's next change, to Complete, is rejected, so the list keeps OK from the
        // approved change.
        changeStatusAsMember(task, "Complete");
        decide(task, "reject");
        assertEquals(text("taskmgr", "Task.status.value.OK"), heldStatus());
    }

    /** A rejected change is audited from the task's status to the status rejected, as its pending change is. */
    @Test
    public void aRejectedStatusChangeIsAuditedFromTheTasksStatusToTheRejectedOne() throws Exception {
        // A member's change to OK is rejected at once, and the task's audit log is read.
        String task = heldTaskOfMemberGui1();
        changeStatusAsMember(task, "OK");
        decide(task, "reject");
        String audit = call("/sf/sfmain/do/auditLog/" + task);
        // Both the member's update and the rejection are logged as from NotStarted to OK on the
        // status field.
        assertTrue(audit, audit.contains("<td>update</td><td>status</td><td>NotStarted</td><td>OK</td>")
            && audit.contains("<td>changesRejected</td><td>status</td><td>NotStarted</td><td>OK</td>"));
    }

    /**
     * Task groups are made and renamed, two tasks made and viewed, and the admin pages opened and
     * saved.
     */
    @Test
    public void taskGroupsAndTasksAreCreatedListedViewedAndTheAdminPagesSave() throws Exception {
        String app = mProject + "/taskmgr";
        // The create form must post to the same createRootTaskGroup action.
        assertTrue(call("/sf/taskmgr/do/createRootTaskGroup/" + app).contains("action=\"/sf/taskmgr/do/createRootTaskGroup/"));
        call("/sf/taskmgr/do/createRootTaskGroup/" + app, "title", "Phase1", "sfsubmit", "Save");
        assertTrue(follow().contains(text("taskmgr", "create.taskgroup.message.success")));
        call("/sf/taskmgr/do/createRootTaskGroup/" + app, "title", "Phase2", "sfsubmit", "Save");
        String summary = follow();
        assertTrue(summary, summary.contains(">Phase1</a>") && summary.contains(">Phase2</a>"));
        // The group's path uses its lowercased title, phase2, even while the edit renames it to
        // Phase2b.
        call("/sf/taskmgr/do/editTaskGroup/" + app + ".phase2", "title", "Phase2b", "description", "x", "sfsubmit", "Save");
        assertTrue(follow().contains(text("taskmgr", "edit.taskgroup.message.success")));

        // A task made through the JSON command answers with the type CreateTaskOK.
        assertTrue(createTask("phase1", "Design", "2027-01-04", "2027-01-08").contains("\"type\":\"CreateTaskOK\""));
        assertTrue(createTask("phase1", "Build", "2027-01-11", "2027-01-15").contains("\"type\":\"CreateTaskOK\""));
        String list = call("/sf/taskmgr/do/listTasks/" + app + ".phase1");
        // The task's item path comes from the href of the Design link in the group's list.
        String task = list.replaceFirst("(?s).*href=\"/sf/taskmgr/do/viewTask/([^\"]+)\">Design</a>.*", "$1");
        assertTrue(list, list.contains(">Build</a>"));
        String view = call("/sf/taskmgr/do/viewTask/" + task);
        // The task page shows the title as the heading and the end day in year-month-day form.
        assertTrue(view, view.contains("Design</h2>") && view.contains("2027-01-08"));

        // The three admin pages must each carry the admin form and answer 200; the page's name is
        // the assertion's message.
        for (String page : new String[] {"adminGeneralSettings", "adminAlert", "adminChangeApproval"}) {
            assertEquals(page, 200, adminStatus(call("/sf/taskmgr/do/" + page + "/" + mProject)));
        }
        // Posting includeWeekends true on the calendar page answers with the default calendar's
        // success message directly, with no redirect.
        String saved = call("/sf/taskmgr/do/adminCalendar/" + mProject, "includeWeekends", "true", "sfsubmit", "Save");
        assertTrue(saved, saved.contains(text("taskmgr", "success.admin_general_settings.defaultCalendar")));
    }

    private int adminStatus(String page) {
        // The form is checked before mStatus is read, and mStatus holds the status of the call
        // that produced this page, so the argument must be the latest call's answer.
        assertTrue(page, page.contains("id=\"adminForm\""));
        return mStatus;
    }

    /**
     * A task whose end comes before its start is refused by the JSON command and is not listed.
     */
    @Test
    public void aTaskThatEndsBeforeItStartsIsRefused() throws Exception {
        call("/sf/taskmgr/do/createRootTaskGroup/" + mProject + "/taskmgr", "title", "G", "sfsubmit", "Save");
        // Start and end are swapped on purpose, the end four days before the start.
        String answer = createTask("g", "Late", "2027-01-08", "2027-01-04");
        assertTrue(answer, answer.contains("\"type\":\"StartDateGreaterThanEndDateError\""));
        // The create page carries the bundle text for this error type, so the page can show it for
        // that answer.
        assertTrue(call("/sf/taskmgr/do/createTask/" + mProject + "/taskmgr.g")
            .contains(text("taskmgr", "create_task.error.StartDateGreaterThanEndDateError")));
        // The refused task must not appear in the group's list.
        assertFalse(call("/sf/taskmgr/do/listTasks/" + mProject + "/taskmgr.g").contains(">Late</a>"));
    }

    /** A root task group with the tasks First and Second (one week after it); the item paths of both. */
    private String[] twoTasks(String group) throws IOException {
        // Group paths are the lowercased title, as the three calls below build them.
        call("/sf/taskmgr/do/createRootTaskGroup/" + mProject + "/taskmgr", "title", group, "sfsubmit", "Save");
        createTask(group.toLowerCase(), "First", "2027-01-04", "2027-01-08");
        createTask(group.toLowerCase(), "Second", "2027-01-11", "2027-01-15");
        String list = call("/sf/taskmgr/do/listTasks/" + mProject + "/taskmgr." + group.toLowerCase());
        // Each item path comes from the href of the task's link in the group's list; First is at
        // index 0 and Second at index 1.
        return new String[] {list.replaceFirst("(?s).*href=\"/sf/taskmgr/do/viewTask/([^\"]+)\">First</a>.*", "$1"),
            list.replaceFirst("(?s).*href=\"/sf/taskmgr/do/viewTask/([^\"]+)\">Second</a>.*", "$1")};
    }

    /**
     * A task cannot be its own predecessor; another task can be added as one and removed again.
     */
    @Test
    public void aDependencyIsAddedAndRemovedAndATaskCannotDependOnItself() throws Exception {
        String[] tasks = twoTasks("D");
        // A task's id is the last segment of its item path.
        String first = tasks[0].substring(tasks[0].lastIndexOf('/') + 1);
        String second = tasks[1];
        String own = second.substring(second.lastIndexOf('/') + 1);
        // Asking Second to depend on itself is refused with its own message.
        String page = call("/sf/taskmgr/do/addDependency/" + second, "type", "predecessor", "idSource", "idBox",
            "associationIdString", own, "sfsubmit", "submitItems");
        assertTrue(page, page.contains(text("taskmgr", "add.dependency.error.cannotAssociateToSelf")));
        // submitItems only lists the chosen task, as "id: title", and saves nothing yet.
        page = call("/sf/taskmgr/do/addDependency/" + second, "type", "predecessor", "idSource", "idBox",
            "associationIdString", first, "sfsubmit", "submitItems");
        assertTrue(page, page.contains("<li>" + first + ": First</li>"));
        // submitDescription saves the dependency and redirects to Second's page, where First is
        // linked.
        call("/sf/taskmgr/do/addDependency/" + second, "type", "predecessor", "idSource", "idBox", "associationIdString", first,
            "sfsubmit", "submitDescription");
        String view = follow();
        assertTrue(view, view.contains(text("taskmgr", "add.dependency.finish", 1)) && view.contains(first + "\">First</a>"));
        // Removal names the predecessor by id and sends _submitterURL as the page to return to.
        call("/sf/taskmgr/do/removeDependencies/" + second, "type", "predecessor", "_listItem", first, "_submitterURL",
            "/taskmgr/do/viewTask/" + second, "sfsubmit", "Remove");
        view = follow();
        assertTrue(view, view.contains(text("taskmgr", "remove.dependency.finish", 1)) && !view.contains(">First</a>"));
    }

    /**
     * Second depends on First, First's end is moved two days later so Second's dates follow, and
     * Second is cut and pasted into another group.
     */
    @Test
    public void tasksAreCutAndPastedAndASuccessorsDatesFollowAnEndDate() throws Exception {
        String[] tasks = twoTasks("From");
        call("/sf/taskmgr/do/createRootTaskGroup/" + mProject + "/taskmgr", "title", "To", "sfsubmit", "Save");
        String first = tasks[0];
        String second = tasks[1].substring(tasks[1].lastIndexOf('/') + 1);
        String firstId = first.substring(first.lastIndexOf('/') + 1);
        // First becomes Second's predecessor, so moving First's end moves Second.
        call("/sf/taskmgr/do/addDependency/" + tasks[1], "type", "predecessor", "idSource", "idBox",
            "associationIdString", firstId, "sfsubmit", "submitDescription");

        // The preview for a delta of 2 shows Second's current start and a new start two days
        // later, a Wednesday.
        String preview = call("/sf/taskmgr/do/adjustEndDates/" + first + "?dayDelta=2");
        assertTrue(preview, preview.contains("<td>Second</td><td>2027-01-11") && preview.contains("<td>Wed Jan 13 "));
        // Posting action change applies the same delta.
        call("/sf/taskmgr/do/adjustEndDates/" + first, "action", "change", "dayDelta", "2", "sfsubmit", "SaveAndView");
        String done = call("/sf/taskmgr/do/listTasks/" + mProject + "/taskmgr.from");
        // The pattern takes the second cell after Second's link; that cell must now begin with the
        // moved day.
        assertTrue(done, done.replaceFirst("(?s).*>Second</a></td><td>[^<]*</td><td>([^<]*)</td>.*", "$1").startsWith("Wed Jan 13 "));

        // Cut takes Second's id, not its path, as the selected list item.
        call("/sf/taskmgr/do/selectTasks/" + mProject + "/taskmgr.from", "_listItem", second, "sfsubmit", "Cut");
        assertTrue(follow().contains(text("taskmgr", "cut.task.message.success", 1)));
        // The target group's list offers a pasteTasks link once something is on the clipboard; its
        // href is followed.
        String paste = call("/sf/taskmgr/do/listTasks/" + mProject + "/taskmgr.to")
            .replaceFirst("(?s).*id=\"pasteTasks\" href=\"(/sf/taskmgr/do/pasteTasks/[^\"]*)\".*", "$1");
        String pasted = call(paste, "sfsubmit", "Paste");
        // The paste answer links its result, and that page carries the success message for one
        // task.
        String to = call(pasted.replaceFirst("(?s).*id=\"pasteResult\" href=\"([^\"]*)\".*", "$1"));
        assertTrue(to, to.contains(text("taskmgr", "paste.task.message.success", 1)) && to.contains(">Second</a>"));
        // After the paste Second is gone from its old group.
        assertFalse(call("/sf/taskmgr/do/listTasks/" + mProject + "/taskmgr.from").contains(">Second</a>"));
    }

    /** An end date moved two weekdays earlier on a task with a successor is saved, and the answer asks to move the successor back. */
    @Test
    public void anEndDateMovedEarlierAsksToMoveTheSuccessorsBack() throws Exception {
        // Second depends on First, and First's end is moved two days earlier through updateTask.
        String[] tasks = twoTasks("Back");
        String firstId = tasks[0].substring(tasks[0].lastIndexOf('/') + 1);
        call("/sf/taskmgr/do/addDependency/" + tasks[1], "type", "predecessor", "idSource", "idBox",
            "associationIdString", firstId, "sfsubmit", "submitDescription");
        // getTask takes a folder path with the project's path in front, while updateTask below
        // takes it without.
        String version = command("/sf/ctf-api/project/taskmgr/getTask", "{\"projectPath\":\"" + mProject + "\",\"folderPath\":\""
            + mProject + "/taskmgr.back\",\"taskId\":\"" + firstId + "\"}").replaceFirst("(?s).*\"version\":(\\d+).*", "$1");
        // The start stays and the end moves from the Friday to the Wednesday of the same week, two
        // days earlier.
        String saved = command("/sf/ctf-api/project/taskmgr/updateTask", "{\"projectPath\":\"" + mProject + "\",\"folderPath\":\"taskmgr.back\","
            + "\"taskId\":\"" + firstId + "\",\"version\":\"" + version + "\",\"taskName\":\"First\",\"taskDescription\":\"d\","
            + "\"status\":\"NotStarted\",\"priority\":\"3\",\"estimatedHours\":\"8\",\"actualHours\":\"0\",\"assignTo\":\"\","
            + "\"startDate\":" + java.sql.Timestamp.valueOf("2027-01-04 00:00:00").getTime() + ",\"endDate\":"
            + java.sql.Timestamp.valueOf("2027-01-06 00:00:00").getTime() + ",\"taskCalendar\":\"false\"}");
        // The answer is of type adjustDate and asks to move the successor by a delta of -2 days.
        assertTrue(saved, saved.contains("\"type\":\"adjustDate\"") && saved.contains("\"deltaDays\":-2"));
    }

    @Test
    public void myTaskProgressSavesTheStatusAndNotesOfMyTasks() throws Exception {
        call("/sf/taskmgr/do/createRootTaskGroup/" + mProject + "/taskmgr", "title", "Mine", "sfsubmit", "Save");
        // The task is assigned to the logged-in user, so it appears in the summary's progress
        // form.
        createTask("mine", "Mine", "2027-01-04", "2027-01-08", userId("scmadmin"));
        String summary = call("/sf/taskmgr/do/viewSummary/" + mProject + "/taskmgr");
        // The greedy .* takes the last version_ field on the page; with a single task assigned
        // that is this task's, and the same match gives its id as group 1 and version as group 2.
        String id = summary.replaceFirst("(?s).*name=\"version_(\\w+)\" value=\"(\\d+)\".*", "$1");
        String version = summary.replaceFirst("(?s).*name=\"version_(\\w+)\" value=\"(\\d+)\".*", "$2");
        // Each field's name ends in the task id; an empty issues value is posted as is.
        call("/sf/taskmgr/do/myTaskProgress/" + mProject, "version_" + id, version, "status_" + id, "OK",
            "accomplished_" + id, "drafted", "planned_" + id, "review", "issues_" + id, "", "sfsubmit", "Save");
        summary = follow();
        assertTrue(summary, summary.contains(text("taskmgr", "list_root_folder.my_task_progress.message.success", 1))
            && summary.contains("<option value=\"OK\" selected>OK</option>") && summary.contains("value=\"drafted\""));
        // Reposting the old version after the first save raised it is refused with the
        // version-mismatch message, on the answer itself rather than after a redirect.
        summary = call("/sf/taskmgr/do/myTaskProgress/" + mProject, "version_" + id, version, "status_" + id, "Alert",
            "accomplished_" + id, "x", "planned_" + id, "y", "issues_" + id, "", "sfsubmit", "Save");
        assertTrue(summary, summary.contains(text("taskmgr", "list_root_folder.my_task_progress.error.version_mismatch")));
    }

    @Test
    public void taskGroupsAreReordered() throws Exception {
        String app = mProject + "/taskmgr";
        call("/sf/taskmgr/do/createRootTaskGroup/" + app, "title", "Early", "sfsubmit", "Save");
        call("/sf/taskmgr/do/createRootTaskGroup/" + app, "title", "Late", "sfsubmit", "Save");
        // The reorder form is reached through the summary's reorderTaskGroups link, not a built
        // URL.
        String form = call(href(call("/sf/taskmgr/do/viewSummary/" + app), "reorderTaskGroups"));
        assertTrue(form, form.contains(text("taskmgr", "reorder_task_groups.folders")));
        // Each group's id comes from the objectPosition input whose label is the group's title.
        String early = form.replaceFirst("(?s).*name=\"objectPosition\\((\\w+)\\)\" value=\"\\d+\"> Early.*", "$1");
        String late = form.replaceFirst("(?s).*name=\"objectPosition\\((\\w+)\\)\" value=\"\\d+\"> Late.*", "$1");
        // Early gets 1 and Late 0, so the summary then lists Late first.
        call("/sf/taskmgr/do/reorderTaskGroups/" + app, "objectPosition(" + early + ")", "1", "objectPosition(" + late + ")", "0",
            "sfsubmit", "Save");
        String summary = call("/sf/taskmgr/do/viewSummary/" + app);
        assertTrue(summary, summary.indexOf(">Late</a>") < summary.indexOf(">Early</a>"));
    }

    /**
     * The task summary pages the user's 16 tasks (the 16th on page 2 through its own link) and sorts them by
     * title through the header; its search link leads to the task search, whose results keep the search on page 2.
     */
    @Test
    public void myTasksAndTheTaskSearchPageThroughTheirOwnLinks() throws Exception {
        call("/sf/taskmgr/do/createRootTaskGroup/" + mProject + "/taskmgr", "title", "Many", "sfsubmit", "Save");
        String me = userId("scmadmin");
        // Titles run from Task 10 to Task 25, sixteen tasks; with two digits each, sorting by
        // title matches sorting by number, which the assertions below rely on.
        for (int i = 10; i < 26; i++) {
            createTask("many", "Task " + i, "2027-01-04", "2027-01-08", me);
        }
        String summary = call("/sf/taskmgr/do/viewSummary/" + mProject + "/taskmgr");
        // Page 1 holds fifteen, Task 10 to Task 24; Task 25 is alone on page 2.
        assertTrue(summary, summary.contains(">Task 24</a>") && !summary.contains(">Task 25</a>"));
        String next = call(href(summary, "pageNav_right"));
        assertTrue(next, next.contains(">Task 25</a>") && !next.contains(">Task 24</a>"));
        // Clicking the title header twice sorts downwards, so page 1 starts at Task 25 and Task 10
        // falls to page 2.
        String sorted = call(href(call(href(summary, "_sort_myTasksList_title")), "_sort_myTasksList_title"));
        assertTrue(sorted, sorted.indexOf(">Task 25</a>") < sorted.indexOf(">Task 24</a>") && !sorted.contains(">Task 10</a>"));
        String search = call(href(summary, "searchTasks"));
        // The search form's action is read from the page; searching "Task" in titles finds all
        // sixteen, paged the same fifteen and one.
        String found = call(search.replaceFirst("(?s).*<form action=\"([^\"]+)\" method=\"post\" id=\"searchTasksForm\".*", "$1"),
            "searchText", "Task", "inTitle", "true", "sfsubmit", "Search");
        assertTrue(found, found.contains(">Task 24</a>") && !found.contains(">Task 25</a>"));
        // The next-page link of the results keeps the search and shows Task 25.
        next = call(href(found, "pageNav_right"));
        assertTrue(next, next.contains(">Task 25</a>") && !next.contains(">Task 24</a>"));
    }

    /**
     * The folder list leads to the document settings, where a field is made, and a document's page to the users
     * who can view it.
     */
    @Test
    public void theFolderListLeadsToTheDocumentSettingsAndADocumentToItsViewers() throws Exception {
        // The settings page is reached through the folder list's adminDocument link.
        String admin = call(href(call("/sf/docman/do/listDocuments/" + mProject + "/docman.root"), "adminDocument"));
        call(href(admin, "createField"), "name", "Owner", "displayType", "TEXT", "displayWidth", "20", "displayLines", "1",
            "displayLinesMultiselect", "6", "parentField", "none", "sfsubmit", "Save");
        admin = follow();
        assertTrue(admin, admin.contains(text("docman", "create.field.message.success")) && admin.contains("<td>Owner</td>"));
        // The viewers page is reached through the document page's listUsersWithViewPermission
        // link.
        String viewers = call(href(call("/sf/docman/do/viewDocumentProperties/" + createDocument("Plan")), "listUsersWithViewPermission"));
        assertTrue(viewers, viewers.contains("<td>scmadmin</td>"));
    }

    /** The separator popup of the settings page's link so titled, saved with the label; answers the settings page it leads back to. */
    private String separatorSaved(String admin, String link, String label, String submit) throws IOException {
        // The popup is opened through the settings link with the given title; its form's action is
        // where the label is posted.
        String popup = call(linkTitled(admin, link));
        // withHiddenFields adds the popup's own hidden inputs to the label and submit pairs given
        // here.
        String done = call(popup.replaceFirst("(?s).*<form method=\"post\" action=\"([^\"]+)\".*", "$1"),
            withHiddenFields(popup, "separatorLabel", label, "sfsubmit", submit));
        // The answer to the save links back to the settings page through separatorResult, which is
        // followed and answered.
        return call(href(done, "separatorResult"));
    }

    /** A text field saved with a width that is no number gets the code's message; a separator chosen with Disable stays. */
    @Test
    public void aWidthThatIsNoNumberIsRefusedAndASeparatorChosenWithDisableIsKept() throws Exception {
        String root = mProject + "/docman.root";
        // A width of x is no number and gets the same positive-number message as a width of 0.
        String page = call("/sf/docman/do/createField/" + root, "name", "Owner", "displayType", "TEXT", "displayWidth", "x",
            "displayLines", "1", "displayLinesMultiselect", "6", "parentField", "none", "sfsubmit", "Save");
        assertTrue(page, page.contains(text("docman", "error.field.positiveInt")));
        // A column separator labelled Side is made through the popup.
        String admin = separatorSaved(call(href(call("/sf/docman/do/listDocuments/" + root), "adminDocument")),
            text("docman", "admin.document.separator_type.value.columnSeparator"), "Side", "create");
        // The separator's id is the value in the cell before its editSeparator link; Disable on it
        // leaves it listed.
        call("/sf/docman/do/adminDocument/" + root, "selectedField",
            admin.replaceFirst("(?s).*value=\"(\\w+)\"></td><td><a class=\"editSeparator\"\\s+href=\"[^\"]+\">Side</a>.*", "$1"), "sfsubmit", "Disable");
        assertTrue(call("/sf/docman/do/adminDocument/" + root).contains(">Side</a>"));
    }

    /**
     * The document settings list the fields and the separators added there in their layout order with
     * the types by label; a separator's link opens the popup that renames it, Delete deletes the chosen one, and Edit with
     * nothing chosen gets the code's message.
     */
    @Test
    public void theDocumentSettingsListFieldsAndSeparatorsInLayoutOrderWhoseLinksOpenThePopupThatRenamesThem() throws Exception {
        String root = mProject + "/docman.root";
        // Stage is a required drop-down whose single value, Draft, is also its default.
        documentField(root, "Stage", "displayType", "DROPDOWN", "required", "true", "displayOnCreate", "true", "value(dmmyA)", "Draft",
            "displayOrder(dmmyA)", "1", "defaultValueId", "dmmyA");
        String admin = call(href(call("/sf/docman/do/listDocuments/" + root), "adminDocument"));
        // The inner call adds a section separator, Review; the outer adds a column separator,
        // Side; each answers the settings page.
        admin = separatorSaved(separatorSaved(admin, text("docman", "admin.document.separator_type.value.sectionSeparator"), "Review", "create"),
            text("docman", "admin.document.separator_type.value.columnSeparator"), "Side", "create");
        // The rows must run Stage, Review, Side, each followed by its type's bundle label; Stage's
        // row also shows the required label and an empty cell.
        assertTrue(admin, admin.matches("(?s).*<td>Stage</td>\\s*<td>" + text("tracker", "field.displaytype.DROPDOWN") + "</td>\\s*<td>"
            + text("docman", "field.required") + "</td><td></td></tr>.*>Review</a></td>\\s*<td>"
            + text("docman", "admin.document.separator_type.value.sectionSeparator") + "</td>.*>Side</a></td>\\s*<td>"
            + text("docman", "admin.document.separator_type.value.columnSeparator") + "</td>.*"));
        // Clicking the link titled Review and saving with edit renames it to Checks.
        admin = separatorSaved(admin, "Review", "Checks", "edit");
        assertTrue(admin, admin.contains(text("docman", "admin.document.edit.sectionSeparator.separator.success"))
            && admin.contains(">Checks</a>") && !admin.contains(">Review</a>"));
        // Delete on Side's radio removes Side and leaves Checks.
        call("/sf/docman/do/adminDocument/" + root, "selectedField",
            admin.replaceFirst("(?s).*value=\"(\\w+)\"></td><td><a class=\"editSeparator\"\\s+href=\"[^\"]+\">Side</a>.*", "$1"), "sfsubmit", "Delete");
        admin = follow();
        assertTrue(admin, admin.contains(text("docman", "admin.document.delete.columnSeparator.separator.success"))
            && !admin.contains(">Side</a>") && admin.contains(">Checks</a>"));
        // Edit with no field chosen answers the no-field-selected message directly.
        assertTrue(call("/sf/docman/do/adminDocument/" + root, "sfsubmit", "Edit").contains(text("docman", "error.noFieldSelected")));
    }

    /**
     * Project Admin's Documents opens the document settings on the documents application folder, where a
     * separator is added and renamed through its popup and a field is edited.
     */
    @Test
    public void theDocumentSettingsOfProjectAdminAddAndRenameASeparatorAndEditAField() throws Exception {
        // The project admin page is called and its redirect followed before the documentAdmin link
        // is read.
        call("/sf/sfmain/do/projectAdmin/" + mProject);
        String admin = call(href(follow(), "documentAdmin"));
        // A section separator Details is made and then renamed to Summary through its own link.
        admin = separatorSaved(separatorSaved(admin, text("docman", "admin.document.separator_type.value.sectionSeparator"), "Details", "create"),
            "Details", "Summary", "edit");
        assertTrue(admin, admin.contains(text("docman", "admin.document.edit.sectionSeparator.separator.success"))
            && admin.contains(">Summary</a>") && !admin.contains(">Details</a>"));
        // The field form is reached through the settings page's createField link.
        call(href(admin, "createField"), "name", "Owner", "displayType", "TEXT", "displayWidth", "20", "displayLines", "1",
            "displayLinesMultiselect", "6", "parentField", "none", "sfsubmit", "Save");
        admin = follow();
        // The settings form's action is read from the page, and Owner's radio value names the
        // field to edit.
        call(admin.replaceFirst("(?s).*<form action=\"([^\"]+)\" method=\"post\" id=\"adminDocumentForm\">.*", "$1"), "selectedField",
            admin.replaceFirst("(?s).*name=\"selectedField\" value=\"(\\w+)\"></td><td>Owner<.*", "$1"), "sfsubmit", "Edit");
        String edit = call(mLocation.substring(BASE.length()));
        // The edit form is posted to its own action with its hidden inputs plus the new name and
        // sizes.
        call(edit.replaceFirst("(?s).*<form action=\"([^\"]+)\" method=\"post\" id=\"fieldForm\">.*", "$1"), withHiddenFields(edit,
            "name", "Responsible", "displayWidth", "20", "displayLines", "1", "displayLinesMultiselect", "1", "sfsubmit", "save"));
        admin = follow();
        assertTrue(admin, admin.contains(text("docman", "edit.field.message.success")) && admin.contains("<td>Responsible</td>"));
    }

    /** The document field form offers the display types by their labels and names an edited field's by its label. */
    @Test
    public void theDocumentFieldFormLabelsTheDisplayTypes() throws Exception {
        // The create-field form labels display types from the tracker bundle, and the edit form
        // names the chosen type by label.
        String root = mProject + "/docman.root";
        String admin = call(href(call("/sf/docman/do/listDocuments/" + root), "adminDocument"));
        String form = call(href(admin, "createField"));
        // TEXT is preselected on a new field's form, and MULTISELECT is offered by its label.
        assertTrue(form, form.contains("<option value=\"TEXT\" selected>" + text("tracker", "field.displaytype.TEXT") + "</option>")
            && form.contains("<option value=\"MULTISELECT\">" + text("tracker", "field.displaytype.MULTISELECT") + "</option>"));
        // The field made inline is chosen for Edit at once, and its edit page names its type next
        // to the display-type label.
        call("/sf/docman/do/adminDocument/" + root, "selectedField", documentField(root, "Stage", "displayType", "DROPDOWN",
            "value(dmmyA)", "Draft", "displayOrder(dmmyA)", "1"), "sfsubmit", "Edit");
        String edit = call(mLocation.substring(BASE.length()));
        assertTrue(edit, edit.contains(text("docman", "field.display_type") + " " + text("tracker", "field.displaytype.DROPDOWN") + "</label>"));
    }

    /**
     * A document field under a section and a column separator of Project Admin's Documents shows under both
     * labels, in layout order, on the create page and on the document's view and edit pages, each reached by its link.
     */
    @Test
    public void theDocumentsViewAndEditPagesShowItsColumnSeparatorsLabel() throws Exception {
        call("/sf/sfmain/do/projectAdmin/" + mProject);
        String admin = call(href(follow(), "documentAdmin"));
        // A section separator Details and a column separator Side are added before the field, so
        // the field sits under both.
        admin = separatorSaved(separatorSaved(admin, text("docman", "admin.document.separator_type.value.sectionSeparator"), "Details", "create"),
            text("docman", "admin.document.separator_type.value.columnSeparator"), "Side", "create");
        call(href(admin, "createField"), "name", "Owner", "displayType", "TEXT", "displayOnCreate", "true", "displayWidth", "20",
            "displayLines", "1", "displayLinesMultiselect", "6", "parentField", "none", "sfsubmit", "Save");
        // Owner's id is taken from the settings page after the field's save.
        String owner = follow().replaceFirst("(?s).*name=\"selectedField\" value=\"(\\w+)\"></td><td>Owner<.*", "$1");
        // The shared prefix requires Details, then Side, then Owner's row, in that order on each
        // page.
        String order = "(?s).*<th colspan=\"2\">Details</th>.*<th colspan=\"2\">Side</th>.*<th>Owner</th><td>\\s*";
        // Parentheses are escaped because this text is joined into a regex.
        String input = "<input type=\"text\" name=\"flexFieldValue\\(" + owner + "\\)\" value=\"";
        // The create page is reached through the project home's docman link and then the folder's
        // createDocument link.
        String form = call(href(call(href(call("/sf/sfmain/do/viewProject/" + mProject), "docman")), "createDocument"));
        assertTrue(form, form.matches(order + input + "\".*"));
        // The upload goes to the create form's own action, read from the page.
        upload(form.replaceFirst("(?s).*<form action=\"([^\"]+)\"[^>]*id=\"createDocumentForm\">.*", "$1"), "plan.txt",
            "plan".getBytes(StandardCharsets.UTF_8), "title", "Plan", "description", "d", "status", "Draft", "createOption", "fromFile",
            "flexFieldValue(" + owner + ")", "alice", "sfsubmit", "SaveAndView");
        String view = follow();
        assertTrue(view, view.matches(order + "alice\\s*</td>.*"));
        // The edit page is reached through the view's editDocument link and must show Owner's
        // input filled with the stored value.
        String edit = call(href(view, "editDocument"));
        assertTrue(edit, edit.matches(order + input + "alice\".*"));
    }

    @Test
    public void tasksAreFoundByTheirStartDateAndAWordOfTheTitleAndASearchWithoutATextFieldIsRefused() throws Exception {
        twoTasks("Find");
        String app = mProject + "/taskmgr";
        // Only Second starts after the given day, so First is missing from the results.
        String page = call("/sf/taskmgr/do/searchTasks/" + app, "startDateAfter", "01/10/2027", "sfsubmit", "Search");
        assertTrue(page, page.contains(">Second</a>") && !page.contains(">First</a>"));
        // The lowercase "first" matches First's title.
        page = call("/sf/taskmgr/do/searchTasks/" + app, "searchText", "first", "inTitle", "true", "inDescription", "true",
            "inProgress", "true", "sfsubmit", "Search");
        assertTrue(page, page.contains(">First</a>") && !page.contains(">Second</a>"));
        // A search text with none of the in-title, in-description or in-progress boxes checked is
        // refused.
        page = call("/sf/taskmgr/do/searchTasks/" + app, "searchText", "Second", "sfsubmit", "Search");
        assertTrue(page, page.contains(text("taskmgr", "search.tasks.error.noTextFieldsSelected")));
    }

    /**
     * With the project's alerts on for tasks overdue by the set days, sent to the listed users, the overdue-task job
     * mails the site administrator of the task that ended that many days ago, and not of the one that ended a day later.
     */
    @Test
    public void theOverdueTaskJobMailsTheListedUsersOfTasksOverdueByTheSetDays() throws Exception {
        call("/sf/taskmgr/do/createRootTaskGroup/" + mProject + "/taskmgr", "title", "Late", "sfsubmit", "Save");
        // the code refuses task dates on a weekend: the set days lead back to a working day that follows one
        java.time.LocalDate today = java.time.LocalDate.now();
        // Starting from 3 days, the loop adds days until both the end day and the day after it are
        // weekdays, getValue giving 6 and 7 for Saturday and Sunday. If today is a Tuesday, 3
        // gives a Saturday, 4 a Friday followed by that Saturday, and 5 a Thursday followed by a
        // Friday, so the loop stops at 5.
        int days = 3;
        while (today.minusDays(days).getDayOfWeek().getValue() > 5 || today.minusDays(days - 1).getDayOfWeek().getValue() > 5) {
            days++;
        }
        String ended = today.minusDays(days).toString();
        // The first task starts and ends on the day exactly days ago; the second ends the day
        // after.
        createTask("late", "Set days over", ended, ended);
        createTask("late", "A day less over", ended, today.minusDays(days - 1).toString());
        // The alert page is opened once before it is posted.
        call("/sf/taskmgr/do/adminAlert/" + mProject);
        // Alerts go out for tasks overdue by exactly the computed days to the listed users.
        call("/sf/taskmgr/do/adminAlert/" + mProject, "sendAlerts", "true", "daysOverdue", String.valueOf(days), "sendToUsers", "true",
            "users", "user103", "sfsubmit", "Save");
        // Mails already waiting for that address are taken before the job runs.
        MailIT.takeMails("admin@localhost");
        // The job is run through the scheduler at once, with no wait for its schedule.
        ScheduledJobsIT.trigger("overdueTaskJob", "taskJobGroup");
        String mails = String.join("\n", MailIT.takeMails("admin@localhost"));
        // Only the task that ended exactly days ago is reported; the one that ended a day later is
        // not.
        assertTrue(mails, mails.contains("Overdue: Set days over") && !mails.contains("Overdue: A day less over"));
    }

    /** The documents that the document search of the folder lists for the form (its submit redirects to the results). */
    private String searchDocuments(String folder, String... form) throws IOException {
        // The same padding as in documentField, with 4 extra entries: the context folder and the
        // Search submit follow the caller's pairs.
        String[] fields = java.util.Arrays.copyOf(form, form.length + 4);
        System.arraycopy(new String[] {"context", folder, "sfsubmit", "Search"}, 0, fields, form.length, 4);
        call("/sf/docman/do/searchDocuments/" + folder, fields);
        // The search post redirects to its results, which follow answers.
        return follow();
    }

    /**
     * The document search finds a document by a word typed into its text query (through the search index server)
     * and by a word of its title; a text query that the index cannot parse gives the page's message.
     */
    @Test
    public void documentsAreFoundByATypedWordAndABadQueryIsRefused() throws Exception {
        String root = mProject + "/docman.root";
        for (String title : new String[] {"Heron", "Egret"}) {
            // Each text has the lowercased title joined to "bird", so Heron's holds heronbird and
            // Egret's egretbird.
            call("/sf/docman/do/createDocument/" + root, "title", title, "description", "d", "status", "Draft",
                "createOption", "fromText", "textContent", "a grey " + title.toLowerCase() + "bird note", "sfsubmit", "SaveAndView");
        }
        // The three-second pause comes before the first search of the text just saved.
        Thread.sleep(3000);
        // A keyword search over all text fields for heronbird finds Heron alone.
        String found = searchDocuments(root, "titleQuery", "", "keywordQuery", "heronbird", "allTextFieldScope", "true");
        assertTrue(found, found.contains(">Heron</a>") && !found.contains(">Egret</a>"));
        // A title search for Egret finds Egret alone.
        found = searchDocuments(root, "titleQuery", "Egret", "keywordQuery", "");
        assertTrue(found, found.contains(">Egret</a>") && !found.contains(">Heron</a>"));
        // An unclosed parenthesis after AND is a query that cannot be parsed, and the page gives
        // the invalid-query message.
        found = searchDocuments(root, "titleQuery", "", "keywordQuery", "heronbird AND (", "allTextFieldScope", "true");
        assertTrue(found, found.contains(text("docman", "errors.invalid-query")));
    }

    /**
     * The folder tree's plus and minus call only functions of the layout's script, which ask navigateTree
     * for the folder with or without its sub-folders (a sub-folder's sub-folder when that opens too); an unknown node
     * answers "failed".
     */
    /** The folders Alpha, Beta in it and Gamma in that, under the project's root folder; answers the root's path. */
    private String threeDeepFolders() throws IOException {
        String root = mProject + "/docman.root";
        // Each folder is made inside the one before it, so the paths lengthen to
        // root.alpha.beta.gamma.
        call("/sf/docman/do/createDocumentFolder/" + root, "title", "Alpha", "sfsubmit", "Save");
        call("/sf/docman/do/createDocumentFolder/" + root + ".alpha", "title", "Beta", "sfsubmit", "Save");
        call("/sf/docman/do/createDocumentFolder/" + root + ".alpha.beta", "title", "Gamma", "sfsubmit", "Save");
        return root;
    }

    /**
     * The tree's plus and minus open and close a folder through navigateTree URLs, and an unknown
     * node gives "failed".
     */
    @Test
    public void theFolderTreeOpensAndClosesAFolderInPlaceThroughNavigateTree() throws Exception {
        String root = threeDeepFolders();
        String list = call("/sf/docman/do/listDocuments/" + root);
        // Every function the list page calls must be defined in the common script, so the list of
        // undefined calls must print as empty brackets.
        assertEquals(list, "[]", undefinedCalls(list, call("/sf/common/js/sf.js")).toString());
        // At first Alpha is shut, so Beta is not in the list.
        assertFalse(list, list.contains("&nbsp;Beta</a>"));
        // navigateTree builds the URL that opens, with 1, or closes, with 0, the named folder in
        // the given page.
        String alpha = call(navigateTree(list, "Alpha", 1));
        // Opening Alpha shows Beta and a hideChildren call, but not Gamma, which lies one level
        // deeper.
        assertTrue(alpha, alpha.contains("hideChildren('") && alpha.contains("&nbsp;Beta</a>") && !alpha.contains("&nbsp;Gamma</a>"));
        String beta = call(navigateTree(alpha, "Beta", 1));
        assertTrue(beta, beta.contains("&nbsp;Gamma</a>"));
        String closed = call(navigateTree(alpha, "Alpha", 0));
        assertTrue(closed, closed.contains("expandNode('") && !closed.contains("&nbsp;Beta</a>"));
        // Replacing the node id with docf0 gives an unknown node, whose answer trims to "failed".
        assertEquals("failed", call(navigateTree(list, "Alpha", 1).replaceFirst("divId=\\w+", "divId=docf0")).trim());
    }

    /**
     * The reviewers of a review (and the default reviewers) are chosen with the user picker beside their fields;
     * a second review of the same version gives the code's message, not an error page.
     */
    @Test
    public void reviewersComeFromThePickerAndASecondReviewOfTheVersionIsRefused() throws Exception {
        String doc = createDocument("Notes");
        String admin = userId("admin");
        String scmadmin = userId("scmadmin");
        // The settings page's required-reviewers picker URL starts with the user picker's path.
        assertTrue(pickerUrl(call("/sf/docman/do/adminDocument/" + mProject + "/docman.root"), "requiredReviewers").startsWith("/sf/sfmain/do/userPicker"));
        String form = call("/sf/docman/do/createDocumentReview/" + doc);
        // Choosing a user in the picker answers a page that hands the form, field and user id
        // back; handedBack reads those three.
        String done = call(pickerUrl(form, "requiredReviewers"), "userids", admin, "sfsubmit", "ok");
        assertEquals(done, "documentReviewForm requiredReviewers " + admin, handedBack(done));
        done = call(pickerUrl(form, "optionalReviewers"), "userids", admin, "sfsubmit", "ok");
        assertEquals(done, "documentReviewForm optionalReviewers " + admin, handedBack(done));
        // The review picks its reviewers by id, and its page lists them by user name.
        String review = createReview(doc, "Once", admin, scmadmin);
        String view = call("/sf/docman/do/viewDocumentReview/" + review);
        assertTrue(view, view.contains("id=\"requiredReviewers\">admin </td>") && view.contains("id=\"optionalReviewers\">scmadmin </td>"));
        // A second review while the first is still open for the same version is refused.
        String page = call("/sf/docman/do/createDocumentReview/" + doc, "title", "Twice", "dueDate", "01/29/2099",
            "requiredReviewers", admin, "optionalReviewers", "", "sfsubmit", "Save");
        // The refusal answers 200 with the message, not an error page.
        assertEquals(page, 200, mStatus);
        assertTrue(page, page.contains(text("docman", "error.open-document-review-exists")));
    }

    /**
     * The create-task page offers the assignee through the picker; the edit-task page loads the task and saves it
     * through updateTask, so the task changes (title and assignee) and no new task is made.
     */
    @Test
    public void theEditTaskPageChangesItsTaskAndMakesNoNewOne() throws Exception {
        String admin = userId("admin");
        String scmadmin = userId("scmadmin");
        call("/sf/taskmgr/do/createRootTaskGroup/" + mProject + "/taskmgr", "title", "Edits", "sfsubmit", "Save");
        String create = call("/sf/taskmgr/do/createTask/" + mProject + "/taskmgr.edits");
        // The assignee picker posts a single chosen user as foundSingle, unlike userids in the
        // other pickers.
        String done = call(pickerUrl(create, "assignTo"), "foundSingle", admin, "sfsubmit", "ok");
        assertEquals(done, "createTaskForm assignTo " + admin, handedBack(done));
        // The task assigned to admin is made through the command that the create page sends.
        assertTrue(createTask("edits", "Alone", "2027-01-04", "2027-01-08", admin).contains("CreateTaskOK"));
        String list = call("/sf/taskmgr/do/listTasks/" + mProject + "/taskmgr.edits");
        String task = list.replaceFirst("(?s).*href=\"/sf/taskmgr/do/viewTask/([^\"]+)\">Alone</a>.*", "$1");
        // The task id is the last segment of its item path.
        String id = task.substring(task.lastIndexOf('/') + 1);
        String edit = call("/sf/taskmgr/do/editTask/" + task);
        // The edit page loads the task by id and saves it through the updateTask command.
        assertTrue(edit, edit.contains("id=\"editTaskForm\"") && edit.contains("command('updateTask'") && edit.contains("taskId: '" + id + "'"));
        String got = command("/sf/ctf-api/project/taskmgr/getTask", "{\"projectPath\":\"" + mProject + "\",\"folderPath\":\"" + mProject
            + "/taskmgr.edits\",\"taskId\":\"" + id + "\"}");
        assertTrue(got, got.contains("\"assignTo\":\"" + admin + "\""));
        // The version from getTask is sent back with the update.
        String version = got.replaceFirst("(?s).*\"version\":(\\d+).*", "$1");
        String saved = command("/sf/ctf-api/project/taskmgr/updateTask", "{\"projectPath\":\"" + mProject + "\",\"folderPath\":\"taskmgr.edits\","
            + "\"taskId\":\"" + id + "\",\"version\":\"" + version + "\",\"taskName\":\"Alone again\",\"taskDescription\":\"d\","
            + "\"status\":\"NotStarted\",\"priority\":\"3\",\"estimatedHours\":\"8\",\"actualHours\":\"0\",\"assignTo\":\"" + scmadmin + "\","
            + "\"startDate\":" + java.sql.Timestamp.valueOf("2027-01-04 00:00:00").getTime() + ",\"endDate\":"
            + java.sql.Timestamp.valueOf("2027-01-08 00:00:00").getTime() + "}");
        // updateTask answers with the same CreateTaskOK type as createTask.
        assertTrue(saved, saved.contains("CreateTaskOK"));
        list = call("/sf/taskmgr/do/listTasks/" + mProject + "/taskmgr.edits");
        // Splitting the list at the view links gives 2 pieces for exactly one task link, so the
        // update made no second task.
        assertTrue(list, list.contains(">Alone again</a>") && list.split("/sf/taskmgr/do/viewTask/").length == 2);
        // The stored assignee is now the super user's id.
        assertTrue(command("/sf/ctf-api/project/taskmgr/getTask", "{\"projectPath\":\"" + mProject + "\",\"folderPath\":\"" + mProject
            + "/taskmgr.edits\",\"taskId\":\"" + id + "\"}").contains("\"assignTo\":\"" + scmadmin + "\""));
    }

    /** The users of the overdue-task alert, chosen with the picker, are shown when the alert page is visited again. */
    @Test
    public void theAlertUsersAreShownWhenTheAlertPageIsVisitedAgain() throws Exception {
        String admin = userId("admin");
        String page = call("/sf/taskmgr/do/adminAlert/" + mProject);
        // The picker hands admin's id back to the users field of the admin form.
        String done = call(pickerUrl(page, "users"), "userids", admin, "sfsubmit", "ok");
        assertEquals(done, "adminForm users " + admin, handedBack(done));
        call("/sf/taskmgr/do/adminAlert/" + mProject, "sendAlerts", "true", "daysOverdue", "4", "sendToUsers", "true",
            "users", admin, "sfsubmit", "Save");
        page = call("/sf/taskmgr/do/adminAlert/" + mProject);
        // On the next visit the page keeps the id in the hidden users input, names the user in the
        // alertUsers span, and shows the saved 4 days.
        assertTrue(page, page.contains("name=\"users\" value=\"" + admin + "\"") && page.contains("<span id=\"alertUsers\">Administrator</span>")
            && page.contains("name=\"daysOverdue\" value=\"4\""));
    }

    /** The properties page of a document with a custom field leaves the field in the session, which is no field to edit. */
    @Test
    public void afterADocumentsPropertiesTheCreateFieldPageStoresADropDownThatTheCreatePageOffers() throws Exception {
        String root = mProject + "/docman.root";
        documentField(root, "Owner", "displayType", "TEXT", "displayOnCreate", "true");
        // Viewing a document that has a custom field comes before opening the create-field form.
        call("/sf/docman/do/viewDocumentProperties/" + createDocument("Spec"));
        String form = call("/sf/docman/do/createField/" + root);
        // The form must still be the create form, posting to createField with a display-type
        // drop-down.
        assertTrue(form, form.contains("action=\"/sf/docman/do/createField/" + root + "\"") && form.contains("<select name=\"displayType\">"));
        // A drop-down made right after must then be offered with both values on the
        // create-document page.
        String area = documentField(root, "Area", "displayType", "DROPDOWN", "displayOnCreate", "true", "value(dmmyA)", "Web",
            "displayOrder(dmmyA)", "1", "value(dmmyB)", "Mobile", "displayOrder(dmmyB)", "2");
        String create = call("/sf/docman/do/createDocument/" + root);
        assertTrue(create, create.contains("name=\"flexFields(" + area + ")\"") && create.contains("<option value=\"Web\"")
            && create.contains("<option value=\"Mobile\""));
    }

    @Test
    public void anEditedFieldWithoutANameGetsTheMessageOfTheCreatePage() throws Exception {
        String root = mProject + "/docman.root";
        String owner = documentField(root, "Owner", "displayType", "TEXT", "displayOnCreate", "true");
        // The edit page is opened by field id to read its version.
        String edit = call("/sf/docman/do/editField/" + root + "?fieldid=" + owner);
        // An empty name on the edit post gets the same required message as the create page, and
        // the form keeps originalName Owner.
        String page = call("/sf/docman/do/editField/" + root, "originalName", "Owner", "parentField", "none",
            "version", edit.replaceFirst("(?s).*name=\"version\" value=\"(\\d+)\".*", "$1"),
            "name", "", "displayWidth", "20", "displayLines", "1", "displayLinesMultiselect", "1", "sfsubmit", "save");
        assertEquals(page, 200, mStatus);
        assertTrue(page, page.contains(text("docman", "errors.required", text("docman", "field.name")))
            && page.contains("name=\"originalName\" value=\"Owner\""));
    }

    /** The task's page names its assignee, as the edit page does. */
    @Test
    public void theTaskPageNamesTheAssignee() throws Exception {
        call("/sf/taskmgr/do/createRootTaskGroup/" + mProject + "/taskmgr", "title", "Mine", "sfsubmit", "Save");
        createTask("mine", "Review", "2027-01-04", "2027-01-08", userId("admin"));
        // The task's path comes from its link in the group's list.
        String task = call("/sf/taskmgr/do/listTasks/" + mProject + "/taskmgr.mine")
            .replaceFirst("(?s).*href=\"/sf/taskmgr/do/viewTask/([^\"]+)\">Review</a>.*", "$1");
        String view = call("/sf/taskmgr/do/viewTask/" + task);
        // The assignee is named by the user's full name in the taskAssignee cell.
        assertTrue(view, view.contains("<td id=\"taskAssignee\">Administrator</td>"));
    }

    /**
     * The images that lay out the folder tree (the indent, the folder icons) are served as blank 16x16 PNGs under
     * /sf-images, so a folder three deep stands one indent further than its parent; so are the opened folders' minus.
     */
    @Test
    public void theFolderTreesLayoutImagesAreServedSoASubFolderIsIndented() throws Exception {
        String root = threeDeepFolders();
        // Gamma's list shows the whole tree down to Gamma, with each level indented by copies of
        // the white image.
        String tree = call("/sf/docman/do/listDocuments/" + root + ".alpha.beta.gamma");
        String indent = "<img alt=\"\" src=\"/sf-images/pngs/white.png\" class=\"Branch\"/>";
        // Each folder's line is the one holding its name's link.
        String beta = tree.replaceFirst("(?s).*\n([^\n]*&nbsp;Beta</a>).*", "$1");
        String gamma = tree.replaceFirst("(?s).*\n([^\n]*&nbsp;Gamma</a>).*", "$1");
        // With a limit of -1, split keeps empty trailing pieces, so each length is the count of
        // indent images plus one; the check therefore needs Gamma's line to hold two more indent
        // images than Beta's, for example 3 against 1.
        assertEquals(tree, beta.split(java.util.regex.Pattern.quote(indent), -1).length + 2,
            gamma.split(java.util.regex.Pattern.quote(indent), -1).length);
        // Every /sf-images source in the tree is requested; images not answering 200 are skipped
        // and not counted.
        java.util.regex.Matcher image = java.util.regex.Pattern.compile("src=\"(/sf-images/[^\"]+)\"").matcher(tree);
        java.util.Set<String> served = new java.util.TreeSet<String>();
        while (image.find()) {
            java.net.HttpURLConnection c = open(image.group(1));
            if (c.getResponseCode() == 200) {
                byte[] png = c.getInputStream().readAllBytes();
                // A PNG starts with an 8-byte signature and its IHDR chunk's length and type, so
                // the width is the big-endian int at byte 16 and the height the one at byte 20;
                // each must be 16.
                assertEquals(image.group(1), "16x16", java.nio.ByteBuffer.wrap(png, 16, 8).getInt() + "x" + java.nio.ByteBuffer.wrap(png, 20, 4).getInt());
                served.add(image.group(1));
            }
        }
        // The TreeSet prints the served paths in sorted order, and exactly these four must have
        // answered 200.
        assertEquals("[/sf-images/pngs/folder_closed.png, /sf-images/pngs/folder_open.png, /sf-images/pngs/minus.png, /sf-images/pngs/white.png]",
            served.toString());
    }

    /**
     * A dependent document field is made on the field form with its parent field and each value's parent value
     * (the edit page keeps the parent); the create page marks the child drop-down for narrowing, whose values under a
     * parent value getChildFieldValuesJSON answers; documents with right pairs are created and a wrong pair is refused
     * with the code's message, storing no document.
     */
    @Test
    public void aDependentDocumentFieldNarrowsToTheParentValueAndAWrongPairIsRefused() throws Exception {
        String root = mProject + "/docman.root";
        // Area is the parent drop-down, with Front and Back.
        String area = documentField(root, "Area", "displayType", "DROPDOWN", "displayOnCreate", "true", "value(dmmyA)", "Front",
            "displayOrder(dmmyA)", "1", "value(dmmyB)", "Back", "displayOrder(dmmyB)", "2");
        // The create-field form offers Area as a parent field.
        assertTrue(call("/sf/docman/do/createField/" + root).contains("<option value=\"" + area + "\">Area</option>"));
        // fromDocumentFolderField=true asks for Area's values with their ids, which the child's
        // values are tied to.
        String values = call("/sf/docman/do/getFieldValuesJSON/" + root + "?fromDocumentFolderField=true&fieldid=" + area);
        String front = values.replaceFirst("(?s).*\"name\":\"Front\",\"id\":\"(\\w+)\".*", "$1");
        String back = values.replaceFirst("(?s).*\"name\":\"Back\",\"id\":\"(\\w+)\".*", "$1");
        // Each child value names its parent value by id: Button under Front, Table under Back.
        call("/sf/docman/do/createField/" + root, "name", "Part", "displayType", "DROPDOWN", "displayWidth", "20", "displayLines", "1",
            "displayLinesMultiselect", "6", "displayOnCreate", "true", "parentField", area, "value(dmmyA)", "Button",
            "displayOrder(dmmyA)", "1", "parentValues(dmmyA)", front, "value(dmmyB)", "Table", "displayOrder(dmmyB)", "2",
            "parentValues(dmmyB)", back, "sfsubmit", "Save");
        String part = follow().replaceFirst("(?s).*name=\"selectedField\" value=\"(\\w+)\"></td><td>Part<.*", "$1");
        // The edit page keeps Area as the parent field.
        assertTrue(call("/sf/docman/do/editField/" + root + "?fieldid=" + part).contains("name=\"parentField\" value=\"" + area + "\""));
        String form = call("/sf/docman/do/createDocument/" + root);
        // The child drop-down carries its parent's id in data-parent, and each parent option
        // carries its value id as the label.
        assertTrue(form, form.contains("name=\"flexFields(" + part + ")\" data-parent=\"" + area + "\"")
            && form.contains("<option value=\"Front\" label=\"" + front + "\">"));
        // Under Back the child offers Table and not Button.
        String children = call("/sf/docman/do/getChildFieldValuesJSON/" + root + "?childid=" + part + "&parentfv=" + back);
        assertTrue(children, children.contains("\"name\":\"Table\"") && !children.contains("Button"));
        // Each right pair creates a document titled by its child value.
        for (String[] pair : new String[][] {{"Front", "Button"}, {"Back", "Table"}}) {
            upload("/sf/docman/do/createDocument/" + root, "p.txt", "p".getBytes(StandardCharsets.UTF_8), "title", pair[1], "description", "d",
                "status", "Draft", "createOption", "fromFile", "flexFields(" + area + ")", pair[0], "flexFields(" + part + ")", pair[1],
                "sfsubmit", "SaveAndView");
            assertTrue(follow().contains(text("docman", "message.document.created.success")));
        }
        // Front with Table breaks the tie, is refused with the tracker bundle's field-hierarchy
        // message, and no document Wrong is listed.
        String refused = upload("/sf/docman/do/createDocument/" + root, "p.txt", "p".getBytes(StandardCharsets.UTF_8), "title", "Wrong",
            "description", "d", "status", "Draft", "createOption", "fromFile", "flexFields(" + area + ")", "Front",
            "flexFields(" + part + ")", "Table", "sfsubmit", "SaveAndView");
        assertTrue(refused, refused.contains(text("tracker", "view.artifact.field-hierarchy.error")));
        assertFalse(call("/sf/docman/do/listDocuments/" + root).contains(">Wrong</a>"));
    }

    /**
     * The documents list's selection form (SelectDocumentsAction): two documents are cut and pasted into
     * another folder, whose list offers Paste with the clipboard's count; a third is deleted; a selection of none to cut
     * leaves the clipboard empty (no Paste).
     */
    @Test
    public void twoDocumentsAreCutAndPastedIntoAnotherFolderAndOneIsDeletedFromTheListsSelection() throws Exception {
        String root = mProject + "/docman.root";
        // Alpha is the folder the cut documents are pasted into.
        call("/sf/docman/do/createDocumentFolder/" + root, "title", "Alpha", "sfsubmit", "Save");
        String[] docs = new String[3];
        for (int i = 0; i < 3; i++) {
            call("/sf/docman/do/createDocument/" + root, "title", "Doc" + i, "description", "d", "status", "Draft",
                "createOption", "fromText", "textContent", "text " + i, "sfsubmit", "SaveAndView");
            // The id is the doc and digits segment of each create's redirect.
            docs[i] = mLocation.replaceFirst(".*/(doc\\d+).*", "$1");
        }
        String list = call("/sf/docman/do/listDocuments/" + root);
        // The list carries the selection form, a checkbox per document and a Cut button tied to
        // that form, but no Paste while nothing is on the clipboard.
        assertTrue(list, list.contains("<form id=\"selectDocuments\" method=\"post\" action=\"/sf/docman/do/selectDocuments/" + root + "\">")
            && list.contains("name=\"_listItem\" value=\"" + docs[2] + "\"") && list.contains("form=\"selectDocuments\" name=\"sfsubmit\" value=\"Cut\"")
            && !list.contains("value=\"Paste\""));
        // Cut with nothing chosen leaves the clipboard empty, so Alpha offers no Paste.
        call("/sf/docman/do/selectDocuments/" + root, "_submitterURL", "/docman/do/listDocuments/" + root, "sfsubmit", "Cut");
        assertFalse(call("/sf/docman/do/listDocuments/" + root + ".alpha").contains("value=\"Paste\""));
        // Cutting two documents puts both on the clipboard, and Alpha's list shows Paste with the
        // count 2.
        call("/sf/docman/do/selectDocuments/" + root, "_submitterURL", "/docman/do/listDocuments/" + root,
            "_listItem", docs[0], "_listItem", docs[1], "sfsubmit", "Cut");
        String alpha = call("/sf/docman/do/listDocuments/" + root + ".alpha");
        assertTrue(alpha, alpha.contains("value=\"Paste\">" + text("common", "button.paste") + " (2)"));
        // Paste on Alpha's selection form moves both documents there.
        call("/sf/docman/do/selectDocuments/" + root + ".alpha", "_submitterURL", "/docman/do/listDocuments/" + root + ".alpha",
            "sfsubmit", "Paste");
        alpha = follow();
        assertTrue(alpha, alpha.contains(">Doc0</a>") && alpha.contains(">Doc1</a>"));
        // Delete removes the third document; the message counts 1.
        call("/sf/docman/do/selectDocuments/" + root, "_submitterURL", "/docman/do/listDocuments/" + root, "_listItem", docs[2],
            "sfsubmit", "Delete");
        list = follow();
        assertTrue(list, list.contains(text("docman", "message.document.deleted.success", 1)));
        // None of the three is in the root folder any more, two moved and one deleted.
        assertFalse(list, list.contains(">Doc0</a>") || list.contains(">Doc1</a>") || list.contains(">Doc2</a>"));
    }

    /** A document's page shows its change log (AuditTrailController), the new version among the changes. */
    @Test
    public void aDocumentsNewVersionIsInItsChangeLog() throws Exception {
        String root = mProject + "/docman.root";
        call("/sf/docman/do/createDocument/" + root, "title", "Plan", "description", "d", "status", "Draft",
            "createOption", "fromText", "textContent", "first", "sfsubmit", "SaveAndView");
        String doc = mLocation.replaceFirst(".*/viewDocumentProperties/([^?]+).*", "$1");
        // The edit post sends back the version read from the form.
        String version = call("/sf/docman/do/editDocument/" + doc).replaceFirst("(?s).*name=\"version\" value=\"(\\d+)\".*", "$1");
        // New text content with a version comment makes version 2.
        call("/sf/docman/do/editDocument/" + doc, "version", version, "title", "Plan", "description", "d", "status", "Draft",
            "createOption", "fromText", "textContent", "second", "versionComment", "second draft", "sfsubmit", "Save");
        // The history tab carries the change log table.
        String log = call("/sf/docman/do/viewDocumentProperties/" + doc + "?selectedTab=history");
        // The version change shows as 1 -&gt; 2, the arrow HTML-escaped, next to the
        // currentVersion and versionComment rows.
        assertTrue(log, log.contains("<table border=\"1\" id=\"changeLog\">") && log.contains("<td>currentVersion</td>")
            && log.contains("<td>1 -&gt; 2</td>") && log.contains("<td>versionComment</td>"));
    }

    /**
     * A list of the 17 rows titled prefix 10 to prefix 26: 'Page 1 of 2' shows 15 of them, its next page the rest; its title
     * header, clicked twice, sorts them downwards, and the next page keeps that order; a third click sorts them upwards again
     * (the sort stays the user's preference for lists of that name, which the other tests read in that order).
     */
    private void assertPagesAndSorts(String list, String listname, String prefix) throws IOException {
        // With 17 rows the list is page 1 of 2, fifteen to a page, so page 1 holds numbers 10 to
        // 24 and page 2 holds 25 and 26.
        assertTrue(list, list.contains(text("common", "common.page.xofy", 1, 2) + text("common", "common.page.xofy.items", 17))
            && list.contains(">" + prefix + "24</a>") && !list.contains(">" + prefix + "25</a>"));
        String next = call(href(list, "pageNav_right"));
        assertTrue(next, next.contains(text("common", "common.page.xofy", 2, 2)) && next.contains(">" + prefix + "26</a>")
            && !next.contains(">" + prefix + "24</a>"));
        // Two clicks on the title header sort downwards: page 1 runs from 26 down to 12, so 11 is
        // not on it.
        String sorted = call(href(call(href(list, "_sort_" + listname + "_title")), "_sort_" + listname + "_title"));
        assertTrue(sorted, sorted.indexOf(">" + prefix + "26</a>") < sorted.indexOf(">" + prefix + "25</a>")
            && !sorted.contains(">" + prefix + "11</a>"));
        next = call(href(sorted, "pageNav_right"));
        // The next page keeps that order and holds 11 before 10 and nothing else.
        assertTrue(next, next.indexOf(">" + prefix + "11</a>") < next.indexOf(">" + prefix + "10</a>") && !next.contains(">" + prefix + "12</a>"));
        // A third click, made from page 2, sorts upwards and shows page 1 with 10 to 24, so 25 is
        // not on it.
        sorted = call(href(next, "_sort_" + listname + "_title"));
        assertTrue(sorted, sorted.indexOf(">" + prefix + "10</a>") < sorted.indexOf(">" + prefix + "11</a>")
            && !sorted.contains(">" + prefix + "25</a>"));
    }

    /** The 17 tasks of a task folder, reached from the project's home and the task summary, page and sort. */
    @Test
    public void aTaskFoldersTasksPageAndSortThroughTheirOwnLinks() throws Exception {
        call("/sf/taskmgr/do/createRootTaskGroup/" + mProject + "/taskmgr", "title", "Many", "sfsubmit", "Save");
        // Numbers 10 to 26 give 17 tasks of two-digit numbers, so sorting by title matches sorting
        // by number.
        for (int i = 10; i < 27; i++) {
            createTask("many", "Task " + i, "2027-01-04", "2027-01-08");
        }
        String summary = call(href(call("/sf/sfmain/do/viewProject/" + mProject), "taskmgr"));
        // The group's list is opened through the link titled Many on the summary reached from the
        // project home.
        assertPagesAndSorts(call(linkTitled(summary, "Many")), "taskList", "Task ");
    }

    /** The 17 documents of a document folder, reached from the project's home, page and sort. */
    @Test
    public void aDocumentFoldersDocumentsPageAndSortThroughTheirOwnLinks() throws Exception {
        for (int i = 10; i < 27; i++) {
            // Numbers 10 to 26 give 17 documents in the root folder.
            createDocument("Doc " + i);
        }
        assertPagesAndSorts(call(href(call("/sf/sfmain/do/viewProject/" + mProject), "docman")), "documentList", "Doc ");
    }

    /** The answer of updateTask to the task of the group Week with the dates, weekends included or not. */
    private String updateWeekTask(String id, String start, String end, boolean weekends) throws IOException {
        // The version is read from getTask just before each update, so repeated updates send the
        // current one.
        String version = command("/sf/ctf-api/project/taskmgr/getTask", "{\"projectPath\":\"" + mProject + "\",\"folderPath\":\""
            + mProject + "/taskmgr.week\",\"taskId\":\"" + id + "\"}").replaceFirst("(?s).*\"version\":(\\d+).*", "$1");
        // taskCalendar carries the weekends flag as a string; the folder path goes without the
        // project's path in front.
        return command("/sf/ctf-api/project/taskmgr/updateTask", "{\"projectPath\":\"" + mProject + "\",\"folderPath\":\"taskmgr.week\","
            + "\"taskId\":\"" + id + "\",\"version\":\"" + version + "\",\"taskName\":\"Weekdays\",\"taskDescription\":\"d\","
            + "\"status\":\"NotStarted\",\"priority\":\"3\",\"estimatedHours\":\"8\",\"actualHours\":\"0\",\"assignTo\":\"\","
            + "\"startDate\":" + java.sql.Timestamp.valueOf(start + " 00:00:00").getTime() + ",\"endDate\":"
            + java.sql.Timestamp.valueOf(end + " 00:00:00").getTime() + ",\"taskCalendar\":\"" + weekends + "\"}");
    }

    /**
     * A task that does not include weekends, made or changed to start or end on a weekend, is refused with
     * the answer types StartDateMustBeWeekDay and EndDateMustBeWeekDay, whose own messages the create and edit pages (reached
     * from the task list and the task's page) show for them; those pages send the task's weekend setting, with which the
     * same dates are taken.
     */
    @Test
    public void aWeekendStartOrEndDateGetsTheCodesMessageOnCreateAndEdit() throws Exception {
        call("/sf/taskmgr/do/createRootTaskGroup/" + mProject + "/taskmgr", "title", "Week", "sfsubmit", "Save");
        // 2027-01-09 is a Saturday, 2027-01-17 a Sunday
        assertTrue(createTask("week", "Saturday", "2027-01-09", "2027-01-12").contains("\"type\":\"StartDateMustBeWeekDay\""));
        assertTrue(createTask("week", "Sunday", "2027-01-11", "2027-01-17").contains("\"type\":\"EndDateMustBeWeekDay\""));
        assertTrue(createTask("week", "Weekdays", "2027-01-11", "2027-01-15").contains("CreateTaskOK"));
        // The group's list is reached from the project home through the summary's link titled
        // Week.
        String list = call(linkTitled(call(href(call("/sf/sfmain/do/viewProject/" + mProject), "taskmgr")), "Week"));
        assertFalse(list, list.contains(">Saturday</a>") || list.contains(">Sunday</a>"));
        String task = linkTitled(list, "Weekdays");
        // The create page, from the list, and the edit page, from the task's page, must both carry
        // a div for each weekend error type holding its bundle text.
        for (String page : new String[] {call(href(list, "createTask")), call(href(call(task), "editTask"))}) {
            for (String type : new String[] {"StartDateMustBeWeekDay", "EndDateMustBeWeekDay"}) {
                assertTrue(page, page.contains("<div id=\"" + type + "\">" + text("taskmgr", "create_task.error." + type) + "</div>"));
            }
            // Both pages handle the command's answer through taskAnswer and send the weekend
            // setting as taskCalendar.
            assertTrue(page, page.contains("taskAnswer(") && page.contains("name=\"taskCalendar\""));
        }
        String id = task.substring(task.lastIndexOf('/') + 1);
        // With weekends excluded, a Saturday start and a Sunday end are each refused on update
        // too.
        assertTrue(updateWeekTask(id, "2027-01-09", "2027-01-15", false).contains("\"type\":\"StartDateMustBeWeekDay\""));
        assertTrue(updateWeekTask(id, "2027-01-11", "2027-01-17", false).contains("\"type\":\"EndDateMustBeWeekDay\""));
        // With weekends included, the same weekend days are taken, and getTask then gives
        // taskCalendar as the boolean true.
        assertTrue(updateWeekTask(id, "2027-01-09", "2027-01-17", true).contains("CreateTaskOK"));
        assertTrue(command("/sf/ctf-api/project/taskmgr/getTask", "{\"projectPath\":\"" + mProject + "\",\"folderPath\":\"" + mProject
            + "/taskmgr.week\",\"taskId\":\"" + id + "\"}").contains("\"taskCalendar\":true"));
    }

    /**
     * The task settings, reached from the project's admin menu, label the status rollup's percentages with
     * their statuses, the alert's fields and the properties of change approval from the bundle; the default calendar is
     * turned on and off again.
     */
    @Test
    public void theTaskSettingsLabelTheirFieldsFromTheBundle() throws Exception {
        // The admin link of the project home is followed, and the task settings are reached
        // through its taskAdmin link.
        call(href(call("/sf/sfmain/do/viewProject/" + mProject), "admin"));
        String general = call(href(follow(), "taskAdmin"));
        // The rollup's not-started percentage is labelled with the status's bundle text, not the
        // input's name.
        assertTrue(general, general.contains(text("taskmgr", "Task.status.value.NotStarted") + " <input type=\"text\" name=\"notStartedPercentage\"")
            && !general.contains(">notStartedPercentage"));
        String alert = call(general.replaceFirst("(?s).*href=\"(/sf/taskmgr/do/adminAlert/[^\"]+)\".*", "$1"));
        // The alert page labels days overdue and send-to-creator from the bundle.
        assertTrue(alert, alert.contains(text("taskmgr", "admin.alert.days_overdue") + " <input type=\"text\" name=\"daysOverdue\"")
            && alert.contains(text("taskmgr", "admin.alert.send_to_creator")) && !alert.contains("> creator</label>"));
        String approval = call(general.replaceFirst("(?s).*href=\"(/sf/taskmgr/do/adminChangeApproval/[^\"]+)\".*", "$1"));
        // Change approval labels the assignedTo property with its bundle text.
        assertTrue(approval, approval.contains("value=\"assignedTo\"> " + text("taskmgr", "Task.assignedUsers") + "</label>")
            && !approval.contains("> assignedTo</label>"));
        String calendar = general.replaceFirst("(?s).*href=\"(/sf/taskmgr/do/adminCalendar/[^\"]+)\".*", "$1");
        // true and false posted together, as a checked box with its hidden default, save the
        // default calendar as including weekends.
        call(calendar, "includeWeekends", "true", "includeWeekends", "false", "sfsubmit", "Save");
        assertTrue(call(calendar).contains("value=\"true\" checked>"));
        // false alone turns it off, and the true option is no longer checked.
        call(calendar, "includeWeekends", "false", "sfsubmit", "Save");
        assertFalse(call(calendar).contains("value=\"true\" checked>"));
    }

    /**
     * A task folder's list and My Page's "Tasks I created" show a task's status by its label in the
     * bundle, not as stored.
     */
    @Test
    public void aTasksStatusIsShownByItsLabelInTheFoldersListAndTasksICreated() throws Exception {
        call("/sf/taskmgr/do/createRootTaskGroup/" + mProject + "/taskmgr", "title", "Labels", "sfsubmit", "Save");
        createTask("labels", "Labelled", "2027-01-04", "2027-01-08");
        // The status must show in its own cell as its bundle label, not as the stored NotStarted.
        String label = "<td>" + text("taskmgr", "Task.status.value.NotStarted") + "</td>";
        String list = call(linkTitled(call(href(call("/sf/sfmain/do/viewProject/" + mProject), "taskmgr")), "Labels"));
        String mine = call(href(call("/sf/sfmain/do/home"), "viewAllMyCreatedTasks"));
        for (String page : new String[] {list, mine}) {
            assertTrue(page, page.contains(label) && !page.contains(">NotStarted</td>"));
        }
    }

    /**
     * My task progress, reached from the project's home, saves two of my tasks' status and notes and
     * comes back to the task summary of its folder, which shows both with the change approval list and no exception.
     */
    @Test
    public void myTaskProgressSavesTwoTasksAndTheSummaryComesBackWithoutAnException() throws Exception {
        call("/sf/taskmgr/do/createRootTaskGroup/" + mProject + "/taskmgr", "title", "Progress", "sfsubmit", "Save");
        String me = userId("scmadmin");
        createTask("progress", "Design", "2027-01-04", "2027-01-08", me);
        createTask("progress", "Build", "2027-01-11", "2027-01-15", me);
        String summary = call(href(call("/sf/sfmain/do/viewProject/" + mProject), "taskmgr"));
        // The hidden inputs are read from the page from the progress form onwards, and the task
        // fields are added to them.
        java.util.List<String> form = new java.util.ArrayList<String>(java.util.Arrays.asList(withHiddenFields(
            summary.substring(summary.indexOf("id=\"myTaskProgressForm\"")))));
        for (String[] task : new String[][] {{"Design", "OK"}, {"Build", "Warning"}}) {
            // Each task's id is in the version_ input that stands right before the link to its
            // title.
            String id = summary.replaceFirst("(?s).*name=\"version_(\\w+)\" value=\"\\d+\"><a href=\"[^\"]+\">" + task[0] + "</a>.*", "$1");
            form.addAll(java.util.Arrays.asList("status_" + id, task[1], "accomplished_" + id, task[0] + " drafted", "planned_" + id,
                task[0] + " reviewed", "issues_" + id, ""));
        }
        form.addAll(java.util.Arrays.asList("sfsubmit", "Save"));
        // The post goes to the progress form's own action.
        call(summary.replaceFirst("(?s).*<form action=\"([^\"]+)\" method=\"post\" id=\"myTaskProgressForm\".*", "$1"),
            form.toArray(new String[0]));
        summary = follow();
        // The success message counts both tasks, each keeps its notes and status, and the change
        // approval list is shown with no exception text.
        assertTrue(summary, summary.contains(text("taskmgr", "list_root_folder.my_task_progress.message.success", 2))
            && summary.contains("value=\"Design drafted\"") && summary.contains("value=\"Build drafted\"")
            && summary.contains("<option value=\"OK\" selected>") && summary.contains("<option value=\"Warning\" selected>")
            && summary.contains(text("sfmain", "change_approval_requests.title")) && !summary.contains("[Exception in:"));
    }

    /**
     * My task progress posted from a summary opened before one of its tasks was saved on that task's edit
     * page saves the other task and shows the action's messages, the version mismatch and the count of saved and refused
     * tasks, which the change approval list inserted above them no longer removes.
     */
    @Test
    public void myTaskProgressFromAStaleSummarySavesTheOtherTaskAndSaysWhyOneWasNotSaved() throws Exception {
        progressSavedFromAStaleSummary("scmadmin", scmadminPassword());
    }

    /**
     * The same for a task worker (a member whose role takes part in tasks, who may not approve their
     * changes): the summary's change approval tile shows its own message, not an empty one in place of the page's.
     */
    @Test
    public void aTaskWorkersStaleMyTaskProgressSaveShowsWhyOneTaskWasNotSaved() throws Exception {
        // nanoTime in base 36 gives a user name not used before.
        String worker = "tw" + Long.toString(System.nanoTime(), 36);
        call("/sf/sfmain/do/createUser", "username", worker, "email", worker + "@users.localhost", "fullName", "Worker " + worker,
            "password", "Secret123x", "confirmPassword", "Secret123x", "localeString", "en", "ngLicenseTypes", "ALM", "sfsubmit", "Create");
        // The user is removed in finally, even when an assertion fails.
        try {
            worksOnTasks(worker);
            String answer = progressSavedFromAStaleSummary(worker, "Secret123x");
            // The change approval tile shows the permission-denied message inside its error
            // paragraph, which must not be empty.
            assertTrue(answer, answer.contains("<p class=\"error\">" + text("sfmain", "errors.permissionDenied") + "</p>")
                && !answer.contains("<p class=\"error\"></p>"));
        } finally {
            // its ALM seat goes back to the trial, whose seats are few
            logIn("scmadmin", scmadminPassword());
            // Removal needs the super user, so the login comes first.
            call("/sf/sfmain/do/editUsersStatus", "_listItem", worker, "sfsubmit", "Remove");
        }
    }

    /**
     * My task progress of the user (logged in anew), assigned the tasks Design and Build of a new task group, saved from the
     * task summary after Build was changed elsewhere (the JSON command of its edit page): Design is saved, Build is not, and
     * the page says why; the answer.
     */
    private String progressSavedFromAStaleSummary(String username, String password) throws IOException {
        call("/sf/taskmgr/do/createRootTaskGroup/" + mProject + "/taskmgr", "title", "Stale", "sfsubmit", "Save");
        // Both tasks are made and assigned as the super user before the login.
        createTask("stale", "Design", "2027-01-04", "2027-01-08", userId(username));
        createTask("stale", "Build", "2027-01-11", "2027-01-15", userId(username));
        // The summary is opened by the user after the login and before Build is changed, so its
        // version for Build is stale when posted.
        logIn(username, password);
        String summary = call(href(call("/sf/sfmain/do/viewProject/" + mProject), "taskmgr"));
        String build = linkTitled(summary, "Build");
        assertTrue(call(href(call(build), "editTask")).contains("id=\"editTaskForm\""));
        String path = "\"projectPath\":\"" + mProject + "\",\"folderPath\":\"taskmgr.stale\",\"taskId\":\""
            + build.substring(build.lastIndexOf('/') + 1) + "\"";
        // getTask wants the folder path with the project's path in front, hence the replace; the
        // update below keeps the short one.
        String got = command("/sf/ctf-api/project/taskmgr/getTask", "{" + path.replace("taskmgr.stale", mProject + "/taskmgr.stale") + "}");
        // The update body is the path followed by everything after getTask's first brace, with the
        // estimated hours raised from 8 to 12: an answer of {"a":1} gives {path,"a":1}. The change
        // raises Build's version.
        assertTrue(command("/sf/ctf-api/project/taskmgr/updateTask", "{" + path + "," + got.substring(got.indexOf('{') + 1)
            .replace("\"estimatedHours\":\"8\"", "\"estimatedHours\":\"12\"")).contains("CreateTaskOK"));
        java.util.List<String> form = new java.util.ArrayList<String>(java.util.Arrays.asList(withHiddenFields(
            summary.substring(summary.indexOf("id=\"myTaskProgressForm\"")), "sfsubmit", "Save")));
        for (String title : new String[] {"Design", "Build"}) {
            // Each task's id is the last segment of its link on the summary.
            String id = linkTitled(summary, title).replaceFirst(".*/", "");
            form.addAll(java.util.Arrays.asList("status_" + id, "OK", "accomplished_" + id, title + " drafted", "planned_" + id, "",
                "issues_" + id, ""));
        }
        String answer = call(summary.replaceFirst("(?s).*<form action=\"([^\"]+)\" method=\"post\" id=\"myTaskProgressForm\".*", "$1"),
            form.toArray(new String[0]));
        // Design saves and Build is refused for its version, so the message counts 1 saved and 1
        // refused and only Design's notes are kept.
        assertTrue(answer, answer.contains(text("taskmgr", "list_root_folder.my_task_progress.error.version_mismatch"))
            && answer.contains(text("taskmgr", "list_root_folder.my_task_progress.message.semisuccess", 1, 1))
            && answer.contains("value=\"Design drafted\"") && !answer.contains("value=\"Build drafted\""));
        return answer;
    }

    /**
     * The task summary heads its progress columns and the task search, reached from it, offers the
     * statuses and shows a found task's status by their labels in the bundle, not as stored.
     */
    @Test
    public void theTaskSummaryAndTheTaskSearchShowStatusesAndHeadingsByTheirLabels() throws Exception {
        twoTasks("Labels");
        String summary = call(href(call("/sf/sfmain/do/viewProject/" + mProject), "taskmgr"));
        // The summary heads the three progress columns with their bundle texts.
        assertTrue(summary, summary.contains("<th>" + text("taskmgr", "Task.accomplished") + "</th><th>" + text("taskmgr", "Task.planned")
            + "</th><th>" + text("taskmgr", "Task.issues") + "</th>"));
        String search = call(href(summary, "searchTasks"));
        String label = text("taskmgr", "Task.status.value.NotStarted");
        // The search offers NotStarted by its label.
        assertTrue(search, search.contains("<option value=\"NotStarted\">" + label + "</option>"));
        // The search form's action is read from the page and searched by status alone.
        String found = call(search.replaceFirst("(?s).*<form action=\"([^\"]+)\" method=\"post\" id=\"searchTasksForm\".*", "$1"),
            "status", "NotStarted", "sfsubmit", "Search");
        // The found task's status cell shows the label, not NotStarted.
        assertTrue(found, found.contains(">First</a></td><td>" + label + "</td>") && !found.contains("<td>NotStarted</td>"));
    }

    /**
     * Project Admin's Documents orders the layout by the positions on its rows, whose layout ids its Save
     * layout posts in that order; a separator added last and moved above a field is listed there with the saved message, and
     * the create page shows it before that field.
     */
    @Test
    public void theDocumentSettingsMoveASeparatorAddedLastAboveAFieldAndTheCreatePageShowsItThere() throws Exception {
        call("/sf/sfmain/do/projectAdmin/" + mProject);
        String admin = call(href(follow(), "documentAdmin"));
        call(href(admin, "createField"), "name", "Owner", "displayType", "TEXT", "displayOnCreate", "true", "displayWidth", "20",
            "displayLines", "1", "displayLinesMultiselect", "6", "parentField", "none", "sfsubmit", "Save");
        admin = separatorSaved(follow(), text("docman", "admin.document.separator_type.value.sectionSeparator"), "Details", "create");
        // layoutIds answers the layout ids in the order the page posts them, the new separator
        // last.
        java.util.List<String> order = layoutIds(admin);
        String details = admin.replaceFirst("(?s).*value=\"(\\w+)\"></td><td><a class=\"editSeparator\"\\s+href=\"[^\"]+\">Details</a>.*", "$1");
        // Owner's layout id is the id of the input just before its radio, unlike the radio value
        // used elsewhere.
        String owner = admin.replaceFirst("(?s).*id=\"(\\w+)\" value=\"\\d+\"> <input type=\"radio\" name=\"selectedField\" value=\"\\w+\"></td><td>Owner<.*",
            "$1");
        assertTrue(admin, order.indexOf(owner) >= 0 && order.indexOf(details) == order.size() - 1);
        // order.indexOf(owner) is evaluated before remove, and Owner stands before the last entry,
        // so its index does not shift: [a, owner, details] becomes [a, details, owner].
        order.add(order.indexOf(owner), order.remove(order.size() - 1));
        // The comma-joined ids posted with ApplyChanges set the new order.
        call(admin.replaceFirst("(?s).*<form action=\"([^\"]+)\" method=\"post\" id=\"adminDocumentForm\">.*", "$1"),
            "folderLayoutIds", String.join(",", order), "sfsubmit", "ApplyChanges");
        admin = follow();
        // Details is now listed before Owner, with the saved message.
        assertTrue(admin, admin.contains(text("docman", "admin.document.changeSaved.success"))
            && admin.matches("(?s).*>Details</a>.*<td>Owner</td>.*"));
        String create = call(href(call("/sf/docman/do/listDocuments/" + mProject + "/docman.root"), "createDocument"));
        // The create page shows the Details heading before Owner's row.
        assertTrue(create, create.matches("(?s).*<th colspan=\"2\">Details</th>.*<th>Owner</th>.*"));
    }
}
