package com.jalvinex.sf.client.apps.docman;

import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Confirms deletion of a document folder. Only requires a logged-in user before passing the
 * request to the JSP page to confirm the delete.
 *
 */

public class DeleteDocumentFolderConfirmAction extends AbstractAction {

    public ActionForward protectedExecute(ActionMapping actionMapping,
            ActionForm actionForm,
            HttpServletRequest request,
            HttpServletResponse response)
            throws RBACPermissionDeniedException {

        // No folder permission is checked here; this only shows the confirmation page to a
        // logged-in user.
        requireUserLoggedIn();

        return findForward(actionMapping, "success");
    }
}
