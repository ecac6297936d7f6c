/*
 * Validates a new page's title and creates the page through the page service, either under the
 * current page or with no parent. The new page is visible or hidden and free-form or not,
 * according to the form. Results are reported through session messages. forwardToOriginator then
 * returns the user to the structure editor when the request carried edit_content=true, and to the
 * page view otherwise, adding formError=yes on validation failures. Requests that were not
 * submitted, and duplicate pages, go back to the input form.
 */
package com.jalvinex.sf.client.apps.page;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.page.service.PageService;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.struts.RequestProcessor;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.page.PageDO;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.PageKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/*
 * This action class loads up a form for creating a new page.
 * 
 * @see AbstractAction
 */
public class CreatePageAction extends AbstractAction {

	/**
	 * This is the message bundle name used for this action's own session messages.
	 */
	public static final String PCE = "page";

	@Override
	public ActionForward protectedExecute(ActionMapping actionMapping,
			ActionForm actionForm, HttpServletRequest request,
			HttpServletResponse response) throws NoSuchObjectException,
			RBACPermissionDeniedException {
		final PageService pageApp = ServiceUtil.getPageService();
		PageForm createForm = (PageForm) actionForm;
		FolderPath currentPath = getFolderPath();

		// get the id of the current page
		PageKey pageId = PceActionUtil.getCurrentPageId(getSessionKey(),
				currentPath);
		request.setAttribute("pageIdString", pageId.getGuid());

		// check if form was submitted yet
		if (isSubmitted()) {
			String title = createForm.getTitle();
			// A null title counts as length 0, so it fails the required check below instead of
			// throwing.
			int titleLength = 0;
			if (title != null) {
				titleLength = title.trim().length();
			}
			// The structure-editor flag must be set before validation, because the error returns
			// below also go through forwardToOriginator, which uses this flag to pick the
			// structure forward.
			if (Boolean.TRUE.toString().equals(
					request.getParameter("edit_content"))) {
				createForm.setEditStructureSource(true);
			}
			// Whitespace-only titles trim to length 0 and get a required-field error whose label
			// is rendered from the "sfmain" bundle.
			if (titleLength < 1) {
				// create a nice error
				String pageTitleLabel = MessageUtil.renderString(request,
						"sfmain", "configure_project_pages_tile.title");
				SessionMessages.addSessionMessage(request, PCE,
						"error.required", pageTitleLabel);
				return forwardToOriginator(createForm, actionMapping,
						currentPath, null, true);
			}
			// The limit is 64 characters after trimming, but the untrimmed title is the one passed
			// to createPage.
			if (titleLength > 64) {
				SessionMessages.addSessionMessage(request, PCE,
						"errors.maxlength", new Object[] { Integer.valueOf(64) });
				return forwardToOriginator(createForm, actionMapping,
						currentPath, null, true);
			}

			try {
				// create the page
				FolderPath parentPath = null;
				// Only the value "current" nests the new page under the current path. Any other
				// value leaves the parent null.
				if (createForm.getParentPage().equals("current")) {
					parentPath = currentPath;
				}

				// get the free form choice
				createForm
						.setFreeform("freeform".equals(request
								.getParameter("freeform")));

				// adjust visibility flag
				boolean isVisible = createForm.getVisibility().equals("visible");
				// The free-form flag is read back after being set from the "freeform" request
				// parameter just above, and it equals true only when that parameter is exactly
				// "freeform".
				boolean isFreeForm = createForm.isFreeform();
				// create new page with this visibility flag
				PageDO pageDO = pageApp.createPage(getProjectKey(), parentPath,
						createForm.getTitle(), isVisible, isFreeForm,
						new UserSessionKey[] { getSessionKey() });

				// The project path is set on the request before the success forward, so that the
				// forward resolves within this project.
				RequestProcessor.setProjectPath(request, getProjectPath());
				// display nice message about page created
				SessionMessages.addSessionMessage(request, PCE,
						"create_page.success", pageDO.getTitle());
				// forward back to page
				return forwardToOriginator(createForm, actionMapping,
						currentPath, pageDO.getPath(), false);
			} catch (ObjectAlreadyExistsException e) {
				// A duplicate page returns to the input form with an error message.
				SessionMessages.addSessionMessage(request, "common",
						"error.paste.object-aready-exists");
				// A duplicate goes to the input form rather than to forwardToOriginator, so the
				// structure-editor flag has no effect here.
				return findInputForward(actionMapping);
			}
		}
		// A request that was not submitted just shows the input form.
		return findInputForward(actionMapping);
	}

	/**
	 * Chooses the "structure" forward when the request came from the structure editor, and the
	 * "view" forward otherwise. It passes a path when one is given: the current path for
	 * structure, or the new page's path for view. Validation failures pass a null new path, so the
	 * view forward carries no page path.
	 */
	private ActionForward forwardToOriginator(PageForm createForm,
			ActionMapping actionMapping, FolderPath currentPath,
			FolderPath newPath, boolean formError) {
		Map params = new HashMap();
		if (formError) {
			// The formError=yes parameter goes along with the forward only for validation
			// failures. Successful creation sends an empty parameter map.
			params.put("formError", "yes");
		}
		if (createForm.isEditStructureSource()) {
			if (currentPath == null) {
				return findForward(actionMapping, "structure", params);
			} else {
				return findForward(actionMapping, currentPath, "structure",
						params);
			}
		} else {
			if (newPath == null) {
				return findForward(actionMapping, "view", params);
			} else {
				return findForward(actionMapping, newPath, "view", params);
			}
		}
	}

}
