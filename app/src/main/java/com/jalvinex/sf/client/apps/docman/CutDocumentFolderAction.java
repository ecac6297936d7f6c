/*
 * Handles the cut action for a document folder by passing its arguments unchanged to
 * MoveDocumentFolderAction's protectedExecute. All permission checks, form handling and forwarding
 * therefore come from that class.
 */
package com.jalvinex.sf.client.apps.docman;

import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Moves a Document Folder
 *
 */
public class CutDocumentFolderAction extends MoveDocumentFolderAction {

    public ActionForward protectedExecute(ActionMapping actionMapping,
            ActionForm actionForm,
            HttpServletRequest httpServletRequest,
            HttpServletResponse httpServletResponse)

            throws RBACPermissionDeniedException {

        // The parent's result is returned as is, so the forwards are those the parent chooses.
        return super.protectedExecute(actionMapping, actionForm,
                httpServletRequest, httpServletResponse);

    }
}
