/*
 * Dispatches a button press from a documents list page. Paste, cut and copy go through the
 * clipboard helpers; delete removes each selected document that is not locked against the user;
 * edit and details open the first selected document; monitor and unmonitor update monitoring for
 * the whole selection. The selected document ids and the page to return to are read from the
 * request before any branch runs. Clipboard actions, unsubmitted requests and unmatched buttons
 * end on the list forward, while delete and monitoring return to the submitting page.
 */
package com.jalvinex.sf.client.apps.docman;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.document.service.DocumentService;
import com.jalvinex.sf.client.common.BundledActionMessage;
import com.jalvinex.sf.client.common.ClipboardUtil;
import com.jalvinex.sf.client.common.ListSelectUtil;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.DocumentUtil;
import com.jalvinex.sf.client.util.MonitoringUtil;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.docman.DocumentDO;
import com.jalvinex.sf.server.types.DocumentFolderType;
import com.jalvinex.sf.server.types.DocumentKey;
import com.jalvinex.sf.server.types.DocumentType;
import com.jalvinex.sf.server.types.ItemPath;
import com.jalvinex.sf.server.types.ObjectType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Manages Buttons pressed from the documents list page
 * 
 * @see com.jalvinex.sf.client.struts.AbstractAction
 */
public class SelectDocumentsAction extends AbstractAction {

    public ActionForward protectedExecute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws NoSuchObjectException, RBACPermissionDeniedException,
            PermissionDeniedException {
        // Stays null when no branch matched, and the list forward is then used at the end.
        ActionForward forward = null;

        if (isSubmitted()) {
            DocumentService docMan = ServiceUtil.getDocumentService();
            String submitValue = getSubmittedValue();
            // Ids of the checked rows; Edit and Details read element 0, so they need at least one
            // selected row.
            String[] selectList = ListSelectUtil.getSelectedItems(request);
            String submitterURL = ListSelectUtil.getSubmitterURL(request);

            // Check to see if the button pressed was Paste
            if (ClipboardUtil.isPasteAction(request)) {
                // Paste passes the document edit and view permissions and the folder
                // create-document permission to the helper; cut below passes edit and copy passes
                // view, each with its own success message key in the docman bundle.
                ClipboardUtil.doPaste(request, DocumentType.CATEGORY_EDIT.EDIT, DocumentType.CATEGORY_VIEW.VIEW,
                        DocumentFolderType.CATEGORY_CREATE.CREATE_DOCUMENT, "paste.document.message.success", "docman",
                        null);
                forward = findForward(mapping, "list");
            } else if (ClipboardUtil.isCutAction(request)) { // Check to see if
                // the button
                // pressed was Cut
                ClipboardUtil.doCut(DocumentType.getType(), new DocumentsClipboardOperations(), request,
                        DocumentType.CATEGORY_EDIT.EDIT, "cut.document.message.success", "docman");
                forward = findForward(mapping, "list");
            } else if (ClipboardUtil.isCopyAction(request)) { // Check to see if
                // the button
                // pressed was Copy
                ClipboardUtil.doCopy(DocumentType.getType(), new DocumentsClipboardOperations(), request,
                        DocumentType.CATEGORY_VIEW.VIEW, "copy.document.message.success", "docman");
                forward = findForward(mapping, "list");
            } else if (submitValue.equals("Delete")) { // Check to see if the
                // button pressed was
                // Delete

                int numOfDocsDeleted = 0;
                // Ids of documents skipped because they are locked for this user, reported
                // together after the loop.
                List ignoredItemsList = new ArrayList();
                for (int i = 0; i < selectList.length; i++) {
                    String documentId = selectList[i];

                    // We must check the current status of the document. It's
                    // possible
                    // that another session has updated the document since the
                    // item was
                    // displayed in this list.
                    ItemPath documentPath = getCoreService().getItemPath(new DocumentKey(documentId),
                            new UserSessionKey[] { getSessionKey() });
                    DocumentDO docData = docMan.getDocumentData(documentPath, new UserSessionKey[] { getSessionKey() });
                    // An unlocked document is permission-checked on its own path before it is
                    // deleted. A denial throws out of the loop, so documents deleted earlier in
                    // the loop stay deleted and neither message below is added.
                    if (!DocumentUtil.isDocumentLockedForUser(docData, DocumentUtil.DOCUMENT_EDIT, getUserName())) {
                        AccessControl.checkPermission(request, DocumentType.CATEGORY_DELETE.DELETE, documentPath);
                        docMan.deleteDocument(documentPath, new UserSessionKey[] { getSessionKey() });
                        numOfDocsDeleted++;
                    } else {
                        ignoredItemsList.add(documentId);
                    }
                }
                // Example: three selected, one locked; the locked id goes into one error message,
                // with several ids joined by commas, and the success message reports 2.
                if (ignoredItemsList.size() > 0) {
                    SessionMessages.addSessionMessage(request, new BundledActionMessage(
                            "error.locked-cannot-delete", "docman", String.join(",", ignoredItemsList)));
                }
                if (numOfDocsDeleted > 0) {
                    SessionMessages.addSessionMessage(request, "docman", "message.document.deleted.success", new Integer(
                            numOfDocsDeleted));
                }
                // Delete goes back to the page that submitted the list rather than to the list
                // forward.
                forward = findURL(submitterURL);
            } else if (submitValue.equals("Edit")) {
                // Only the first selected id is used; any further selections are ignored.
                String documentId = selectList[0];
                ItemPath documentPath = getCoreService().getItemPath(new DocumentKey(documentId),
                        new UserSessionKey[] { getSessionKey() });

                forward = findForward(mapping, documentPath, "edit");
            } else if (submitValue.equals("Details")) {
                String documentId = selectList[0];
                ItemPath documentPath = getCoreService().getItemPath(new DocumentKey(documentId),
                        new UserSessionKey[] { getSessionKey() });

                forward = findForward(mapping, documentPath, "details");
            } else if (MonitoringUtil.isSubmittedMonitor(request)) {
                MonitoringUtil.monitorItems(request, selectList);
                forward = findURL(submitterURL);
            } else if (MonitoringUtil.isSubmittedUnMonitor(request)) {
                MonitoringUtil.unMonitorItems(request, selectList);
                forward = findURL(submitterURL);
            }
        }

        // Covers an unsubmitted request and a submit value that matched no branch.
        if (forward == null) {
            forward = findForward(mapping, "list");
        }
        return forward;
    }

    protected ObjectType getSelectedObjectType() {
        return DocumentType.getType();
    }

}
