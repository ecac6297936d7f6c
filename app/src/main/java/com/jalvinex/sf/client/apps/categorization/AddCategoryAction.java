/*
 * Handles the add-category request by attaching the category at the request's current folder to
 * one of two places. When a project parameter is present, the category is added to that project;
 * otherwise it is added to the session's category search filters. Before checking for a submit,
 * the method loads the full category list, passes the project and catfilter parameters on as
 * request attributes, and defaults the folder path to the category root, so the add page can
 * render. For a project, the project path lookup and both permission checks come first, so a
 * denied user never reaches the add step.
 */
package com.jalvinex.sf.client.apps.categorization;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.categorization.service.CategorizationService;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.struts.RequestProcessor;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.categorization.CategorizationServiceConstants;
import com.jalvinex.sf.server.services.categorization.CategoryList;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.types.CategoryKey;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.ProjectType;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class AddCategoryAction extends AbstractAction {

	@Override
	public ActionForward protectedExecute(
			ActionMapping actionMapping, ActionForm actionForm,
			HttpServletRequest request, HttpServletResponse httpServletResponse) 
			throws ObjectAlreadyExistsException, NoSuchObjectException, RBACPermissionDeniedException {

		// The current folder is the category being added; it is cast to CategoryKey further down.
		FolderKey categoryId = getFolderKey();
		UserSessionKey sessionKey = getSessionKey(); 
		CategorizationService catApi = ServiceUtil.getCategorizationService();

		// Loaded whether or not the form was submitted, so the add page always has categories to
		// list.
		CategoryList categoryList = catApi.listCategories(new UserSessionKey[]{sessionKey});
		request.setAttribute("categoryList", categoryList);

		String projectId = request.getParameter("project");
		// A missing parameter becomes an empty string for the view; StringUtil.isEmpty treats null
		// and empty alike, so both take the search-filter route below.
		request.setAttribute("project", projectId == null ? "" : projectId);
		if (!StringUtil.isEmpty(projectId)) {
			ProjectPath projectPath = getCoreService().getProjectPath(
					new ProjectKey(projectId), new UserSessionKey[]{sessionKey});
			final ConfigurationDO sfConfig = SfConfiguration.getConfiguration();
			// Two separate gates: the project-level manage-membership permission, and super-user
			// status when the configuration restricts project category management. Under that
			// setting, a user who holds the permission but is not a super user is still denied.
			checkGeneralPermission(projectPath, ProjectType.CATEGORY_ADMIN.MANAGE_MEMBERSHIP);
			if (sfConfig.getRestrictManageProjectCategory() && !isSuperUser()) {
				throw new RBACPermissionDeniedException();
			}

		}

		String categoryFilter = request.getParameter("catfilter");
		// Defaults to the string false when the parameter is absent.
		request.setAttribute("catfilter", categoryFilter == null ? "false" : categoryFilter);
		FolderPath path = RequestUtil.getFolderPath(request);
		// With no folder path on the request, the category root is used and written back, so later
		// code and the view see the same path.
		if (path == null) {
			path = CategorizationServiceConstants.ROOT_CATEGORY_FOLDER_PATH;
			RequestProcessor.setFolderPath(request, path);
		}
		// Compared after defaulting, so a request that carries no path at all also gets the add
		// button disabled.
		if (CategorizationServiceConstants.ROOT_CATEGORY_FOLDER_PATH.equals(path)) {
			request.setAttribute("addBtnDisable", "true");
		}

		if (isSubmitted()) { 
			//add category to project
			if (!StringUtil.isEmpty(projectId)) {
				ProjectKey projectKey = new ProjectKey(projectId);
				try {
					catApi.addProjectToCategory(projectKey, 
							(CategoryKey) categoryId, 
							new UserSessionKey[]{sessionKey});
				} catch (ObjectAlreadyExistsException e) {
					// A category already linked to the project is reported as a session message,
					// and the user goes back to the add page instead of the success page.
					SessionMessages.addSessionMessage(request, "error.category-already-added");
					return findForward(actionMapping, "add");
				}
			}
			//add category to search filter
			else {
				// Without a project, the category's path is put into the filter set kept in the
				// session.
				CategoryFilterUtil.addCategoryFilter(request, (CategoryKey) categoryId);
			}

			SessionMessages.addSessionMessage(request, "categorization", "message.category.add.success");
			// Session messages are kept and the message key is passed as a _message fragment, so
			// the success target can still show the message.
			request.setAttribute("cleanSessionMessages", "false");
			request.setAttribute("messageKeyString", "_message=" + SessionMessages.getMessageKey(request));
			return findForward(actionMapping, "success");
		}
		else {
			return findForward(actionMapping, "add");
		}
	}
}
