/*
 * Tiles controller that prepares the FRS file list for one of two views. In search mode it reuses
 * the result list already on the request under resultsList, disables filtering, prepares the list
 * for search display, and turns on the project, package and release columns. Otherwise it fetches
 * the current release folder's files through the FRS service, fills the permission map for delete,
 * edit and file creation, and shows the download-release button. Both paths end in
 * DataListUtil.prepareDataList under the "frs"/"fileList" names.
 */
package com.jalvinex.sf.client.apps.frs;

import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.frs.service.FrsService;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.common.listing.DataListUtil;
import com.jalvinex.sf.client.common.listing.FilterManager;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.common.filter.FilterAndCombiner;
import com.jalvinex.sf.common.filter.FilterCombiner;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.core.DataList;
import com.jalvinex.sf.server.services.frs.FrsFileList;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.FrsFileType;
import com.jalvinex.sf.server.types.ReleaseType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMessage;
import org.apache.struts.tiles.ComponentContext;
import org.apache.struts.tiles.Controller;

/**
 * Controller for FrS files list panes. Applies listing services and prepares
 * list for display
 */
public class FrsFilesListController implements Controller {

	public void perform(
			ComponentContext tileContext,
			HttpServletRequest request,
			HttpServletResponse response,
			ServletContext servletContext) throws ServletException, IOException {

		// Search mode needs the tile attribute to read as true. A missing attribute becomes the
		// string "null" and parses to false, while Boolean.valueOf accepts "true" in any letter
		// case.
		if (tileContext != null
				&& Boolean.TRUE.equals(Boolean.valueOf(String
						.valueOf(tileContext.getAttribute("searchMode"))))) {
			FilterManager.disableFiltering(request);

			// This branch does no lookup of its own and relies on an FrsFileList already stored
			// under resultsList.
			FrsFileList fileList = (FrsFileList) request
					.getAttribute("resultsList");
			DataListUtil.prepareListForSearchMode(
					request,
					fileList,
					"searchScore");
			DataListUtil.prepareDataList(
					request,
					"frs",
					"fileList",
					(DataList) fileList,
					"fileSearchList",
					false);
			// Column flags are set per mode: search results show the project, package and release
			// columns and hide the download button, and the release view does the reverse.
			request.setAttribute("showDownloadReleaseButton", Boolean.FALSE);
			request.setAttribute("showProjectColumn", Boolean.TRUE);
			request.setAttribute("showPackageColumn", Boolean.TRUE);
			request.setAttribute("showReleaseColumn", Boolean.TRUE);
			request.setAttribute("numCols", "9");
		} else {
			FrsService frs = ServiceUtil.getFrsService();
			UserSessionKey sessionKey = SessionManager
					.getUserSessionKey(request);
			// A freshly created FilterAndCombiner is passed to listFrsFiles as the filter.
			FilterCombiner filterCombiner = new FilterAndCombiner();

			FolderPath releasePath = RequestUtil.getFolderPath(request);

			AccessControl.populatePermissionMapGeneral(
					request,
					FrsFileType.CATEGORY_DELETE.DELETE);
			AccessControl.populatePermissionMapGeneral(
					request,
					FrsFileType.CATEGORY_EDIT.EDIT);
			AccessControl.populatePermissionMap(
					request,
					ReleaseType.CATEGORY_CREATE.CREATE_FRS_FILE);

			// Flag indicating whether to display the "Download Release" button
			request.setAttribute("showDownloadReleaseButton", Boolean.TRUE);
			request.setAttribute("showProjectColumn", Boolean.FALSE);
			request.setAttribute("showPackageColumn", Boolean.FALSE);
			request.setAttribute("showReleaseColumn", Boolean.FALSE);
			request.setAttribute("numCols", "5");

			FrsFileList fileList = null;
			// Failures are absorbed so the tile still renders. A bad filter query yields an empty
			// list plus a session message. Either permission error sets permissionDenied and
			// leaves fileList null, and that null is still passed to prepareDataList.
			try {
				fileList = frs.listFrsFiles(
						releasePath,
						filterCombiner,
						new UserSessionKey[] { sessionKey });
			} catch (SearchQuerySyntaxException sqse) {
				SessionMessages.addSessionMessage(
						request,
						new ActionMessage(
								"ViewReleaseAction.error.invalid_file_list_filter"));
				fileList = new FrsFileList();
			} catch (RBACPermissionDeniedException pde) {
				request.setAttribute("permissionDenied", Boolean.TRUE);
				fileList = null;
			} catch (PermissionDeniedException pde2) {
				request.setAttribute("permissionDenied", Boolean.TRUE);
				fileList = null;
			}
			DataListUtil.prepareDataList(
					request,
					"frs",
					"fileList",
					(DataList) fileList);
		}
    }
}
