/*
 * Deletes the category at the current folder path after a site-wide delete permission check, then
 * forwards to the success page for the parent folder. The parent path is read from the folder path
 * before the delete, and the forward goes to that parent rather than to the removed folder. Only a
 * submitted request deletes anything; any other request gets the common 405 message and the fail
 * forward.
 */
package com.jalvinex.sf.client.apps.categorization;

import com.galroto.ctf.categorization.service.CategorizationService;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.types.CategoryKey;
import com.jalvinex.sf.server.types.CategoryType;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * A user can delete a category from the administration --> categories folder.
 */
public class DeleteCategoryAction extends AbstractAction {

    @Override
    public ActionForward protectedExecute(
        ActionMapping actionMapping, ActionForm actionForm,
        HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse)
        throws RBACPermissionDeniedException, NoSuchObjectException, VersionMismatchException {

        // make sure the user may delete categories
        checkGeneralSiteWidePermission(CategoryType.CATEGORY_DELETE.DELETE);

        // handle the submit
        if (isSubmitted()) {
            CategorizationService catApi = ServiceUtil.getCategorizationService();

            FolderPath folderPath = getFolderPath();
            FolderPath parentFolderPath = folderPath.getParentFolderPath();

            // The folder path is resolved to a key through the core service and cast to
            // CategoryKey; NoSuchObjectException and VersionMismatchException from here pass to
            // the caller.
            catApi.deleteCategory((CategoryKey) getCoreService().getFolderKey(folderPath, new UserSessionKey[]{getSessionKey()}),
                    new UserSessionKey[]{getSessionKey()});
            SessionMessages.addSessionMessage(httpServletRequest, "message.category.delete.success");

            // Forwarding with the parent path takes the user to the folder that contained the
            // deleted category.
            return findForward(actionMapping, parentFolderPath, "success");
        } else {
            // A request that was not submitted is refused, so opening this action directly deletes
            // nothing.
            SessionMessages.addSessionMessage(httpServletRequest, "common", "error.405.message");
            return findForward(actionMapping, "fail");
        }
    }
}
