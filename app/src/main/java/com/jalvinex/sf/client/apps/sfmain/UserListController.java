/*
 * Prepares the user list tile only when the tile runs in search mode; any other use throws
 * SfSystemException. In search mode it takes the DetailedUserList that the search left in the
 * "resultsList" request attribute. It turns off list filtering, prepares the list for ranking by
 * search score and registers it as a data list. It then sets a column count that depends on
 * whether profile detail is disabled in configuration.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.base.SfSystemException;
import com.jalvinex.sf.client.common.listing.DataListUtil;
import com.jalvinex.sf.client.common.listing.FilterManager;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.core.DataList;
import com.jalvinex.sf.server.services.user.DetailedUserList;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.tiles.ComponentContext;
import org.apache.struts.tiles.Controller;

/**
 * Preps the tile for user listing at the global level
 */
public class UserListController implements Controller {

    /**
     * Request attribute name under which the prepared user list is also exposed.
     */
    public static final String USER_LIST = "userList";

    /**
     * {@inheritDoc}
     */
    public void perform(ComponentContext tileContext, HttpServletRequest request,
            HttpServletResponse response, ServletContext servletContext) throws ServletException, IOException {
        // The tile attribute is turned into a string and parsed, so only a value whose text equals
        // "true" ignoring case counts. A missing attribute becomes "null" and is treated as not in
        // search mode.
        if (tileContext != null
                && Boolean.TRUE.equals(Boolean.valueOf(String.valueOf(tileContext.getAttribute("searchMode"))))) {

            // NOTE: we disable filtering if we are in search mode since the search has already set
            // information that we should honor and not overwrite.

            FilterManager.disableFiltering(request);
            // The cast relies on the search having stored a DetailedUserList here. A missing
            // attribute passes through as null.
            DetailedUserList userList = (DetailedUserList) request.getAttribute("resultsList");
            DataListUtil.prepareListForSearchMode(request, userList, "searchScore");
            // The same object is cast to DataList to register it under the "userSearchList" name.
            DataListUtil.prepareDataList(request, "sfmain", "userList", (DataList)userList, "userSearchList", false);
            request.setAttribute(USER_LIST, userList);
            request.setAttribute("showConfigureButton", Boolean.FALSE);

            SessionManager.getUserSessionKey(request.getSession());
            ConfigurationDO configDO = SfConfiguration.getConfiguration();

            int numCols;
            // 4 columns when profile detail is disabled, 5 otherwise. The count is stored as a
            // String.
            if (configDO.getDisableProfileDetail()) {
                numCols = 4;
            } else {
                numCols = 5;
            }

            request.setAttribute("disableProfileDetail", configDO.getDisableProfileDetail());
            request.setAttribute("numCols", String.valueOf(numCols));
        }
        else {
            // Reached when tileContext is null or search mode is not set.
            throw new SfSystemException();
        }
    }
}
