/*
 * Forwards every request to the create mapping without reading the form or the request, so the
 * task creation page is whatever that forward resolves to.
 */
package com.jalvinex.sf.client.apps.taskmgr;

import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.server.services.core.InvalidPathException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Forwards to the task creation page
 *
 */
public class CreateTaskAction extends AbstractAction {
    public ActionForward protectedExecute(ActionMapping actionMapping,
                                          ActionForm actionForm,
                                          HttpServletRequest httpServletRequest,
                                          HttpServletResponse httpServletResponse)
            throws InvalidPathException {
        return findForward(actionMapping, "create");
    }
}
