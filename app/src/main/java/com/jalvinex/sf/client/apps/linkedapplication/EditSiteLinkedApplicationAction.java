/*
 * Edits a site-wide linked application identified by the id request parameter. Each request checks
 * the site-wide view permission and loads the application. It gives the view the application, the
 * linked application folder for the current project path, and the superuser flag. A submission
 * also checks the edit permission and copies URL, title, version and application type onto the
 * loaded object. It lets only superusers set single sign-on, saves through the service and
 * forwards to the site linked application tab. Displaying the form copies the stored type into it.
 */
package com.jalvinex.sf.client.apps.linkedapplication;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.linkedapplication.service.LinkedApplicationService;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.field.FieldValueLengthException;
import com.jalvinex.sf.server.services.linkedapplication.LinkedApplicationDO;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.IntegrationType;
import com.jalvinex.sf.server.types.LinkedApplicationApplication;
import com.jalvinex.sf.server.types.LinkedApplicationKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Handles the edit_site_linked_application event.
 */
public class EditSiteLinkedApplicationAction extends AbstractAction {

	/**
	 * Handles the edit_site_linked_application event.
	 *
	 * @param actionMapping
	 *            the Struts <code>ActionMapping</code> object for this object.
	 * @param actionForm
	 *            the Struts <code>ActionForm</code>
	 * @param request
	 *            the <code>HttpServletRequest</code> object
	 * @param response
	 *            the <code>HttpServletResponse</code> object
	 * @return the Struts <code>ActionForward</code> object.
	 * @throws NoSuchObjectException
	 * @throws RBACPermissionDeniedException
	 * @throws VersionMismatchException
	 */
	@Override
	public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm,
			HttpServletRequest request, HttpServletResponse response) throws NoSuchObjectException,
			RBACPermissionDeniedException, VersionMismatchException {
		// The view permission is checked before the id is read or anything is loaded.
		AccessControl.checkSiteWideGeneralPermission(request, IntegrationType.CATEGORY_VIEW.VIEW_SWLA);
		LinkedApplicationService linkedApplications = ServiceUtil.getLinkedApplicationService();

		// The key is built before the null check. A missing id is reported as
		// NoSuchObjectException rather than reaching the service.
		String guid = request.getParameter("id");
		LinkedApplicationKey appKey = new LinkedApplicationKey(guid);

		if (guid == null) {
			throw new NoSuchObjectException("null");
		}
		LinkedApplicationDO linkedApplicationData = linkedApplications.getLinkedApplicationData(appKey,
				getSessionKey());
		request.setAttribute("linkedApplication", linkedApplicationData);

		// The folder comes from the current project path and is only passed to the view.
		FolderPath linkedApplicationAppFolder = LinkedApplicationApplication.getApplicationFolder(getProjectPath());
		request.setAttribute("linkedApplicationAppFolder", linkedApplicationAppFolder);

		// only site admins can enable single sign-on
		boolean isSiteAdmin = getUserData().getIsSuperUser();
		request.setAttribute("isSiteAdmin", isSiteAdmin);

		LinkedApplicationForm form = (LinkedApplicationForm) actionForm;

		if (isSubmitted()) {
			// The edit permission is checked only on submission, before the loaded object is
			// changed.
			AccessControl.checkSiteWideGeneralPermission(request, IntegrationType.CATEGORY_EDIT.EDIT_SWLA);

			// If the user is not a site admin, don't edit single sign-on.
			if (isSiteAdmin) {
				// A superuser sets SSO straight from the form. For anyone else a changed URL turns
				// SSO off, so an SSO-enabled application whose URL a non-superuser edits is saved
				// with SSO off.
				linkedApplicationData.setSingleSignonEnabled(form.getSingleSignonEnabled());
			} else {
				// If the URL was changed, disable single sign-on.
				if (!form.getApplicationUrl().equals(linkedApplicationData.getApplicationUrl())){
					linkedApplicationData.setSingleSignonEnabled(false);
				}
			}

			linkedApplicationData.setApplicationUrl(form.getApplicationUrl());
			linkedApplicationData.setTitle(form.getTitle());
			// The version comes from the form, not from the object just loaded.
			linkedApplicationData.setVersion(form.getVersion());
			// The application type is editable here, unlike in the project edit action, and there
			// is no icon handling.
			linkedApplicationData.setApplicationType(form.getApplicationType());
			try {
				// The save uses setLinkedApplicationData, which takes no icon argument; a length
				// error becomes a system exception.
				linkedApplications.setLinkedApplicationData(linkedApplicationData, getSessionKey());
			} catch (FieldValueLengthException e) {
				throw new SfSystemException(e);
			}

			SessionMessages.addSessionMessage(request, "linkedapplication",
					"edit_linked_application.message.success");
			Map params = new HashMap();
			params.put("selectedTab", "sitelinkedapp");
			return findForward(actionMapping, "success", params);
		} else {
			// The form is seeded with the stored type, so the input page shows the current choice
			// instead of the form's reset default.
			form.setApplicationType(linkedApplicationData.getApplicationType());
			return findInputForward(actionMapping);
		}
	}
}
