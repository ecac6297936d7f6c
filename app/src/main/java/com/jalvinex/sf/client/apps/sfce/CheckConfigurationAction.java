/*
 * Checks the integration through the statistics service and reports the result to the page. The
 * request attribute "isConfigurationValid" is set to "OK" first and is replaced with "Down: " plus
 * the exception message only if verification throws SfDotNetConfigurationException. Whatever the
 * outcome, the action forwards to "success", so the page must read the attribute to tell a passing
 * check from a failing one.
 */
package com.jalvinex.sf.client.apps.sfce;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.statistics.service.StatisticsService;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.statistics.SfDotNetConfigurationException;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class CheckConfigurationAction extends AbstractAction {

    Logger mLogger = Logger.getLogger(CheckConfigurationAction.class);
    /*
     * (non-Javadoc)
     * 
     * @see com.jalvinex.sf.client.struts.AbstractAction#protectedExecute(org.apache.struts.action.ActionMapping,
     * org.apache.struts.action.ActionForm, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    @Override
    public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm,
            HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) {
        StatisticsService statistics = ServiceUtil.getStatisticsService();
        // Setting the value before the call means a normal return needs no further step. For
        // example, a thrown message "timeout" turns the value into "Down: timeout".
        httpServletRequest.setAttribute("isConfigurationValid", "OK");
        try {
            // The check runs with the current user's session key, wrapped in a one-element array.
            // Exceptions other than SfDotNetConfigurationException are not caught here and
            // propagate.
            statistics.verifySfDotNetIntegration(new UserSessionKey[] {getSessionKey()});
        }
        catch (SfDotNetConfigurationException e) {
            httpServletRequest.setAttribute("isConfigurationValid", "Down: " + e.getMessage());
        }
        return actionMapping.findForward("success");
    }

}
