package com.jalvinex.sf.client.apps.frs;

import com.galroto.ctf.categorization.service.CategorizationService;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.frs.service.FrsService;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.frs.PackageDO;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Action class to deal with editing a file release package set of entities.
 */
public class EditPackageAction extends AbstractAction {

	/**
	 * Shows the package edit page, or on submit copies form fields onto the package and saves it.
	 */
	public ActionForward protectedExecute(
			ActionMapping actionMapping,
			ActionForm actionForm,
			HttpServletRequest request,
			HttpServletResponse response) throws NoSuchObjectException,
			VersionMismatchException, PermissionDeniedException {
		FrsService frs = ServiceUtil.getFrsService();
		CategorizationService catApi = ServiceUtil.getCategorizationService();

		// Get the relevant package data, and put it into the request.
		PackageDO packageData = frs.getPackageData(
				getFolderPath(),
				new UserSessionKey[] { getSessionKey() });
		// Set before the submit check so the edit page always has the package.
		request.setAttribute("packageData", packageData);

		// Tell the page whether categorization is enabled
		Boolean isCategorizationEnabled = catApi
				.isCategorizationEnabled(new UserSessionKey[] { getSessionKey() });
		// Lets the page decide whether to show categorization controls.
		request.setAttribute("isCategorizationEnabled", isCategorizationEnabled);

		// The same form instance both receives submitted values and is primed for the edit page.
		EditPackageForm form = (EditPackageForm) actionForm;
		if (isSubmitted()) {

			// Update the package with the values stored in the form.
			packageData.setTitle(form.getTitle());
			packageData.setDescription(form.getDescription());
			packageData.setVersion(form.getVersion());

			// Keep the stored status so it can't be spoofed from the page.
			packageData.setStatus((packageData.getStatus()));
			// Published state comes from the form, unlike status.
			packageData.setIsPublished(form.getIsPublished());
			// Throws VersionMismatchException if the package changed since it was loaded.
			frs.setPackageData(packageData, new UserSessionKey[] { getSessionKey() });

			SessionMessages.addSessionMessage(
					request,
					"view_package.message.edit.success");
			// On success the user is sent to the package's own path.
			return findForward(
					actionMapping,
					packageData.getPath(),
					"success");
		} else {
			// If form has not been submitted, plug in package data
			// initialization.
			form.setTitle(packageData.getTitle());
			form.setDescription(packageData.getDescription());
			form.setIsPublished(packageData.getIsPublished());

			return findForward(actionMapping, "edit");
		}
	}

}
