/*
 * Creates a document folder under the current folder path from the title on a submitted form;
 * without a submit it just shows the create page. A duplicate name returns the user to the create
 * page with a message. An InvalidNameException is wrapped in SfSystemException, so it leaves the
 * action as an error rather than a form message. Success queues a confirmation and forwards to
 * "success".
 */
package com.jalvinex.sf.client.apps.docman;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.document.service.DocumentService;
import com.jalvinex.sf.client.common.BundledActionMessage;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.common.InvalidNameException;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class CreateDocumentFolderAction extends AbstractAction
{
    /**
     * The folder path is read before the submit check but used only when the form was submitted.
     */
    public ActionForward protectedExecute(ActionMapping mapping,
                                          ActionForm form,
                                          HttpServletRequest req,
                                          HttpServletResponse res)
        throws ObjectAlreadyExistsException, NoSuchObjectException,
               PermissionDeniedException {
        FolderPath folderPath = getFolderPath();

        if (isSubmitted()) {
            UserSessionKey userSessionKey = getSessionKey();
            CreateDocumentFolderForm metaForm = (CreateDocumentFolderForm)form;

            try {
                DocumentService docMan = ServiceUtil.getDocumentService();
                // The form title is passed for both of the first two text arguments, and null for
                // the next, so one entry from the user fills both.
                docMan.createDocumentFolder(folderPath, metaForm.getTitle(),
                                            metaForm.getTitle(), null, new UserSessionKey[] {userSessionKey});
            } catch (ObjectAlreadyExistsException objectAlreadyExists) {
                BundledActionMessage resultMessage =
                        new BundledActionMessage("error.folder_name.retryCount", "common");
                SessionMessages.addSessionMessage(req, resultMessage);
                return findForward(mapping, "create");
            } catch (InvalidNameException e) {
                // InvalidNameException is not in this method's throws clause, so it is wrapped in
                // SfSystemException rather than shown as a form error.
                throw new SfSystemException(e);
            }
            // Reached only after createDocumentFolder returned without an exception.
            SessionMessages.addSessionMessage(req, "message.document.folder.created.success");
            return findForward(mapping, "success");
        }
        return findForward(mapping, "create");
    }
}
