/*
 * Tiles controller that fills the request for the member list of the group being viewed. It builds
 * a user-list filter from the request, asks the group service for the active members of the viewed
 * group, and has DataListUtil page the result into request attributes. It then re-stores those
 * attributes and sets the EDIT, ADD_USER and REMOVE_USER permission flags for the page. An invalid
 * filter only adds a session message. Service exceptions are wrapped as SfSystemException, and in
 * that case filtering is not enabled.
 */
package com.jalvinex.sf.client.apps.global;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.group.service.GroupService;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.common.listing.DataListUtil;
import com.jalvinex.sf.client.common.listing.FilterException;
import com.jalvinex.sf.client.common.listing.FilterManager;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.common.filter.FilterableCollection;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.core.DataList;
import com.jalvinex.sf.server.services.group.GroupMemberList;
import com.jalvinex.sf.server.services.group.InvalidGroupnameException;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.user.UserListFilter;
import com.jalvinex.sf.server.types.GroupKey;
import com.jalvinex.sf.server.types.GroupType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.tiles.ComponentContext;
import org.apache.struts.tiles.Controller;

/**
 * Controller for the group member list content fragment of the global tab application.
 */
public class AllGroupMembersController
        implements Controller
{

    /**
     * Request scope data key for the member list of the viewed group.
     */
    public static final String GROUP_MEMBER_LIST = "groupMemberList";

    /**
     * (non-Javadoc)
     *
     * @see org.apache.struts.tiles.Controller#perform(org.apache.struts.tiles.ComponentContext,
     *     javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse,
     *     javax.servlet.ServletContext)
     */
    public void perform(ComponentContext tileContext,
                        HttpServletRequest request,
                        HttpServletResponse response,
                        ServletContext servletContext)
            throws ServletException, IOException
    {

        UserSessionKey sessionKey = SessionManager.getUserSessionKey(request);
        // Stays null when the filter cannot be built, and the member lookup below then runs with
        // that null filter.
        Filter filter = null;
        GroupService groupService = ServiceUtil.getGroupService();

        try {
            FilterableCollection filterables = new UserListFilter();
            // The "sfmain" and GROUP_MEMBER_LIST names identify this list's filter state and must
            // match the names passed to prepareDataList below.
            filter = FilterManager.getFilter(request, "sfmain", GROUP_MEMBER_LIST, filterables);
        }
        catch (FilterException e) {
            // The invalid filter is reported to the user without stopping the request, so the list
            // is still loaded.
            SessionMessages.addSessionMessage(request, "common", "invalid.filter.error");
        }

        try {
            // The group comes from the request rather than from the tile context.
            GroupKey group = RequestUtil.getViewedGroupKey(request);
            GroupMemberList groupMemberList = groupService.getActiveGroupMembers(group, filter,
                    new UserSessionKey[]{sessionKey});

            // store datalist page in request
            DataListUtil.prepareDataList(request, "sfmain", GROUP_MEMBER_LIST,
                    (DataList) groupMemberList);

            // Reads back the objects stored under GROUP_MEMBER_LIST and "groupMemberListPage"
            // after prepareDataList. The casts require both attributes to hold GroupMemberList
            // instances.
            groupMemberList = (GroupMemberList) request.getAttribute(GROUP_MEMBER_LIST);
            GroupMemberList groupMemberListPage = (GroupMemberList) request
                    .getAttribute("groupMemberListPage");

            // The full list is removed and then stored again under the same key, so it ends up in
            // request scope with the same value.
            request.removeAttribute(GROUP_MEMBER_LIST);
            // store request attribute to send to jsp page
            request.setAttribute(GROUP_MEMBER_LIST, groupMemberList);
            request.setAttribute("groupMemberListPage", groupMemberListPage);

            // Three separate permission flags are exposed because the page can offer edit,
            // add-member and remove-member actions independently.
            AccessControl.populateSiteWidePermissionMapGeneral(request, GroupType.CATEGORY_EDIT.EDIT);
            AccessControl.populateSiteWidePermissionMapGeneral(request, GroupType.CATEGORY_EDIT.ADD_USER);
            AccessControl.populateSiteWidePermissionMapGeneral(request, GroupType.CATEGORY_EDIT.REMOVE_USER);
        }

        catch (RBACPermissionDeniedException e) {
            // The four checked service exceptions are all wrapped the same way, so the caller sees
            // an unchecked SfSystemException.
            throw new SfSystemException(e);
        }
        catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }

        catch (SearchQuerySyntaxException e) {
            throw new SfSystemException(e);
        }
        catch (InvalidGroupnameException e) {
            throw new SfSystemException(e);
        }

        // Only reached when no exception propagated from the block above, including the case where
        // the filter failed to build.
        FilterManager.enableFiltering(request);
    }

}
