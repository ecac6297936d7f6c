/*
 * Requires a logged-in user and returns a null forward, which Struts takes to mean the response is
 * already handled, so no page is forwarded to.
 */
package com.jalvinex.sf.client.apps.tracker;

import com.jalvinex.sf.client.struts.AbstractAction;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class DeleteTrackerAction extends AbstractAction {

    @Override
    public ActionForward protectedExecute( ActionMapping actionMapping, ActionForm actionForm, HttpServletRequest request,
            HttpServletResponse response ) throws Exception {
        requireUserLoggedIn();

        return null;
    }
}
