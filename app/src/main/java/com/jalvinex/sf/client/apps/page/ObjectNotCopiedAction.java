/*
 * Struts action that shows the view reporting that an object was not copied, passing the project's
 * guid to the view.
 */
package com.jalvinex.sf.client.apps.page;

import com.jalvinex.sf.client.struts.AbstractAction;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ObjectNotCopiedAction extends AbstractAction {

    @Override
    public ActionForward protectedExecute(ActionMapping mapping, ActionForm form,
                                          HttpServletRequest request, HttpServletResponse response) {
        // The view receives the project key's guid as objId, not the key of the object itself.
        request.setAttribute("objId", getProjectKey().getGuid());
        return (findForward(mapping, "view"));
    }
}
