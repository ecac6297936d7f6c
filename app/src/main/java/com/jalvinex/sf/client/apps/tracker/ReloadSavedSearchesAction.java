/*
 * Handles the saved searches list after a change, first checking view permission on the current
 * folder, which is the project's tracker application folder or a single tracker. When that check
 * fails, "output" is set to "failed" and the "reload_failed" forward is returned. Otherwise the
 * submitted value picks the action: delete selected searches, confirm a save or update, toggle the
 * "show all" session flags, or choose which list to show after a sort. Every branch that passes
 * the permission check ends by reloading the searches list for the folder and returning "success",
 * and the choice of shared or personal list is carried through request and session attributes.
 */
package com.jalvinex.sf.client.apps.tracker;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.search.service.SearchService;
import com.jalvinex.sf.client.common.ListSelectUtil;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.SearchOrFilterKey;
import com.jalvinex.sf.server.types.TrackerAppFolderType;
import com.jalvinex.sf.server.types.TrackerApplication;
import com.jalvinex.sf.server.types.TrackerType;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * This action reloads the saved searches (saved reports) both shared and/or
 * personal to the user ID. The searches are reloaded based on the deletion of
 * any search saved reports.
 */
public class ReloadSavedSearchesAction extends AbstractAction {

	@Override
	public ActionForward protectedExecute(ActionMapping actionMapping,
			ActionForm actionForm, HttpServletRequest request,
			HttpServletResponse response) throws RBACPermissionDeniedException {
		ActionErrors errors = new ActionErrors();
		SearchService search = ServiceUtil.getSearchService();
		FolderPath folderPath = getFolderPath();
		FolderKey folderId = getFolderKey();
		FolderPath appFolderPath = TrackerApplication
				.getApplicationFolder(getProjectPath());

		try {
			// The permission category depends on the level: the tracker application folder needs
			// tracker app view permission, any other folder needs tracker view permission.
			if (folderPath.equals(appFolderPath)) {
				AccessControl.checkPermission(request,
						TrackerAppFolderType.CATEGORY_VIEW.VIEW, folderPath);
				request.setAttribute("trackerAppLevel", Boolean.TRUE);
			} else {
				AccessControl.checkPermission(request,
						TrackerType.CATEGORY_VIEW.VIEW, folderPath);
			}
		} catch (RBACPermissionDeniedException e) {
			request.setAttribute("output", "failed");
			return findForward(actionMapping, "reload_failed");
		}
		// May be null when the page sends no selected search; it is then passed on as "objid"
		// unchanged.
		String currentSelectedId = request.getParameter("selectedSearchId");
		// Figure out if we are at application level...
		if (folderPath.equals(appFolderPath)) {
			request.setAttribute("trackerAppLevel", Boolean.TRUE);
		}
		if ("delete".equals(getSubmittedValue())) {
			String[] searchIds = ListSelectUtil.getSelectedItems(request);
			boolean deletingCurrentSelected = false;
			int numDeletion = 0;
			// Each selected id is deleted on its own, and a missing search adds a failure message
			// naming its id and the loop moves on. For three ids where one is gone, two are
			// deleted, numDeletion ends at 2, and one failure message is queued.
			for (int i = 0; i < searchIds.length; i++) {
				try {
					search.deleteSearchOrFilter(new SearchOrFilterKey(
							searchIds[i]),
							new UserSessionKey[] { getSessionKey() });
					if (searchIds[i].equals(currentSelectedId)) {
						deletingCurrentSelected = true;
					}
					numDeletion++;
				} catch (NoSuchObjectException ne) {
					SessionMessages.addSessionMessage(request, "tracker",
							"error.delete.project.message.failure",
							searchIds[i]);
				}

			}
			if (errors.isEmpty()) {
				// The success message carries only the count of searches actually deleted, so it
				// can read zero when every deletion failed.
				SessionMessages
						.addSessionMessage(request, "tracker",
								"delete.search.success", new Integer(
										numDeletion));
				// When the currently selected search was removed, a flag is set instead of "objid"
				// so the page does not try to reselect a deleted search.
				if (!deletingCurrentSelected) {
					request.setAttribute("objid", currentSelectedId);
				} else {
					request.setAttribute("currentSelectedDeleted", Boolean.TRUE);
				}

				// Only the exact string "true" keeps the shared list open; any other value,
				// including a missing parameter, opens the personal list.
				if ("true".equals(request.getParameter("isShared"))) {
					request.getSession().setAttribute("showSharedSearches",
							"true");
				} else {
					request.getSession().setAttribute("showMySearches", "true");
				}
			} else {
				saveErrors(request, errors);
			}
		} else if ("save".equals(getSubmittedValue())) {
			request.setAttribute("objid", currentSelectedId);
			SessionMessages.addSessionMessage(request, "save.search.success");
		} else if ("update".equals(getSubmittedValue())) {
			request.setAttribute("objid", currentSelectedId);
			SessionMessages.addSessionMessage(request,
					"update.saved.search.success");
		} else if ("showAll".equals(getSubmittedValue())) {
			String type = request.getParameter("type");
			// Boolean.valueOf yields true only for "true" in any letter case, so a missing or
			// other value turns "show all" off.
			boolean showAll = Boolean.valueOf(request.getParameter("showAll"))
					.booleanValue();
			// Only the types "search" and "public_search" change anything; any other type leaves
			// the session flags and list choice untouched.
			if ("search".equals(type)) {
				if (showAll) {
					request.getSession().setAttribute("showAllMyValue", "on");
				} else {
					request.getSession().removeAttribute("showAllMyValue");
				}
				request.setAttribute("showMySearches", "true");
			} else if ("public_search".equals(type)) {
				if (showAll) {
					request.getSession().setAttribute("showAllSharedValue",
							"on");
				} else {
					request.getSession().removeAttribute("showAllSharedValue");
				}
				request.setAttribute("showSharedSearches", "true");
			}
		} else if ("sort".equals(getSubmittedValue())) {
			String sortBy = request.getParameter("_sortby");
			// A sort key starting with "my" shows the personal list; any other key, including a
			// missing one, shows the shared list.
			if (sortBy != null && sortBy.startsWith("my")) {
				request.setAttribute("showMySearches", "true");
			} else {
				request.setAttribute("showSharedSearches", "true");
			}
		}
		SavedSearchUtil.setSearchesListInRequest(getSessionKey(), request,
				folderId);
		return findForward(actionMapping, "success");
	}
}
