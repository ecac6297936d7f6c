/*
 * Fills the news post list tile for search results only. When the tile's searchMode attribute is
 * true, it takes the search results from the request attribute resultsList, prepares them as a
 * data list and publishes them with a column count for the view. Every other call fails.
 */
package com.jalvinex.sf.client.apps.news;

import com.galroto.ctf.base.SfSystemException;
import com.jalvinex.sf.client.common.listing.DataListUtil;
import com.jalvinex.sf.client.common.listing.FilterManager;
import com.jalvinex.sf.server.services.core.DataList;
import com.jalvinex.sf.server.services.news.NewsPostList;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.tiles.ComponentContext;
import org.apache.struts.tiles.Controller;

public class NewsPostListController implements Controller {

    public static final String NEWS_POST_LIST = "newsPostList";

    public void perform(final ComponentContext tileContext, final HttpServletRequest request,
            final HttpServletResponse response, final ServletContext servletContext) throws ServletException,
            IOException {
        if (tileContext != null) {
            // A missing attribute becomes "null", and Boolean.valueOf gives true only for "true"
            // in any letter case, so anything else means not in search mode.
            String searchMode = String.valueOf(tileContext.getAttribute("searchMode"));
            if (Boolean.TRUE.equals(Boolean.valueOf(searchMode))) {
                FilterManager.disableFiltering(request);
                NewsPostList newsPostList = (NewsPostList) request.getAttribute("resultsList");
                DataListUtil.prepareListForSearchMode(request, newsPostList, "searchScore");
                DataListUtil.prepareDataList(request, "news", NEWS_POST_LIST, (DataList) newsPostList,
                        "newsPostSearchList", false);
                // Published under the same name passed to prepareDataList above, so the view reads
                // the prepared list.
                request.setAttribute(NEWS_POST_LIST, newsPostList);
                request.setAttribute("numCols", "5");
                return;
            }
        }
        // Reached when there is no tile context or the tile is not in search mode.
        throw new SfSystemException();
    }
}
