package com.jalvinex.sf.client.apps.global;

import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.SmartReturnManager;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * 
 * This action goes 'through' an SF page, then on to the real link.
 * Note: it builds an HTML form, hidden inputs and all, to make the 
 * return url happen.
 * 
 */
public class FollowLinkAction extends AbstractAction {

    /**
     * Get the properties like return url from the session, and pass them to the jsp file.
     * 
     * @param actionMapping action mapping
     * @param actionForm action form
     * @param request HTTP servlet request
     * @param response HTTP servlet response
     * @return an ActionForward object that defines where to go next
     */
    @Override
    public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm, 
            HttpServletRequest request, HttpServletResponse response) {
        
        // a map of all the return URLs stored in this users session
        String key = request.getParameter("returnUrlKey");
        // Smart-return entries are kept in the session, keyed by the returnUrlKey parameter.
        Map allObjects = getSmartReturnMapFromSession(request);
        SmartReturnManager manager =
            (SmartReturnManager) allObjects.get(key);

        // if the entry is missing or has no url, it has expired
        if ((manager == null) || (manager.getUrl() == null)) {
            return findForward(actionMapping, "expired");                    
        }

        // The stored parameters become the hidden fields of the HTML form that the page posts to
        // returnUrl.
        Map params = manager.getParameters();
        request.setAttribute("hiddenFields", params);
        request.setAttribute("returnUrl", manager.getUrl());
        return findForward(actionMapping, "success");                    
    }

}
