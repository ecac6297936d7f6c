/*
 * Lists the groups a user belongs to, optionally filtered, for the user groups tab.
 * protectedExecute reads the list filter, resolves the target user with getUserName(request),
 * checks that the caller is that user or holds site-wide user VIEW permission, then fetches the
 * groups and prepares them under one list id. Filter, syntax and username problems become session
 * messages rather than failures, and the action still forwards to "view".
 */
package com.jalvinex.sf.client.apps.global;

import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.group.service.GroupService;
import com.jalvinex.sf.client.common.BundledActionMessage;
import com.jalvinex.sf.client.common.listing.DataListUtil;
import com.jalvinex.sf.client.common.listing.FilterException;
import com.jalvinex.sf.client.common.listing.FilterManager;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.common.filter.FilterableCollection;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.group.GroupList;
import com.jalvinex.sf.server.services.group.GroupListFilter;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.types.GroupType;
import com.jalvinex.sf.server.types.UserKey;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.UserType;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * View user groups
 */
public class ViewUserGroupsAction extends AbstractAction {

    /**
     * One list id serves both FilterManager and DataListUtil, so the filter and the prepared list
     * refer to the same listing.
     */
    private static final String USER_GROUP_LIST = "userGroupDataList";
    private static final String COMMON = "common";
    private static final String INVALID_FILTER = "invalid.filter.error";
    private static final String INVALID_USER_NAME = "ListGroupsStatusAction.error.invalid_user_name";

    @Override
    public ActionForward protectedExecute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws RBACPermissionDeniedException {
        Filter filter = null;
        GroupService groupService = ServiceUtil.getGroupService();
        UserSessionKey userSessionKey = SessionManager.getUserSessionKey(request);
        try {
            FilterableCollection filterables = new GroupListFilter();
            // On a FilterException the filter stays null and the unfiltered group list is fetched
            // below.
            filter = FilterManager.getFilter(request, "sfmain", USER_GROUP_LIST, filterables);
        } catch (FilterException filterException) {
            SessionMessages.addSessionMessage(request, COMMON, INVALID_FILTER);
        }
        try {
            String userName = getUserName(request);
            // Compares the logged-in user's name with the resolved target name.
            boolean isSelf = getUserName().equals(userName);
            boolean isAdminOrhasPermissionToViewOtherUsersProfile = hasGeneralSiteWidePermission(UserType.CATEGORY_VIEW.VIEW);
            if (!isSelf && !isAdminOrhasPermissionToViewOtherUsersProfile) {
                // Not caught below, so the denial propagates out of the action instead of becoming
                // a session message.
                throw new RBACPermissionDeniedException();
            }
            // A null filter, from a failed or absent filter, selects the unfiltered overload.
            GroupList groupDataList = (filter != null) ? groupService.getUserGroups(userName, filter, new UserSessionKey[]{userSessionKey}) : groupService.getUserGroups(userName, new UserSessionKey[]{userSessionKey});
            DataListUtil.prepareDataList(request, "sfmain", USER_GROUP_LIST, groupDataList);
        } catch (InvalidUsernameException invalidNameException) {
            // No list is prepared on this path, but the page is still forwarded with the message.
            SessionMessages.addSessionMessage(request, new BundledActionMessage(INVALID_USER_NAME));
        } catch (SearchQuerySyntaxException searchQueryException) {
            SessionMessages.addSessionMessage(request, COMMON, INVALID_FILTER);
        }
        FilterManager.enableFiltering(request);
        // Group VIEW permission is checked on its own, apart from the user permission check above.
        boolean canViewUserGroup = hasGeneralSiteWidePermission(GroupType.CATEGORY_VIEW.VIEW);
        request.setAttribute("canViewUserGroup", canViewUserGroup);
        return findForward(mapping, "view");
    }

    /**
     * Resolves the target name in order: the username parameter, then the name of the user found
     * by key, then the logged-in user's name.
     */
    private String getUserName(HttpServletRequest request) throws InvalidUsernameException {
        String userName = getViewedUsername(request);
        try {
            if (userName == null) {
                UserKey userKey = getViewedUserKey(request);
                userName = (userKey != null) ? getUserService().getViewableUserData(userKey, new UserSessionKey[]{getSessionKey()}).getUsername() : getUserName();
            }
        } catch (NoSuchObjectException noSuchObjectException) {
            // Reached only when the key lookup fails, so userName is still null in the exception.
            throw new InvalidUsernameException(userName, noSuchObjectException);
        }
        if ("nobody".equals(userName)) {
            // "nobody" is refused even when it arrives through the username parameter.
            throw new InvalidUsernameException(userName);
        }
        return userName;
    }

}
