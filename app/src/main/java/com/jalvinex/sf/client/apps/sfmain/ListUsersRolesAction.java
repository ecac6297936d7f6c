/*
 * Lists the members of the current project together with the role titles each holds on that
 * project. It requires both project view and project-info view permission, then loads the members
 * through the saved list filter and asks the RBAC service for each member's roles. The member list
 * and a username-to-role-titles map are stored on the request for the "listUsers" forward. Filter
 * or search errors are reported as session messages and do not stop the page.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.rbac.service.RBACService;
import com.jalvinex.sf.client.common.BundledActionMessage;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.common.listing.DataListUtil;
import com.jalvinex.sf.client.common.listing.FilterException;
import com.jalvinex.sf.client.common.listing.FilterManager;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.common.filter.FilterableCollection;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.access.rbac.RoleList;
import com.jalvinex.sf.server.services.access.rbac.RoleRow;
import com.jalvinex.sf.server.services.core.DataList;
import com.jalvinex.sf.server.services.core.ProjectMemberList;
import com.jalvinex.sf.server.services.core.ProjectMemberListFilter;
import com.jalvinex.sf.server.services.core.ProjectMemberRow;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.ProjectType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Controller for listing project roles for users
 */
public class ListUsersRolesAction extends AbstractAction {

    //
    // Constants
    //
    private static final String MEMBER_LIST = "projectUserList";
    private static final String MEMBER_ROLE_MAP = "memberRoleMap";

    /**
     * @see com.jalvinex.sf.client.struts.AbstractAction#protectedExecute(org.apache.struts.action.ActionMapping, org.apache.struts.action.ActionForm, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    public ActionForward protectedExecute(ActionMapping mapping, ActionForm actionForm,
                                             HttpServletRequest request, HttpServletResponse response)
            throws NoSuchObjectException, RBACPermissionDeniedException {
        ProjectPath path = getProjectPath();
        UserSessionKey sessionKey = getSessionKey();
        // Both permissions must hold on the project path; lacking either one raises
        // RBACPermissionDeniedException instead of showing a partial page.
        boolean canViewProjectMembers = AccessControl.hasPermission(request, ProjectType.CATEGORY_VIEW.VIEW, path) &&
                AccessControl.hasPermission(request, ProjectType.CATEGORY_INFO.VIEW, path);
        if (!canViewProjectMembers) {
            throw new RBACPermissionDeniedException();
        }
        RBACService rbac = ServiceUtil.getRBACService();

        // The filter starts as null so that a FilterException leaves it null and the member query
        // below still runs, after a session message about the invalid filter.
        Filter filter = null;
        try {
            FilterableCollection filterables = new ProjectMemberListFilter();
            filter = FilterManager.getFilter(request, "sfmain", MEMBER_LIST, filterables);
        } catch (FilterException e) {
            SessionMessages.addSessionMessage(request, "common", "invalid.filter.error");
        }

        // Get the members of the project
        ProjectKey projectKey = getProjectKey();
        ProjectMemberList memberList = null;
        try {
            // A filter whose search syntax is rejected is reported, and an empty ProjectMemberList
            // is used, so the page shows no members rather than failing.
            memberList = getCoreService().getProjectMembers(projectKey, filter, false, new UserSessionKey[]{sessionKey});
        } catch (SearchQuerySyntaxException e) {
            SessionMessages.addSessionMessage(request, new BundledActionMessage("ListProjectMembers.error.invalid_project_member_list_filter"));
            memberList = new ProjectMemberList();
        }

        // Keys are usernames and values are sets of role titles for this project only, because
        // every role lookup uses the same project path.
        Map memberRoleMap = new HashMap();
        // A null member list skips the role lookups, leaving the map empty.
        if (memberList != null) {
            // For each member, get the members role on this project
            for (int i = 0; i < memberList.size(); i++) {
                ProjectMemberRow member = (ProjectMemberRow) memberList.get(i);
                // One RBAC query is made for each member, so the cost grows with the number of
                // members listed.
                RoleList memberRoles = rbac.listRolesByUser(member.getUsername(), path, new UserSessionKey[]{sessionKey});

                // A HashSet stores each title once: if a member holds two roles both titled
                // "Developer", the set holds a single "Developer".
                Collection roleCollection = new HashSet();
                for (int j = 0; j < memberRoles.size(); j++) {
                    roleCollection.add(((RoleRow) memberRoles.get(j)).getTitle());
                }

                memberRoleMap.put(member.getUsername(), roleCollection);
            }
        }

        // The member list is prepared for the view under the same key that was used to load the
        // filter.
        DataListUtil.prepareDataList(request, "sfmain", MEMBER_LIST, (DataList) memberList);
        String forward = "listUsers";
        request.setAttribute(MEMBER_ROLE_MAP, memberRoleMap);
        // Marks the users tab as selected for the page's tab bar.
        request.setAttribute("selectedTab", "users");

        return findForward(mapping, forward);
    }
}
