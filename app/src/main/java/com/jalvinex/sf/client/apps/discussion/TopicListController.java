package com.jalvinex.sf.client.apps.discussion;

import com.galroto.ctf.base.SfSystemException;
import com.jalvinex.sf.client.common.listing.DataListUtil;
import com.jalvinex.sf.client.common.listing.FilterManager;
import com.jalvinex.sf.server.services.core.DataList;
import com.jalvinex.sf.server.services.discussion.TopicList;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.tiles.ComponentContext;
import org.apache.struts.tiles.Controller;

/**
 * Tile controller for the topic list. It supports search mode only.
 */
public class TopicListController implements Controller {

    public static final String TOPIC_LIST = "topicTileList";

    /**
     * Prepares data to render in the Topic List.
     * 
     * @param tileContext The tile context
     * @param request the request
     * @param response the response
     * @param servletContext the servlet context
     * @throws ServletException on servlet error
     * @throws IOException on servlet error
     */
    public void perform(
        ComponentContext tileContext,
        HttpServletRequest request,
        HttpServletResponse response,
        ServletContext servletContext)
        throws ServletException, IOException {
        // searchMode is compared through its string form. Both Boolean.TRUE and the string "true"
        // in any case enable it, while a missing attribute becomes "null" and fails.
        if (tileContext != null && Boolean.TRUE.equals(Boolean.valueOf(String.valueOf(tileContext.getAttribute("searchMode"))))) {
            FilterManager.disableFiltering(request);
            // "resultsList" must hold a TopicList produced by the search. Filtering is turned off
            // because the results come from the search query.
            TopicList topicList = (TopicList)request.getAttribute("resultsList");

            DataListUtil.prepareListForSearchMode(request, topicList, "searchScore");

            DataListUtil.prepareDataList(request, "discussion", TOPIC_LIST, (DataList) topicList, "topicSearchList", false);
            request.setAttribute("numCols", "5");
        } else {
            // Use outside search mode is treated as a system error.
            throw new SfSystemException();
        }
    }

}
