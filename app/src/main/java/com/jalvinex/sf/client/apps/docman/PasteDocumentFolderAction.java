/*
 * Handles a paste request for document folders by passing the whole request unchanged to the
 * move-folder action it extends, so pasting and moving a folder run the same logic and return the
 * same forward.
 */
package com.jalvinex.sf.client.apps.docman;

import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Manages the Pasting of Document Folders
 * 
 * @see com.jalvinex.sf.client.apps.docman.MoveDocumentFolderAction
 */
public class PasteDocumentFolderAction extends MoveDocumentFolderAction {

    public ActionForward protectedExecute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws RBACPermissionDeniedException {
        return super.protectedExecute(mapping, form, request, response);
    }

}
