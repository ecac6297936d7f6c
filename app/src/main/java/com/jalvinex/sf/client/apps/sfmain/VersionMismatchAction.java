/*
 * Raises a `VersionMismatchException` on every request and returns no forward. Showing the page is
 * left to whatever handles that exception.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.jalvinex.sf.client.struts.AbstractAction;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Simple action to show the version mismatch page.
 */
public class VersionMismatchAction extends AbstractAction {

    @SuppressWarnings({ "ChainedMethodCall" })
    @Override
    public ActionForward protectedExecute(ActionMapping actionMapping,
            ActionForm actionForm, HttpServletRequest request,
            HttpServletResponse response)
            throws VersionMismatchException
    {
        // The message text is fixed and no request data is read.
        throw new VersionMismatchException("Version Mismatch on ui");
    }


}
