/*
 * Extends ViewGroupAction but overrides its execute completely: every request goes to the
 * mapping's input forward, and none of the parent's execute logic runs.
 */
package com.jalvinex.sf.client.apps.global;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class EditGroupAction extends ViewGroupAction {
    /** @see AbstractAction#protectedExecute(ActionMapping, ActionForm, HttpServletRequest, HttpServletResponse) */
    @Override
    public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm,
            HttpServletRequest request, HttpServletResponse response) throws RBACPermissionDeniedException,
            NoSuchObjectException, VersionMismatchException {
        // No permission check or group lookup is made here before forwarding.
        return findInputForward(actionMapping);
    }
}
