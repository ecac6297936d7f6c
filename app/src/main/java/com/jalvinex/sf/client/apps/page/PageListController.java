/*
 * Prepares the page search results for the list tile: it turns filtering off, reads the PageList
 * from the request attribute resultsList, sets it up for search mode keyed on searchScore, and
 * registers it as the pageList data list. It then sets the view attributes for column count, the
 * configure button and the session id.
 */
package com.jalvinex.sf.client.apps.page;

import com.jalvinex.sf.client.common.listing.DataListUtil;
import com.jalvinex.sf.client.common.listing.FilterManager;
import com.jalvinex.sf.server.services.core.DataList;
import com.jalvinex.sf.server.services.page.PageList;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.tiles.ComponentContext;
import org.apache.struts.tiles.Controller;

/**
 * The controller for the PageList tile.
 */
public class PageListController implements Controller {

    public static final String PAGE_LIST = "pageList";

    public static final String FORM_FILTERBOX_RESET = "Reset";

    public static final String FORM_FILTERBOX_FILTER = "Filter";

    public static final String FILTER_ANY_VALUE = "0value";

    public void perform(ComponentContext tileContext, HttpServletRequest request, HttpServletResponse response,
            ServletContext servletContext) throws ServletException, IOException {
        // Filtering is not offered for this list
        FilterManager.disableFiltering(request);

        // A missing attribute yields null here; a value of another type fails the cast with a
        // ClassCastException.
        PageList pageList = (PageList) request.getAttribute("resultsList");
        DataListUtil.prepareListForSearchMode(request, pageList, "searchScore");
        DataListUtil.prepareDataList(request, "page", PAGE_LIST, (DataList) pageList, "pageSearchList",
                false);

        // The column count is passed as the string "3", not as a number.
        request.setAttribute("numCols", "3");
        request.setAttribute("showConfigureButton", Boolean.FALSE);
        // Provide the session id to the view
        String sessionId = request.getSession().getId();
        request.setAttribute("sessionId", sessionId);
    }
}
