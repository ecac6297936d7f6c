/*
 * Handles cut and paste of document folders through ClipboardUtil. The moveAction parameter
 * chooses the step. "Cut" puts the current folder on the clipboard, but never the project's docman
 * root. "Paste" moves the clipboard folder, with delete, edit and create-folder permissions passed
 * in for the clipboard code to check. A cut must come before a paste for there to be anything on
 * the clipboard.
 */
package com.jalvinex.sf.client.apps.docman;

import com.galroto.ctf.base.text.StringUtil;
import com.jalvinex.sf.client.common.ClipboardUtil;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.types.DocManApplication;
import com.jalvinex.sf.server.types.DocumentFolderType;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.FolderType;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class MoveDocumentFolderAction extends AbstractAction
{
    public ActionForward protectedExecute(ActionMapping mapping,
                                          ActionForm f,
                                          HttpServletRequest request,
                                          HttpServletResponse response)
            throws RBACPermissionDeniedException
    {

        getSessionKey();

        FolderPath appFolder = DocManApplication.getApplicationFolder(getProjectPath());
        FolderPath rootFolder = new FolderPath(appFolder, "root");
        FolderPath folderPath = getFolderPath();

        // Only the exact values "Cut" and "Paste" do anything. A missing, empty or other value
        // goes straight to "success" with no change.
        String moveAction = request.getParameter("moveAction");
        if (!StringUtil.isEmpty(moveAction))
        {
            if (moveAction.equals("Cut"))
            {
                // The root is refused here, with a session message and the "fail" forward, before
                // ClipboardUtil is called.
                if (folderPath.equals(rootFolder))
                {
                    // Add error to the response
                    SessionMessages.addSessionMessage(request, "errors.cannot-cut-root-folder");
                    return findForward(mapping, "fail");
                }
                // cut on the folder
                ClipboardUtil.doCutFolder((FolderType) DocumentFolderType.getType(), new DocumentsClipboardOperations(),
                                          request, DocumentFolderType.CATEGORY_DELETE.DELETE, "message.folder.cut.success", "docman", folderPath);
            }
            else if (moveAction.equals("Paste"))
            {
                // The paste target is not passed here, because the final argument is null. This
                // call passes no folder path at all.
                ClipboardUtil.doPaste(request,
                                      DocumentFolderType.CATEGORY_DELETE.DELETE,
                                      DocumentFolderType.CATEGORY_EDIT.EDIT,
                                      DocumentFolderType.CATEGORY_CREATE.CREATE_DOCUMENT_FOLDER,
                                      "message.folder.paste.success", "docman", null);
            }
        }

        // Both branches, and the no-op case, end on "success". Outcome messages are left to
        // ClipboardUtil's message keys.
        return findForward(mapping, "success");
    }
}
