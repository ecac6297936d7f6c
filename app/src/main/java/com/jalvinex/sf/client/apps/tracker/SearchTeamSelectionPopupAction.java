/*
 * Team selection popup for search. It delegates to TeamSelectionPopupAction after setting two
 * request flags, and it reports itself as a history-enabled action.
 */
package com.jalvinex.sf.client.apps.tracker;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class SearchTeamSelectionPopupAction extends TeamSelectionPopupAction {

    @Override
    public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm, HttpServletRequest request, HttpServletResponse response) throws NoSuchObjectException,
            RBACPermissionDeniedException {
        // Both flags are set before delegating, so they are already in place when the parent
        // action and its view run.
        request.setAttribute("noneLabelIsAny", Boolean.TRUE);
        request.setAttribute("hideTeamInstruction", Boolean.TRUE);
        return super.protectedExecute(actionMapping, actionForm, request, response);
    }

    @Override
    protected boolean isHistoryEnabledAction() {
        return true;
    }

}
