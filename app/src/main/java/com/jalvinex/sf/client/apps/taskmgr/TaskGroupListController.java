package com.jalvinex.sf.client.apps.taskmgr;

import com.galroto.ctf.base.SfSystemException;
import com.jalvinex.sf.client.common.listing.DataListUtil;
import com.jalvinex.sf.client.common.listing.FilterManager;
import com.jalvinex.sf.server.services.core.DataList;
import com.jalvinex.sf.server.services.taskmgr.TaskGroupList;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.tiles.ComponentContext;
import org.apache.struts.tiles.Controller;

/**
 * Controller to display a list of task groups in search view. This controller is not
 * invoked directly but instead receives control from Tiles upon reaching the task group
 * list component. This and similar controllers initialize all page-specific attributes
 * for each page, leaving the view responsible for page layout.
 *
 */
public class TaskGroupListController implements Controller {
    public static final String TASK_GROUP_LIST = "taskGroupList";

    /**
     * Runs only in search mode. A null tile context, or a searchMode attribute whose string form
     * is not "true" (case-insensitive; a missing attribute reads as "null"), throws
     * SfSystemException.
     */
    public void perform(
        ComponentContext tileContext,
        HttpServletRequest request,
        HttpServletResponse response,
        ServletContext servletContext)
        throws ServletException, IOException {
        if (    tileContext == null
            ||  !Boolean.TRUE.equals(Boolean.valueOf(String.valueOf(tileContext.getAttribute("searchMode"))))) {
            throw new SfSystemException();
        }

        FilterManager.disableFiltering(request);
        TaskGroupList taskGroupList = (TaskGroupList) request.getAttribute("resultsList");
        DataListUtil.prepareListForSearchMode(request, taskGroupList, "searchScore");
        DataListUtil.prepareDataList(request, "taskmgr", TASK_GROUP_LIST,
            (DataList) taskGroupList, "taskGroupSearchList", false);
        
        // Exposes the same "resultsList" object prepared above, under the name the view reads.
        request.setAttribute(TASK_GROUP_LIST, request.getAttribute("resultsList"));
        // Column count the search view uses for this list.
        request.setAttribute("numCols", "4");
    }
}
