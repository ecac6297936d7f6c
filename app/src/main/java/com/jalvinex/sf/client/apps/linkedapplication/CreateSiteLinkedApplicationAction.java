/*
 * Creates a site-wide linked application behind site-wide permission checks. Every request needs
 * the view permission. A submission also needs the edit permission, checked before anything is
 * created. The superuser flag is passed to the view and also controls single sign-on. A submission
 * sends the title, URL, application type and gated flag to the service, queues a success message
 * and the new key, and forwards with the site linked application tab selected; otherwise the
 * form's type is preset and the input page is shown.
 */
package com.jalvinex.sf.client.apps.linkedapplication;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.linkedapplication.service.LinkedApplicationService;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.linkedapplication.LinkedApplicationDO;
import com.jalvinex.sf.server.types.IntegrationType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Handles the create_site_linked_application event.
 */
public class CreateSiteLinkedApplicationAction extends AbstractAction {

	/**
	 * Handles the create_site_linked_application event.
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
	 * @throws IOException
	 * @throws RBACPermissionDeniedException
	 */
	@Override
	public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm,
			HttpServletRequest request, HttpServletResponse response) throws NoSuchObjectException,
			RBACPermissionDeniedException, IOException {
		// This check runs first, before the service is fetched or the form is read, on both the
		// display and submission paths.
		AccessControl.checkSiteWideGeneralPermission(request, IntegrationType.CATEGORY_VIEW.VIEW_SWLA);
		LinkedApplicationService linkedApplications = ServiceUtil.getLinkedApplicationService();

		// only site admins can enable single sign-on
		boolean isSiteAdmin = getUserData().getIsSuperUser();
		// The same flag drives the view and the SSO gate below. For example, a non-superuser who
		// ticks SSO still creates the application with SSO off.
		request.setAttribute("isSiteAdmin", isSiteAdmin);

		LinkedApplicationForm form = (LinkedApplicationForm) actionForm;

		if (isSubmitted()) {
			// The edit permission is checked only on submission; displaying the form needs only
			// the view check above.
			AccessControl.checkSiteWideGeneralPermission(request, IntegrationType.CATEGORY_EDIT.EDIT_SWLA);

			// If the user is not a site admin, don't enable single sign-on.
			boolean singleSignonEnabled = isSiteAdmin && form.getSingleSignonEnabled();

			LinkedApplicationDO linkedAppData = null;

			try {
				// There is no icon upload here, and the application type comes from the form. A
				// duplicate is rethrown as a system exception, not reported on the form.
				linkedAppData = linkedApplications.createSiteLinkedApplication(form.getTitle(), form
						.getApplicationUrl(), form.getApplicationType(), singleSignonEnabled, getSessionKey());
				SessionMessages.addSessionMessage(request, "linkedapplication",
						"create_linked_application.message.success");
				SessionMessages.addSessionResult(request, linkedAppData.key());
			} catch (ObjectAlreadyExistsException e) {
				throw new SfSystemException(e);
			}

			// The tab parameter here is sitelinkedapp, not the project tab name used by the
			// project-level actions.
			Map params = new HashMap();
			params.put("selectedTab", "sitelinkedapp");
			return findForward(actionMapping, "success", params);
		} else {
			// A fresh form starts with type "same", which replaces the "iframe" default set by the
			// form's reset.
			form.setApplicationType("same");
			return findInputForward(actionMapping);
		}
	}
}
