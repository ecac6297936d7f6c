/*
 * Fills the forum search results tile. It runs only when the tile context flags search mode, and
 * otherwise throws SfSystemException. In search mode it turns off list filtering and takes the
 * result list the search left in the request. It then prepares that list for search-mode sorting
 * on the search score and registers it as the "forumList" data list. It also tells the page to
 * draw four columns.
 */
package com.jalvinex.sf.client.apps.discussion;

import com.galroto.ctf.base.SfSystemException;
import com.jalvinex.sf.client.common.listing.DataListUtil;
import com.jalvinex.sf.client.common.listing.FilterManager;
import com.jalvinex.sf.server.services.discussion.ForumList;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.tiles.ComponentContext;
import org.apache.struts.tiles.Controller;

/**
 * Tile controller for the forum search result list.
 *
 */
public class ForumListController implements Controller {

    public static final String FORUM_LIST = "forumList";

    /**
     * @see org.apache.struts.tiles.Controller#perform
     */
    public void perform(ComponentContext context, HttpServletRequest request,
            HttpServletResponse response, ServletContext servletContext)
            throws ServletException, IOException {
        // String.valueOf turns a missing attribute into "null", which Boolean.valueOf reads as
        // false. A null context or an absent flag therefore ends in the exception. Any case of
        // "true" passes.
        if (context != null && Boolean.TRUE.equals(Boolean
                .valueOf(String.valueOf(context.getAttribute("searchMode"))))) {
            FilterManager.disableFiltering(request);
            ForumList forumList = (ForumList) request
                    .getAttribute("resultsList");
            // Must run before prepareDataList, so the list already carries its search-score
            // ordering when it is registered.
            DataListUtil.prepareListForSearchMode(
                    request,
                    forumList,
                    "searchScore");
            DataListUtil.prepareDataList(
                    request,
                    "discussion",
                    FORUM_LIST,
                    forumList,
                    "forumSearchList",
                    false);
            // The column count is passed as a string.
            request.setAttribute("numCols", "4");
        } else {
            throw new SfSystemException();
        }
    }
}
