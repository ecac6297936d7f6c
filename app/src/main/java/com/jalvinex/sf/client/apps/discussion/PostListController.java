/*
 * Tiles controller that prepares the posts found by a search for rendering. It accepts only a tile
 * whose searchMode attribute reads as true. In that case it turns off filtering, takes the
 * PostList the search placed on the request as resultsList, and sets it up as the postSearchList
 * data list with a six-column layout. Any other call fails with SfSystemException.
 */
package com.jalvinex.sf.client.apps.discussion;

import com.galroto.ctf.base.SfSystemException;
import com.jalvinex.sf.client.common.listing.DataListUtil;
import com.jalvinex.sf.client.common.listing.FilterManager;
import com.jalvinex.sf.server.services.core.DataList;
import com.jalvinex.sf.server.services.discussion.PostList;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.tiles.ComponentContext;
import org.apache.struts.tiles.Controller;

/**
 * Apache Tiles controller for the discussions post list.
 * 
 */
public class PostListController implements Controller {
    public static final String POST_LIST = "postList";

    public void perform(ComponentContext tileContext, HttpServletRequest request, HttpServletResponse response,
            ServletContext servletContext) throws ServletException, IOException {
        boolean searchMode = false;
        if (tileContext != null) {
            // String.valueOf turns a missing attribute into "null", and Boolean.valueOf accepts
            // "true" in any letter case. So only a true value, given as a Boolean or as text, sets
            // search mode.
            String param = String.valueOf(tileContext.getAttribute("searchMode"));
            if (Boolean.TRUE.equals(Boolean.valueOf(param))) {
                searchMode = true;
            }
        }
        // Only search mode is supported; any other use is an error.
        if (searchMode) {
            // Filtering is disabled on this request before either list helper runs.
            FilterManager.disableFiltering(request);
            // The controller relies on the search step having stored its results under resultsList
            // before this tile renders.
            PostList postList = (PostList) request.getAttribute("resultsList");
            DataListUtil.prepareListForSearchMode(request, postList, "searchScore");
            DataListUtil.prepareDataList(request, "discussion", "postList", (DataList) postList,
                    "postSearchList", false);
            request.setAttribute("numCols", "6");
        } else {
            throw new SfSystemException();
        }
    }
}
