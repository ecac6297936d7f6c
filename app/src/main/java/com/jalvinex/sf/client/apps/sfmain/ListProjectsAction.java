/*
 * Forwards every request to the "listProjects" mapping without reading the request or making any
 * permission check of its own.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * action class that forwards to the listing of projects.
 * 
 */
public class ListProjectsAction extends AbstractAction {
	public ActionForward protectedExecute(
		ActionMapping actionMapping,
		ActionForm actionForm,
		HttpServletRequest request,
		HttpServletResponse response)
		throws RBACPermissionDeniedException {

		return findForward(actionMapping, "listProjects");
	}

}
