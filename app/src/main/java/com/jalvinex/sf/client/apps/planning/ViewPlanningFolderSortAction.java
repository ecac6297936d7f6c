/*
 * Shows a planning folder in sort mode by storing SORT_MODE in the session and then running the
 * parent's view flow. This overwrites any rank mode stored earlier, so later plain views of the
 * parent action also open in sort mode.
 */
package com.jalvinex.sf.client.apps.planning;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Shows a planning folder in sort mode.
 **/
public class ViewPlanningFolderSortAction extends ViewPlanningFolderAction {

	//~ Methods --------------------------------------------------------------------------------------------------------

	@Override
	@SuppressWarnings({"unchecked"})
	public ActionForward protectedExecute(
			ActionMapping actionMapping,
			ActionForm actionForm,
			HttpServletRequest request,
			HttpServletResponse response
	) throws RBACPermissionDeniedException, NoSuchObjectException {

		setModeInSession(request, SORT_MODE);

		return super.protectedExecute(actionMapping, actionForm, request, response);
	}
}
