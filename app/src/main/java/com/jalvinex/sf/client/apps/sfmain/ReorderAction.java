/*
 * Struts action that only sends the request to its mapping's input page, with no permission check,
 * data loading or submit handling of its own.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.jalvinex.sf.client.struts.AbstractAction;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Action class for the reorder page.
 *
 * @see AbstractAction
 */
public class ReorderAction extends AbstractAction 
{
    public ActionForward protectedExecute(ActionMapping mapping, ActionForm form,
                                             HttpServletRequest request, HttpServletResponse response)
    {
        return findInputForward(mapping);
    }
}
