/*
 * Sets the noneLabelIsAny and hidePlanningFolderInstruction request flags to TRUE and then leaves
 * all popup handling to the parent planning-folder popup action.
 */
package com.jalvinex.sf.client.apps.tracker;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class PlanningFolderPopup2Action extends PlanningFolderPopupAction {
	public ActionForward protectedExecute(
			ActionMapping actionMapping,
			ActionForm actionForm,
			HttpServletRequest request,
			HttpServletResponse response) throws NoSuchObjectException, RBACPermissionDeniedException {
		request.setAttribute("noneLabelIsAny", Boolean.TRUE);
		request.setAttribute("hidePlanningFolderInstruction", Boolean.TRUE);
		// The flags are set before delegating, so they are already present when the parent builds
		// its forward.
		return super.protectedExecute(actionMapping, actionForm, request, response);
	}

}
