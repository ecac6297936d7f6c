package com.jalvinex.sf.client.apps.docman;

import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.document.service.DocumentService;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.struts.RequestProcessor;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.types.DocManApplication;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Deletes a Document Folder
 *
 */
public class DeleteDocumentFolderAction extends AbstractAction {

    public ActionForward protectedExecute(ActionMapping actionMapping,
            ActionForm actionForm,
            HttpServletRequest httpServletRequest,
            HttpServletResponse httpServletResponse)
            throws RBACPermissionDeniedException,

            PermissionDeniedException {

        // Only a submitted request deletes. Any other request gets the 405 message and the fail
        // forward.
        if (isSubmitted()) {

            DocumentService docMan = ServiceUtil.getDocumentService();
            UserSessionKey sessionKey = getSessionKey();
            FolderPath appFolder =
                    DocManApplication.getApplicationFolder(getProjectPath());

            // The root folder is the folder named "root" under the project's application folder,
            // and it is never deleted here.
            FolderPath rootFolder = new FolderPath(appFolder, "root");

            FolderPath folderPath = getFolderPath();

            if (folderPath.equals(rootFolder)) {
                SessionMessages.addSessionMessage(
                        httpServletRequest, "errors.cannot-delete-root-folder");

                return findForward(actionMapping, "fail");
            }

            // The parent path is taken before deletion so the success forward can point at the
            // parent, which still exists.
            FolderPath parentFolderPath = folderPath.getParentFolderPath();

            docMan.deleteDocumentFolder(folderPath,
                    new UserSessionKey[]{sessionKey});
            // The request's folder no longer exists; the rest of the request (history tracking)
            // works on the parent it forwards to.
            RequestProcessor.setFolderPath(httpServletRequest, parentFolderPath);
            SessionMessages.addSessionMessage(
                    httpServletRequest, "message.folder.deleted.success");

            return findForward(actionMapping, parentFolderPath, "success");

        }

        SessionMessages.addSessionMessage(httpServletRequest, "common", "error.405.message");

        return findForward(actionMapping, "fail");
    }
}
