/*
 * Serves the custom page by building a templated widget from sfmain/custom.vm with an empty
 * placeholder model, exposing the current project path as the projectPath request attribute and
 * forwarding to custom.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.uiframework.TemplatedWidget;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class CustomAction extends AbstractAction {
   
    public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm, HttpServletRequest request, HttpServletResponse response)  {
        
        Object model = new Object();
        
        TemplatedWidget.makeTemplatedWidget("custom", model, "sfmain/custom.vm");

        request.setAttribute("projectPath", getProjectPath());

        return this.findForward(actionMapping, "custom");
    }
}
