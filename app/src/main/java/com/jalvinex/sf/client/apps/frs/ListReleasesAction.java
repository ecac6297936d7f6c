/*
 * Struts action that always forwards to the "listReleases" mapping, ignoring the form and request.
 * It opts into the base action's history handling by returning true from isHistoryEnabledAction.
 */
package com.jalvinex.sf.client.apps.frs;

import com.jalvinex.sf.client.struts.AbstractAction;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ListReleasesAction extends AbstractAction {

   public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm,
                                         HttpServletRequest request, HttpServletResponse response) {
        return actionMapping.findForward("listReleases");
    }

    /* (non-Javadoc)
     * @see com.jalvinex.sf.client.struts.AbstractAction#isHistoryEnabledAction()
     */
    protected boolean isHistoryEnabledAction() {
        return true;
    }
}
