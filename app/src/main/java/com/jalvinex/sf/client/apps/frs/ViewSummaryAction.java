/*
 * Handles a project summary request by setting two Boolean.TRUE request flags and forwarding to
 * the "viewSummary" mapping, and reports itself as history-enabled to AbstractAction.
 */
package com.jalvinex.sf.client.apps.frs;

import com.jalvinex.sf.client.struts.AbstractAction;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * This action is responsible for viewing summary information for a project.
 */
public class ViewSummaryAction
    extends AbstractAction
{

    /*
     * (non-Javadoc)
     * 
     * @see com.jalvinex.sf.client.struts.AbstractAction#protectedExecute(org.apache.struts.action.ActionMapping,
     *      org.apache.struts.action.ActionForm, javax.servlet.http.HttpServletRequest,
     *      javax.servlet.http.HttpServletResponse)
     */
    public ActionForward protectedExecute(ActionMapping actionMapping,
                                          ActionForm actionForm,
                                          HttpServletRequest request,
                                          HttpServletResponse response)
    {
        // The flag is set on every call, with no condition, so any page reached through this
        // action always sees it as true.
        request.setAttribute("showPackageList", Boolean.TRUE);
        request.setAttribute("summaryPage", Boolean.TRUE);

        // The forward name must exist in the action mapping's configuration.
        return actionMapping.findForward("viewSummary");
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.jalvinex.sf.client.struts.AbstractAction#isHistoryEnabledAction()
     */
    protected boolean isHistoryEnabledAction()
    {
        // Fixed true, so AbstractAction is told this action takes part in history for every
        // request.
        return true;
    }

}
