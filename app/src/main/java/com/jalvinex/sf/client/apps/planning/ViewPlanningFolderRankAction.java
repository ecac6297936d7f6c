/*
 * Shows a planning folder in rank mode by storing RANK_MODE in the session and then running the
 * parent's view flow. The parent then reports rank mode, enabling drag-and-drop only for users
 * with rank permission. The stored mode also persists for later plain views until another mode is
 * set.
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
 * Shows a planning folder in rank mode.
 **/
public class ViewPlanningFolderRankAction extends ViewPlanningFolderAction {

	//~ Methods --------------------------------------------------------------------------------------------------------

	@Override
	@SuppressWarnings({"unchecked"})
	public ActionForward protectedExecute(
			ActionMapping actionMapping,
			ActionForm actionForm,
			HttpServletRequest request,
			HttpServletResponse response
	) throws RBACPermissionDeniedException, NoSuchObjectException {
		setModeInSession(request, RANK_MODE);
		return super.protectedExecute(actionMapping, actionForm, request, response);
	}
}
