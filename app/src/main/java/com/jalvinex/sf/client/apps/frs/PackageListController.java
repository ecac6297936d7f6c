/*
 * Tiles controller that prepares file release package search results for display, and it supports
 * search mode only. It takes the PackageList stored on the request as resultsList, disables
 * filtering, and prepares it for search display under the packageSearchList name. It then exposes
 * the list as packageList along with a column count.
 */
package com.jalvinex.sf.client.apps.frs;

import com.galroto.ctf.base.SfSystemException;
import com.jalvinex.sf.client.common.listing.DataListUtil;
import com.jalvinex.sf.client.common.listing.FilterManager;
import com.jalvinex.sf.server.services.core.DataList;
import com.jalvinex.sf.server.services.frs.PackageList;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.tiles.ComponentContext;
import org.apache.struts.tiles.Controller;

/**
 * Controller class to display file release package search results.
 */
public class PackageListController implements Controller {

    /**
     * Request attribute name under which the prepared list is also exposed to the page.
     */
    public static final String PACKAGE_LIST = "packageList";


    public void perform(
        ComponentContext tileContext,
        HttpServletRequest request,
        HttpServletResponse response,
        ServletContext servletContext
    )
        throws ServletException, IOException
    {
        // Process search results
        if (tileContext != null && Boolean.TRUE.equals(
                Boolean.valueOf(String.valueOf(tileContext.getAttribute("searchMode"))))) {

            // Disable filtering for search results
            FilterManager.disableFiltering(request);
            PackageList packageList = (PackageList)request.getAttribute("resultsList");
            DataListUtil.prepareListForSearchMode(request, packageList, "searchScore");
            DataListUtil.prepareDataList(
                request,
                "frs",
                "packageList",
                (DataList) packageList,
                "packageSearchList",
                false
            );
            request.setAttribute(PACKAGE_LIST, packageList);
            request.setAttribute("numCols", "4");
        }
        else {
          // Any call without a true searchMode tile attribute, including one with a null tile
          // context, fails with SfSystemException, since this controller has no plain-listing
          // path.
          throw new SfSystemException();
        }
    }

}
