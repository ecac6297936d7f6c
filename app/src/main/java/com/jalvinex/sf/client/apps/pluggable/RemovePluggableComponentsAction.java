/*
 * Handles the submit from the list of linked pluggable components. After checking login and
 * license, it reads the selected link ids. A Delete submit removes each of them from its project
 * and records a success or abort message for each item. An Edit submit forwards to the edit page
 * instead.
 */
package com.jalvinex.sf.client.apps.pluggable;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.pluggable.service.PluggableService;
import com.jalvinex.sf.client.common.ListSelectUtil;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.client.util.UiUtil;
import com.jalvinex.sf.common.events.AbortEventException;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.types.LinkPluggableComponentFolderKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class RemovePluggableComponentsAction extends AbstractAction {

    @Override
    public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm, HttpServletRequest request,
	    HttpServletResponse response) throws NoSuchObjectException, RBACPermissionDeniedException, IOException {

	requireUserLoggedIn();

	// An invalid license is reported as a permission denial, even for a logged-in user.
	if (!AccessControl.isLicenseValid(getSessionKey())) {
		throw new RBACPermissionDeniedException();
	}

	PluggableService plugComp = ServiceUtil.getPluggableService();

	String submitMode = getSubmittedValue();
	String[] projIAIds = ListSelectUtil.getSelectedItems(request);
	// If nothing was submitted or nothing is selected, the action changes nothing and returns to
	// the list.
	if (isSubmitted() && projIAIds.length > 0) {
	    if (submitMode.equals("Delete")) {
		for (int i = 0; i < projIAIds.length; i++) {
		    String projectIAId = projIAIds[i];
		    try {
			LinkPluggableComponentFolderKey linkPlugCompKey = new LinkPluggableComponentFolderKey(
				projectIAId);
			// The name is read before removal so that the success message can still show it.
			String integratedAppName = plugComp.getProjectIntegratedAppName(linkPlugCompKey,
				new UserSessionKey[] { getSessionKey() });
			plugComp.removeProjectIntegratedApplication(linkPlugCompKey, new UserSessionKey[] { getSessionKey() });

			SessionMessages.addSessionMessage(request, "pluggable",
				"delete.message.removedPluggableComponent.success", integratedAppName);
		    } catch (AbortEventException e) {
			String error = UiUtil.getErrorStringFromEventException(e);
			SessionMessages.addSessionMessage(request, "common", "error.abort-event", error);
		    }
		}

		return findForward(actionMapping, "removed");
	    } else if (submitMode.equals("Edit")) {
		clearSubmitted();
		return findForward(actionMapping, "edit");
	    } else {
		// Any submit value other than Delete or Edit is treated as a system error.
		throw new SfSystemException("Unsupported operation");
	    }
	} else {
	    return findForward(actionMapping, "removed");
	}
    }
}
