/*
 * Prepares the application configuration page: after the global view permission check, it marks
 * appConfiguration as the selected link, flags the system tools section and says whether to show
 * the custom event handlers link, then forwards to success.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class AppConfigurationAction extends AbstractAction {

    @Override
    public ActionForward protectedExecute( ActionMapping actionMapping, ActionForm actionForm,
            HttpServletRequest request, HttpServletResponse response) throws RBACPermissionDeniedException {
        requireGlobalViewPerm();
        request.setAttribute( "selectedLink", "appConfiguration" );
        request.setAttribute( "sysTools", Boolean.TRUE );

        request.setAttribute( "showCustomEventHandlersLink", isCustomEventHandlersEnabled() );

        return findForward(actionMapping, "success");
    }

}
