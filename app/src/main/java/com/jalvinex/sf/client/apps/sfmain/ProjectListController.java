package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.base.SfSystemException;
import com.jalvinex.sf.client.common.listing.DataListUtil;
import com.jalvinex.sf.client.common.listing.FilterManager;
import com.jalvinex.sf.server.services.core.ProjectList;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.tiles.ComponentContext;
import org.apache.struts.tiles.Controller;

/**
 * Tiles controller that prepares the project list shown in search mode.
 */
public class ProjectListController
implements Controller {

    /**
     * Request attribute name for the prepared project list; it is also the list name given to
     * DataListUtil.prepareDataList.
     */
    public static final String PROJECT_LIST = "projectList";

    public ProjectListController() {
        super();
    }

    /**
     * Insert special project searchResultsList into the request and let the JSP know to show it
     */
    @SuppressWarnings("unchecked")
    public void perform(
        ComponentContext tileContext,
        HttpServletRequest request,
        HttpServletResponse response,
        ServletContext servletContext)
        throws ServletException, IOException {
        // Get SearchMode from tile attributes
        boolean searchMode = (tileContext != null) &&
            (Boolean.TRUE.equals(Boolean.valueOf(String.valueOf(tileContext.getAttribute(
                "searchMode"))))); // $NON-NLS-1$
        // searchMode is true only when the tile attribute's text is "true" in any letter case. A
        // null context or a missing attribute gives false.
        if (searchMode) {
            // disable filter manager
            FilterManager.disableFiltering(request);
            // get results list
            ProjectList projectList = (ProjectList) request.getAttribute("resultsList");

            // set ProjectList in search mode, prepare DataList, set itemList, and stuff the original
            // ProjectList back into the request
            DataListUtil.prepareListForSearchMode(request, projectList, "searchScore"); // $NON-NLS-1$
            // Runs after prepareListForSearchMode, so the DataList is built from a list already
            // switched to search mode with "searchScore".
            DataListUtil.prepareDataList(request, "sfmain", PROJECT_LIST,
                projectList, "projectSearchList", false);
            // The same ProjectList object is put back under PROJECT_LIST, so the JSP reads the
            // list that was set into search mode.
            request.setAttribute(PROJECT_LIST, projectList);
            // force exactly 3 columns for search mode!
            request.setAttribute("numCols", "3"); // $NON-NLS-1$ $NON-NLS-2$

        } else {
            // This controller prepares data only for search mode, so any other use of the tile
            // ends in a system error.
            throw new SfSystemException();
        }
    }
}
