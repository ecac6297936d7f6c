/*
 * Tiles controller for the list of all groups. It builds a group-list filter from the request,
 * lists groups through the group service, and pages the result into the request via DataListUtil
 * under "groupDataList". It also exposes the CREATE and DELETE permission flags and a fixed map of
 * system-created group names. A bad filter or a search syntax error only adds a session message,
 * and filtering is enabled at the end either way.
 */
package com.jalvinex.sf.client.apps.global;

import com.galroto.ctf.group.service.GroupService;
import com.jalvinex.sf.client.common.BundledActionMessage;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.common.listing.DataListUtil;
import com.jalvinex.sf.client.common.listing.FilterException;
import com.jalvinex.sf.client.common.listing.FilterManager;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.common.filter.FilterableCollection;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.group.GroupList;
import com.jalvinex.sf.server.services.group.GroupListFilter;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.types.GroupType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.tiles.ComponentContext;
import org.apache.struts.tiles.Controller;

/**
 * Controller for the list of all groups content fragment of the global tab application.
 */
public class AllGroupsController
        implements Controller
{
    /**
     * Static and shared by every request. It holds one entry that maps "All Users" to itself, and
     * the page receives the same map instance on each request.
     */
    private static final Map smSystemGroupMap = new HashMap();
    static {

        smSystemGroupMap.put("All Users", "All Users");

    }

    public void perform(ComponentContext tileContext,
                        HttpServletRequest request,
                        HttpServletResponse response,
                        ServletContext servletContext)
            throws ServletException, IOException
    {

        UserSessionKey sessionKey = SessionManager.getUserSessionKey(request);
        // Stays null if the filter cannot be built, and listGroups is then called with null.
        Filter filter = null;

        GroupService groupService = ServiceUtil.getGroupService();

        try {
            FilterableCollection filterables = new GroupListFilter();
            // "sfmain" with "groupDataList" keys this list's filter state and matches the names
            // given to prepareDataList below.
            filter = FilterManager.getFilter(request, "sfmain", "groupDataList", filterables);
        }
        catch (FilterException e) {
            SessionMessages.addSessionMessage(request, "common", "invalid.filter.error");
        }

        /*
         * List all groups
         */
        try {
            // The listing runs with the current user's session key, so the result reflects that
            // user's access.
            GroupList groupDataList =
                    groupService.listGroups(filter, new UserSessionKey[]{sessionKey});
            DataListUtil.prepareDataList(request, "sfmain", "groupDataList", groupDataList);

            AccessControl.populateSiteWidePermissionMapGeneral(request, GroupType.CATEGORY_CREATE.CREATE);
            AccessControl.populateSiteWidePermissionMapGeneral(request, GroupType.CATEGORY_DELETE.DELETE);
            
            // Set only on success. After a SearchQuerySyntaxException the attribute, the data list
            // and the permission flags are all left unset.
            request.setAttribute("systemCreatedGroup", smSystemGroupMap);
        }

        catch (SearchQuerySyntaxException e) {
            // A malformed filter query is shown as a message instead of failing the page.
            SessionMessages
                    .addSessionMessage(
                            request,
                            new BundledActionMessage(
                                    "ListGroupsStatusAction.error.invalid_group_list_filter"));
        }

        // Runs on both the success path and the syntax-error path, because only
        // SearchQuerySyntaxException is caught above.
        FilterManager.enableFiltering(request);
    }

}
