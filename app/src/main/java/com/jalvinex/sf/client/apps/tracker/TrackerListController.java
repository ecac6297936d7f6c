/*
 * Prepares tracker search results for a tile, and only in search mode; with no tile context or
 * without search mode it throws SfSystemException.
 */
package com.jalvinex.sf.client.apps.tracker;

import com.galroto.ctf.base.SfSystemException;
import com.jalvinex.sf.client.common.listing.DataListUtil;
import com.jalvinex.sf.client.common.listing.FilterManager;
import com.jalvinex.sf.server.services.tracker.TrackerList;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.tiles.ComponentContext;
import org.apache.struts.tiles.Controller;

public class TrackerListController implements Controller {
	
	public static final String TRACKER_LIST = "trackerList";
    
    //~ Methods ///////////////////////////////////////////////////////

    /**
     * @see Controller#perform
     */     
    public void perform (
            ComponentContext componentContext,
            HttpServletRequest request,
            HttpServletResponse servletResponse,
            ServletContext context)

    throws ServletException, IOException {
		if (componentContext != null) {
			// The attribute goes through String.valueOf, so either Boolean.TRUE or the string
			// "true" in any letter case selects search mode. A missing attribute becomes "null"
			// and therefore false.
			Boolean searchMode = Boolean.valueOf(String.valueOf(componentContext
					.getAttribute("searchMode")));
			if (Boolean.TRUE.equals(searchMode)) {
				FilterManager.disableFiltering(request);
				// The results must already sit in the resultsList request attribute as a
				// TrackerList, otherwise the cast fails. Filtering is switched off and the list is
				// prepared for search mode with the searchScore column before the data list is set
				// up.
				Object resultList = request.getAttribute("resultsList");
				TrackerList trackerList = (TrackerList) resultList;
				DataListUtil.prepareListForSearchMode(request, trackerList,
						"searchScore");
				DataListUtil.prepareDataList(request, "tracker", TRACKER_LIST,
						trackerList, "trackerSearchList", false);
				request.setAttribute(TRACKER_LIST, trackerList);
				String numCols = "3";
				// The view lays the search results out in three columns.
				request.setAttribute("numCols", numCols);
			} else {
				throw new SfSystemException();
			}
		} else {
			throw new SfSystemException();
		}
    }

}
