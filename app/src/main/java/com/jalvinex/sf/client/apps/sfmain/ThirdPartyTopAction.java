package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.base.text.StringUtil;
import com.jalvinex.sf.client.struts.AbstractAction;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * ThirdPartyAction setup the basic environment required for all third-party pages. Forwards to the jsp for the top
 * global navigation frame that is used as part of the menus.
 */
public class ThirdPartyTopAction extends AbstractAction {
    /**
     * {@inheritDoc}
     */
    @Override
    public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) {
        // if there was a helpTopicId passed in on the request add it as an attribute on the request
        String helpTopicId = request.getParameter("helpTopicId");
        // A null or empty helpTopicId leaves the attribute unset.
        if (!StringUtil.isEmpty(helpTopicId)) {
            request.setAttribute("helpTopicId", helpTopicId);
        }

        // if there was a returnTo URL passed on the request
        // make it available as the global login return URL
        String returnTo = request.getParameter("returnTo");
        // Unlike helpTopicId, only null is skipped here, so an empty returnTo is still stored.
        if (returnTo != null) {
            request.setAttribute("globalLoginReturnToURL", returnTo);
        }

        // forward to the global top frame jsp page
        return findForward(actionMapping, "frametop");
    }
}
