/*
 * Tiles controller that turns the document folder search results on the request into a data list
 * for display. It supports only search mode; any other call ends in a system error.
 */
package com.jalvinex.sf.client.apps.docman;

import com.galroto.ctf.base.SfSystemException;
import com.jalvinex.sf.client.common.listing.DataListUtil;
import com.jalvinex.sf.client.common.listing.FilterManager;
import com.jalvinex.sf.server.services.docman.DocumentFolderList;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.tiles.ComponentContext;
import org.apache.struts.tiles.Controller;

/**
 * Constructs the <code>DataList</code> from an incoming <code>DocumentFolderList</code>.
 * <p>
 * Only search mode is supported; any other mode is a system error.
 */
public class DocumentFolderListController implements Controller {

    /**
     * Name under which DataListUtil prepares the folder list.
     */
    public static final String DOCUMENT_FOLDER_LIST = "documentFolderList";


    public void perform(ComponentContext tileContext,
                        HttpServletRequest request,
                        HttpServletResponse response,
                        ServletContext servletContext)
                throws ServletException, IOException {


        // Search mode is on only when the attribute's text reads "true", ignoring case. A null
        // tile context, a missing attribute (read as "null") or any other value goes to the error
        // branch.
        if ((tileContext != null) &&
                Boolean.TRUE.equals(Boolean.valueOf(
                        String.valueOf(tileContext.getAttribute("searchMode"))))) {
            // Filtering is turned off before the list is built. The results list is then prepared
            // with the search score and registered as a data list, and the page is told to use
            // three columns.
            FilterManager.disableFiltering(request);
            DocumentFolderList documentFolderList = (DocumentFolderList) request.getAttribute("resultsList");
            DataListUtil.prepareListForSearchMode(request, documentFolderList, "searchScore");
            DataListUtil.prepareDataList(
                       request, "docman",
                       DOCUMENT_FOLDER_LIST,
                       documentFolderList,
                       "documentFolderSearchList", false);
             request.setAttribute("numCols", "3");

        } else {
            // A system error is thrown for any call that is not in search mode.
            throw new SfSystemException();
        }

    }
}
