/*
 * Forwards straight to the "list" view, with no permission check, service call or form handling of
 * its own. GROUP_LIST exposes the key "groupDataList" as a public constant.
 */
package com.jalvinex.sf.client.apps.global;

import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ListGroupsAdminAction extends AbstractAction {
    public static final String GROUP_LIST = "groupDataList";
    
    @Override
    public ActionForward protectedExecute(ActionMapping mapping,
                                           ActionForm actionForm,
                                           HttpServletRequest request,
                                           HttpServletResponse response) throws RBACPermissionDeniedException {
        return mapping.findForward("list");
    }
}
