/*
 * Entry action for the site administration tools page. It checks for global view permission and
 * then forwards to the "showList" mapping.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Intercepts the action on the Site Administration Tools page
 */
public class SiteAdminToolsAction extends AbstractAction
{

    @Override
    public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm, HttpServletRequest request,
            HttpServletResponse response) throws RBACPermissionDeniedException
    {
        // Throws RBACPermissionDeniedException when the permission is missing, so the forward
        // below is only reached by permitted users.
        requireGlobalViewPerm();
        return findForward(actionMapping, "showList");
    }

}
