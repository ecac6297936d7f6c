package com.jalvinex.sf.client.apps.wiki;

import com.galroto.ctf.base.SfSystemException;
import com.jalvinex.sf.client.common.listing.DataListUtil;
import com.jalvinex.sf.client.common.listing.FilterManager;
import com.jalvinex.sf.server.services.wiki.WikiPageList;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.tiles.ComponentContext;
import org.apache.struts.tiles.Controller;

/**
 * Responsible for preparing the various listings of wiki pages. Uses the WikiPageList DataList component.
 */
public class WikiPageListController implements Controller {

    public static final String WIKI_PAGE_LIST = "wikiPageList";

    public static final String FORM_FILTERBOX_RESET = "Reset";

    public static final String FORM_FILTERBOX_FILTER = "Filter";

    /**
     * Not read in this class.
     */
    public static final String FILTER_ANY_VALUE = "0value";

    /**
     * The mode comes from tile attributes: "searchMode" is checked first, then
     * "wikiPageSearchMode". A missing attribute becomes the string "null", which parses to false,
     * so only a case-insensitive "true" selects a mode. If neither is set, a system error is
     * thrown.
     */
    public void perform(ComponentContext tileContext, HttpServletRequest request, HttpServletResponse response,
            ServletContext servletContext) throws ServletException, IOException {

        // populate the proper listing to render based on search mode
        if (tileContext != null && Boolean.TRUE.equals(Boolean.valueOf(String.valueOf(tileContext.getAttribute(
                "searchMode"))))) {
            FilterManager.disableFiltering(request);
            // search mode, generic search script will have provided basic results.

            // add in the columns unique to wiki searches
            WikiPageList wikiPageList = (WikiPageList) request.getAttribute("resultsList");
            // Search results need the score column added before the data list is prepared from
            // them.
            DataListUtil.prepareListForSearchMode(request, wikiPageList, "searchScore");
            // prepare the rest of the data list component
            DataListUtil.prepareDataList(request, "wiki", WIKI_PAGE_LIST, wikiPageList, "wikiPageSearchList", false);
            request.setAttribute("showClipboardButtons", Boolean.FALSE);
            request.setAttribute("showMonitorButton", Boolean.FALSE);
            request.setAttribute("showFolderColumn", Boolean.TRUE);
            request.setAttribute("showProjectColumn", Boolean.TRUE);
            request.setAttribute("showCheckboxes", Boolean.FALSE);
            // no create button
            request.setAttribute("showCreateButton", Boolean.FALSE);
            // Eight columns here against six in the left-nav branch, which hides the folder and
            // project columns.
            request.setAttribute("numCols", "8");
            request.setAttribute("showConfigureButton", Boolean.FALSE);

        } else if (tileContext != null && Boolean.TRUE.equals(Boolean.valueOf(String.valueOf(tileContext.getAttribute(
                "wikiPageSearchMode"))))) {
            // left nav, in search mode with search results

            FilterManager.disableFiltering(request);
            // fill up the dataList component here
            WikiPageList wikiPageList = (WikiPageList) request.getAttribute("wikiPageSearchList");
            // In the left nav the list comes from "wikiPageSearchList" rather than "resultsList".
            DataListUtil.prepareDataList(request, "wiki", WIKI_PAGE_LIST, wikiPageList);

            request.setAttribute("showClipboardButtons", Boolean.FALSE);
            request.setAttribute("showMonitorButton", Boolean.TRUE);
            request.setAttribute("numCols", "6");
            request.setAttribute("showFolderColumn", Boolean.FALSE);
            request.setAttribute("showProjectColumn", Boolean.FALSE);
            request.setAttribute("showCheckboxes", Boolean.FALSE);
            // no create button
            request.setAttribute("showCreateButton", Boolean.FALSE);
            request.setAttribute("showConfigureButton", Boolean.TRUE);

        } else {
            // left nav, not search mode
            throw new SfSystemException();
        }

        // Both modes expose the HTTP session id to the page.
        String sessionId = request.getSession().getId();
        request.setAttribute("sessionId", sessionId);

    }
}
