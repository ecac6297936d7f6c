/*
 * Shows and saves the rename form for a category folder. The folder is loaded first, because the
 * edit operation to check comes from the folder's own type. A first visit returns the input page,
 * while a submitted form copies the new title and the version the form carried onto the folder and
 * saves it. Every failure, including permission denial and any unexpected exception, becomes a
 * session message and a forward to finish rather than an error page.
 */
package com.jalvinex.sf.client.apps.categorization;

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

public class RenameCategoryAction extends AbstractAction {

    // Implementation of method from AbstractAction
    @Override
    public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm, HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) {

        try {
            RenameCategoryForm form = (RenameCategoryForm) actionForm;
            FolderDO folderData = getCoreService().getFolderData(getFolderKey(), new UserSessionKey[]{getSessionKey()});
            httpServletRequest.setAttribute("folderData", folderData);

            // View the form only if the user has access to it
            try {
                // The operation is looked up by name on the folder's type; if that type has no
                // "edit.edit" operation the user sees the system error message.
                AccessControl.checkPermission(httpServletRequest, folderData.getType().findOperationByName("edit.edit"));
            } catch (RBACPermissionDeniedException e) {
                SessionMessages.addCommonSessionMessage(httpServletRequest, "error.permission-denied.message");
                return findForward(actionMapping, "finish");
            } catch (NoSuchOperationException e) {
                SessionMessages.addCommonSessionMessage(httpServletRequest, "error.system.message");
                return findForward(actionMapping, "finish");
            }

            if (!isSubmitted()) { // show initial page of the form
                return findInputForward(actionMapping);
            }

            // save the transaction if submitted
            folderData.setTitle(form.getTitle());
            // The version comes from the form, not from the just-loaded folder, so the service can
            // report a folder changed since the form was shown through VersionMismatchException.
            folderData.setVersion(form.getVersion());


            try {
                getCoreService().setFolderData(folderData, new UserSessionKey[]{getSessionKey()});
                SessionMessages.addSessionMessage(httpServletRequest, "categorization", "rename_category.success");
            } catch (VersionMismatchException e) {
                SessionMessages.addCommonSessionMessage(httpServletRequest, "error.version.mismatch.message");
            } catch (NoSuchObjectException e) {
                SessionMessages.addCommonSessionMessage(httpServletRequest, "error.no-such-object.message");
            }

            // close the form
            return findForward(actionMapping, "finish");
        } catch (Exception e) {
            // Catches anything else, such as a failed folder load or a form of the wrong type, and
            // turns it into the generic system error message.
            SessionMessages.addCommonSessionMessage(httpServletRequest, "error.system.message");
            return findForward(actionMapping, "finish");
        }
    }
}
