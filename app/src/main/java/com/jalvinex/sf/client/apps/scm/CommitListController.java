package com.jalvinex.sf.client.apps.scm;

import com.galroto.ctf.core.service.CoreService;
import com.jalvinex.sf.client.common.BundledActionMessage;
import com.jalvinex.sf.client.common.listing.DataListUtil;
import com.jalvinex.sf.client.common.listing.FilterException;
import com.jalvinex.sf.client.common.listing.FilterManager;
import com.jalvinex.sf.client.common.listing.FilterUtil;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.common.filter.FilterAndCombiner;
import com.jalvinex.sf.common.filter.FilterCombiner;
import com.jalvinex.sf.common.filter.FilterableCollection;
import com.jalvinex.sf.common.filter.StringFilter;
import com.jalvinex.sf.common.util.DateUtil;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.core.DataList;
import com.jalvinex.sf.server.services.scm.CommitList;
import com.jalvinex.sf.server.services.scm.CommitListFilter;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.tiles.ComponentContext;
import org.apache.struts.tiles.Controller;

/**
 * Controller for the repositories commit list tile. Prepares a list of
 * commits, either from search results or for the current folder.
 */
public class CommitListController implements Controller {

	public static final String COMMIT_LIST = "commitList";

	public void perform(ComponentContext tileContext, HttpServletRequest request, HttpServletResponse response,
			ServletContext servletContext) throws ServletException, IOException {

		// Search mode needs the tile attribute to read "true" in any case; a missing or other
		// value shows the commits of the current folder instead.
		if (tileContext != null
				&& Boolean.TRUE.equals(Boolean.valueOf(String.valueOf(tileContext.getAttribute("searchMode")))))
		{
			FilterManager.disableFiltering(request);
			CommitList commitList = (CommitList) request.getAttribute("resultsList");

			//Set the score weight
			DataListUtil.prepareListForSearchMode(request, commitList, "searchScore");
			//Create the page for the filter tag.
			DataListUtil.prepareDataList(request, "scm", COMMIT_LIST, (DataList) commitList, "commitSearchList", false);
			// The full result list is also exposed under commitList alongside the prepared page.
			request.setAttribute(COMMIT_LIST, commitList);

			request.setAttribute("showProjectColumn", Boolean.TRUE);
			// Search mode adds the project column, so the column count is larger than the 5 used
			// for the folder view.
			request.setAttribute("numCols", "7");
			request.setAttribute("showConfigureButton", Boolean.FALSE);
		} else {
			// A permission failure is not rethrown; the tile still renders with the
			// permissionDenied flag, and the display attributes below are still set.
			try {
				prepareCommits(request);
			} catch (RBACPermissionDeniedException e) {
				request.setAttribute("permissionDenied", Boolean.TRUE);
			}
			request.setAttribute("showProjectColumn", Boolean.FALSE);
			request.setAttribute("numCols", "5");
			request.setAttribute("showConfigureButton", Boolean.TRUE);
		}
	}

	// #####################################################################
	// method prepareCommits gathers the commits according to the applied
	// filter and prepares them in the supplied request object so they can
	// be displayed in the jsp to the user.
	// #####################################################################
	private void prepareCommits(HttpServletRequest request) throws RBACPermissionDeniedException {
		UserSessionKey sessionKey = SessionManager.getUserSessionKey(request);
		FolderPath folderPath = RequestUtil.getFolderPath(request);

		// get the filter for the page
		FilterCombiner filterCombiner = null;
		FilterableCollection filterables = new CommitListFilter();
		// On an invalid stored filter, a message is queued and filterCombiner stays null, so the
		// seven-day default below is used.
		try {
			filterCombiner = (FilterCombiner) FilterManager.getFilter(request,
					"scm", COMMIT_LIST, filterables);
		} catch (FilterException e) {
			SessionMessages.addSessionMessage(request,
					"common", "invalid.filter.error");
		}

		// if there is not filter already set, set the default filter for the
		// detailed view
		if (filterCombiner == null) {
			// Default range: from midnight seven days ago to midnight today. For example, a
			// request at 15:30 on the 10th gives the 3rd 00:00 to the 10th 00:00.
			filterCombiner = new FilterAndCombiner();
			// set the default filter to show the commits of the last seven
			// days
			// Get the current Date object
			Date today = new Date();

			// Get Calendar being used currently
			Calendar cal = Calendar.getInstance(RequestUtil.getUserLocale(request));
			cal.setTime(today);

			// Set at the beginning of the day
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			today = cal.getTime();

			// Seven days ago.
			cal.add(Calendar.DATE, -7);
			Date lastWeek = cal.getTime();

			// Force the default date range on the filter
			FilterUtil.addForcedFilter(request, "dateCreated", "dateFrom",
					DateUtil.formatDisplayDate(lastWeek, request));
			FilterUtil.addForcedFilter(request, "dateCreated", "dateTo",
					DateUtil.formatDisplayDate(today, request));
			try {
				filterCombiner = (FilterCombiner) FilterManager.getFilter(request,
						"scm", COMMIT_LIST, filterables);
			} catch (FilterException e) {
				SessionMessages.addSessionMessage(request,
						"common", "invalid.filter.error");
			}
		}
		// add the folder path filter to the combiner so only commits for
		// the current folder are shown
		filterCombiner.add(StringFilter.newEqualsFilter(CommitListFilter.FOLDER_PATH_STRING,
				folderPath.getFolderPathString()));

		// get the data items from the scm service
		CommitList commitList = null;

		try
		{
			commitList = ServiceUtil.getScmService().listCommits(folderPath.getProjectPath(),
					filterCombiner, false, sessionKey);
		}
		catch (SearchQuerySyntaxException e)
		{
			// On a query syntax error, commitList stays null and is still handed to
			// prepareDataList.
			SessionMessages.addSessionMessage(request, new BundledActionMessage(
					"ViewRepositoryAction.error.invalidFilter"));
		}

		DataListUtil.prepareDataList(request, "scm", COMMIT_LIST, (DataList) commitList);

		// giving an "ok" for filters
		request.setAttribute("filterable", Boolean.TRUE);
		request.setAttribute("showTitle", Boolean.TRUE);
		// Offers the known creators as choices for the createdBy filter.
		FilterUtil
				.setFilterValues(request, "createdBy", "createdByFilterValues");

	}

	private static CoreService getCoreService() {
		return ServiceUtil.getCoreService();
	}
}
