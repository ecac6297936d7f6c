package com.jalvinex.sf.client.apps.planning;

import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.Encoder;
import com.jalvinex.sf.client.util.SmartReturnManager;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * This is a simple action that follows a smart return link.
 *
 */
public class FollowLinkAction
    extends AbstractAction {

    @Override
    public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm,
            HttpServletRequest request, HttpServletResponse response) {

        // create a hidden form field for each of the paramters
        String key = request.getParameter("returnUrlKey");
        Map allObjects = getSmartReturnMapFromSession(request);
        // A missing or unknown returnUrlKey gives a null manager and leads to the expired page.
        SmartReturnManager manager = (SmartReturnManager) allObjects.get(key);

        // check to make sure that manager exists and that it wasnt removed (dont want to show
        // the next
        // page for the next request)
        if (manager != null && manager.getUrl() != null) {
            // The request attribute holds this same map object, so the _message added below is
            // also visible through hiddenFields.
            Map params = manager.getParameters();
            request.setAttribute("hiddenFields", params);
            // put url in request attribute
            request.setAttribute("returnUrl", manager.getUrl());

            // The message is URL-encoded and wrapped in a String array to match the parameter
            // map's value shape.
            if (request.getParameter("_message") != null) {
                // pull out default message from request an put in parameter Map
                params.put("_message",
                        new String[] {Encoder.encodeUrlParam(request
                                .getParameter("_message"))});
            }
            return findForward(actionMapping, "success");
        } else {
            // the link has expired
            return findForward(actionMapping, "expired");
        }
    }
}
