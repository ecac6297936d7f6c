/*
 * Tiles controller that exposes one saved search list to its tile under the fixed request
 * attribute "list".
 */
package com.jalvinex.sf.client.apps.tracker;

import com.jalvinex.sf.server.services.search.SearchOrFilterList;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.tiles.ComponentContext;
import org.apache.struts.tiles.Controller;

public class SavedSearchListController implements Controller {
    public SavedSearchListController() {
    }

    public void perform(ComponentContext tileContext,
                        HttpServletRequest request,
                        HttpServletResponse response,
                        ServletContext servletContext) throws ServletException, IOException {
        // The tile's listName attribute names the request attribute that holds the list; if that
        // attribute is absent, "list" is set to null.
        String listName = (String)tileContext.getAttribute("listName");
        SearchOrFilterList listpage = (SearchOrFilterList)request.getAttribute(listName);

        request.setAttribute("list", listpage);
    }
}
