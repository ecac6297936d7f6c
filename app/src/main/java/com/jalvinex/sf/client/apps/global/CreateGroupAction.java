/*
 * Does no work of its own: every request, whatever its form, goes straight to the mapping's input
 * forward.
 */
package com.jalvinex.sf.client.apps.global;

import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Create a new group
 */
public class CreateGroupAction extends AbstractAction {
    @Override
    public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm, HttpServletRequest request,
            HttpServletResponse response) throws RBACPermissionDeniedException {
        // This method makes no login or permission check before forwarding.
        return findInputForward(actionMapping);
    }
}
