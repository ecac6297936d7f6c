/*
 * Shows and handles the rename folder page. It loads the current folder, checks the user's edit
 * permission on that folder, and on submit saves the new title together with the version taken
 * from the form. Permission results and save results become session messages followed by the
 * finish forward, and an unsubmitted request goes to the input page.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.application.NoSuchOperationException;
import com.jalvinex.sf.server.services.core.FolderDO;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Action class for the rename folder page.
 *
 * @see RenameFolderForm
 * @see AbstractAction
 */
public class RenameFolderAction extends AbstractAction
{
    public ActionForward protectedExecute(ActionMapping actionMapping, 
                                          ActionForm form, 
                                          HttpServletRequest request, 
                                          HttpServletResponse response)
        throws NoSuchObjectException {
        RenameFolderForm theForm = (RenameFolderForm) form;
        // The folder is loaded on every request, both to fill the page and to be modified on
        // submit.
        FolderDO theFolder = getCoreService().getFolderData(getFolderKey(), new UserSessionKey[] {getSessionKey()});
        // The folder data is exposed to the page before the permission check, so it is also set
        // when the check fails.
        request.setAttribute("folderData", theFolder);
        try
        {
            // Checks current user's permission on the folder
            AccessControl.checkPermission(request, theFolder.getType().findOperationByName("edit.edit"));
        }
        catch (RBACPermissionDeniedException e)
        {
            SessionMessages.addCommonSessionMessage(request, "error.permission-denied.message");
            return findForward(actionMapping, "finish");
        }
        catch (NoSuchOperationException e)
        {
            SessionMessages.addCommonSessionMessage(request, "error.system.message");
            return findForward(actionMapping, "finish");
        }
        if (isSubmitted())
        {
            // Only the title and version change; every other field keeps the value just loaded
            // from the service.
            theFolder.setTitle(theForm.getTitle());
            theFolder.setVersion(theForm.getVersion());
            try
            {
                getCoreService().setFolderData(theFolder, new UserSessionKey[] {getSessionKey()});
                SessionMessages.addCommonSessionMessage(request, "rename_folder.success");
            }
            catch (VersionMismatchException e)
            {
                SessionMessages.addCommonSessionMessage(request, "error.version.mismatch.message");
            }
            catch (NoSuchObjectException e)
            {
                SessionMessages.addCommonSessionMessage(request, "error.no-such-object.message");
            }                
            // Success and both failure messages all end on the same finish forward.
            return findForward(actionMapping, "finish");
        }
        return findInputForward(actionMapping);
    }
}
