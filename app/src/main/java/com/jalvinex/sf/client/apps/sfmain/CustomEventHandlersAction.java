/*
 * Shows the custom event handlers page to users with global view permission and, when the refresh
 * parameter is exactly true, also requires global edit permission, expires the event handler cache
 * through the core service and queues a confirmation message before forwarding to show.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class CustomEventHandlersAction extends AbstractAction {
    
    
    public ActionForward protectedExecute(
            ActionMapping mapping, 
            ActionForm form, 
            HttpServletRequest request, 
            HttpServletResponse response)
            throws RBACPermissionDeniedException {

        
        requireGlobalViewPerm();
        
        String shouldRefresh = request.getParameter("refresh");
        // Any other value, such as TRUE or 1, skips the refresh, and the edit check only applies
        // on this path.
        if(shouldRefresh != null && ("true").equals(shouldRefresh))
        {
            requireGlobalEditPerm();
            getCoreService().expireEventHandlerCache(new UserSessionKey[]{getSessionKey()});
            SessionMessages.addSessionMessage(request,
                "custom_event_handlers.refresh_msg");
        }

        request.setAttribute("sysTools", isSuperUser());
        return findForward(mapping, "show");
    }

}
