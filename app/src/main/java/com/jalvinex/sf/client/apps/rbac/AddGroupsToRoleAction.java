package com.jalvinex.sf.client.apps.rbac;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.group.service.GroupService;
import com.galroto.ctf.rbac.service.RBACService;
import com.jalvinex.sf.client.common.BundledActionMessage;
import com.jalvinex.sf.client.common.ListSelectUtil;
import com.jalvinex.sf.client.common.WidgetParams;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.common.listing.DataListUtil;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.common.access.rbac.RBACConstants;
import com.jalvinex.sf.common.filter.FilterAndCombiner;
import com.jalvinex.sf.common.filter.StringFilter;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.access.rbac.RoleDO;
import com.jalvinex.sf.server.services.access.rbac.RoleNotFoundException;
import com.jalvinex.sf.server.services.core.ProjectDO;
import com.jalvinex.sf.server.services.group.GroupDO;
import com.jalvinex.sf.server.services.group.GroupList;
import com.jalvinex.sf.server.services.group.GroupListFilter;
import com.jalvinex.sf.server.services.group.GroupRow;
import com.jalvinex.sf.server.services.search.OverlyVagueSearchQueryException;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.types.GroupKey;
import com.jalvinex.sf.server.types.ProjectGroupType;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.RoleKey;
import com.jalvinex.sf.server.types.RoleType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * It allows you to add groups to a role, and it must perform additional
 * role-based permission checking.
 */
public class AddGroupsToRoleAction extends AbstractAction {
    //~ Member Variables ///////////////////////////////////////////////////////////////////////////////////////////////
    public static final String LIST_NAME = "roleGroupAssociationList";

    //~ Methods ////////////////////////////////////////////////////////////////////////////////////////////////////////
    /**
     * Searches for and add groups to a role.
     *
     * @param actionMapping  The ActionMapping used to select this instance
     * @param actionForm     The <code>AddGroupForm</code> object for this action
     * @param httpServletRequest   HttpServletRequest object
     * @param httpServletResponse HttpServletResponse object
     * @return the forward to render next
     * @throws com.jalvinex.sf.server.services.search.OverlyVagueSearchQueryException
     *          Exception thrown when a search is too vague to run
     * @throws com.jalvinex.sf.server.services.search.SearchQuerySyntaxException
     *          Illegal syntax for a search query
     * @throws com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException
     *          The user lacks permission
     */
    @Override
    public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm,
                                             HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse)
            throws OverlyVagueSearchQueryException, SearchQuerySyntaxException, RBACPermissionDeniedException, RoleNotFoundException, NoSuchObjectException {

        // Echoed back to the request so every forward, including the error ones, keeps the role
        // id.
        String roleId = httpServletRequest.getParameter("roleid");
        httpServletRequest.setAttribute("roleid", roleId);

        GroupService grpService = ServiceUtil.getGroupService();
        RBACService rbac = ServiceUtil.getRBACService();

        // Get the role data, and put its title in the request.
        RoleDO role = rbac.getRole(new RoleKey(roleId), new UserSessionKey[]{getSessionKey()});
        String roleTitle = role.getTitle();
        httpServletRequest.setAttribute("roleTitle", roleTitle);

        // check if the user has permissions for this operation in the order of
        // group scope first and then based on the scope associated with the
        // given roleId
        boolean directRole = getProjectPath().getPathString()
                .equals(role.getCreatedInProject().getProjectPathString()) && ("Project".equals(role.getType()));

        // Assume the role is global if it is not a direct role of the current project
        boolean isProjectGroup = RequestUtil.isProjectGroup(httpServletRequest);
        // Checks are tried in this order. Project-group requests need project-group admin. A
        // direct role needs admin on that specific role. Anything else needs general role admin.
        if (isProjectGroup) {
            checkGeneralPermission(getProjectPath(), ProjectGroupType.CATEGORY_ADMIN.ADMIN);
        } else if (directRole) {
            AccessControl.checkPermission(httpServletRequest, RoleType.CATEGORY_ADMIN.ADMIN, role.key());
        } else {
            AccessControl.checkGeneralPermission(httpServletRequest, RoleType.CATEGORY_ADMIN.ADMIN);
        }

        httpServletRequest.setAttribute("isProjectGroup", Boolean.valueOf(isProjectGroup));

        ProjectPath projectPath = getProjectPath();
        AddGroupForm form = (AddGroupForm) actionForm;

        // trimToEmpty turns null into "", so the emptiness test below never sees null.
        String searchString = StringUtils.trimToEmpty(getParamValue(httpServletRequest, form, "searchString"));
        String pageNum = getParamValue(httpServletRequest, form, "_pagenum");

        WidgetParams.registerParameter(httpServletRequest, "searchString");

        // A null action falls to the initial prompt. The literal-first equals calls keep null from
        // throwing.
        String action = null;
        if (isSubmitted()) {
            action = getSubmittedValue();
        } else if (!StringUtil.isEmpty(searchString) || !StringUtil.isEmpty(pageNum)) {
            action = "search";
        }

        try {
            if ("search".equals(action)) {
                // Go to the search results page
                putGroupSearchResultsIntoRequest(httpServletRequest, searchString, role);
                return actionMapping.findForward("list");
            } else if ("groups".equals(action)) {
                // Check that the user selected at least one group
                String[] groupIDs = ListSelectUtil.getSelectedItems(httpServletRequest);
                // With nothing selected, the search runs again so the list redraws with the error.
                if (groupIDs.length == 0) {
                    SessionMessages.addSessionMessage(httpServletRequest, "add_group_list.message.noneSelected.error");
                    putGroupSearchResultsIntoRequest(httpServletRequest, searchString, role);
                    return actionMapping.findForward("list");
                } else {
                    // add each selected group to the role
                    for (int i = 0; i < groupIDs.length; i++) {
                        // Groups are added one at a time. A group already in the role is skipped
                        // silently and gets no message. A NoSuchObjectException stops the loop and
                        // is wrapped below, and groups added before it stay added.
                        try {
                            rbac.addGroup(new GroupKey(groupIDs[i]), new RoleKey(roleId), projectPath,
                                    new UserSessionKey[]{getSessionKey()});

                            // give the user a global message indicating that the group was added to the role.
                            GroupDO groupDO = grpService.getGroupData(new GroupKey(groupIDs[i]), new UserSessionKey[]{getSessionKey()});
                            // A success message is added only for groups actually added in this
                            // submit.
                            SessionMessages.addSessionMessage(httpServletRequest, new BundledActionMessage("AddGroupsToRoleAction.success", "rbac", groupDO.getFullName()));
                        } catch (ObjectAlreadyExistsException e) {
                            // groups already assigned to the role are skipped
                        }
                    }

                    // go to the page for the role they just added groups to.
                    Map params = new HashMap();
                    // Opens the role page on its groups tab for the role just changed.
                    params.put("selectedTab", "groups");
                    params.put("roleid", roleId);
                    params.put("roleTitle", roleTitle);
                    return findForward(actionMapping, "roles", params);
                }
            } else {
                // Render the initial prompt
                return actionMapping.findForward("search");
            }
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }
    }

    private String getParamValue(HttpServletRequest request, AddGroupForm form, String paramName) {
        String searchString = request.getParameter(paramName);

        if (StringUtil.isEmpty(searchString) && "searchString".equals(paramName)) {
            return form.getSearchString();
        } else {
            return searchString;
        }
    }

    /**
     * Search all groups based on the search string entered by the user
     *
     * @param httpServletRequest <code>HttpServletRequest</code> object
     * @param searchString       The string entered by the user for searching groups
     */
    private void putGroupSearchResultsIntoRequest(HttpServletRequest httpServletRequest, String searchString, RoleDO role)
            throws SearchQuerySyntaxException, NoSuchObjectException {

        GroupService grpService = ServiceUtil.getGroupService();
        RBACService rbac = ServiceUtil.getRBACService();

        FilterAndCombiner filter = new FilterAndCombiner();
        // This filter is also applied to the role's own groups below, so groupRoleMap holds only
        // groups that match the search term.
        filter.add(StringFilter.newContainsFilter(GroupListFilter.FULL_NAME, searchString));

        GroupList<GroupRow> groupList = grpService.listGroups(filter, new UserSessionKey[]{getSessionKey()});
        DataListUtil.prepareDataList(httpServletRequest, "sfmain", "groupList", groupList);

        // Groups already holding this role in the current project, mapped to full name so the list
        // page can mark them.
        GroupList<GroupRow> groupRoleList = (GroupList) rbac.getGroups(role.key(), getProjectPath(), filter, null, new UserSessionKey[]{getSessionKey()});
        HashMap<GroupKey, String> groupRoleMap = new HashMap<GroupKey, String>();
        Iterator<GroupRow> it = groupRoleList.iterator();
        while (it.hasNext()) {
            GroupRow groupRow = it.next();
            groupRoleMap.put(groupRow.getId(), groupRow.getFullName());


        }
        httpServletRequest.setAttribute("groupRoleMap", groupRoleMap);

        // Get the parent projects
        boolean canHaveInheritedGroups = false;
        ArrayList<ProjectDO> parentProjects = new ArrayList(getCoreService().getAllParents(getProjectKey().getGuid(), false, new UserSessionKey[]{getSessionKey()}));
        ArrayList<ProjectPath> parentProjectsPath = new ArrayList();


        if (parentProjects != null) {
            // collect the paths of the parent projects
            Iterator<ProjectDO> it1 = parentProjects.iterator();
            while (it1.hasNext()) {
                ProjectDO projectDO = it1.next();
                parentProjectsPath.add(projectDO.getPath());
            }
            // When the role does not block recursion, inherited groups always apply. When it does,
            // they apply only if the project's access level is not the default member class.
            if (!role.getBlockRecurse()) {
                canHaveInheritedGroups = true;
            } else {
                // recursion is blocked: inherited groups apply only if the project
                // access level is not the member class
                int projectAccess = getAccessControlService().getProjectAccessLevel(getProjectKey(), new UserSessionKey[]{getSessionKey()});
                if (projectAccess != RBACConstants.DEFAULT_USER_CLASS_MEMBER.intValue()) {
                    canHaveInheritedGroups = true;
                }
            }

            if (canHaveInheritedGroups) {

                // No filter is passed here, so inherited assignments from every parent path are
                // found whatever the search term.
                GroupList<GroupRow> groupRoleProjectList = (GroupList) rbac.getGroups(role.key(), getProjectPath(), null, parentProjectsPath, new UserSessionKey[]{getSessionKey()});
                HashMap<GroupKey, String> groupRoleProjectMap = new HashMap<GroupKey, String>();
                Iterator<GroupRow> iterator = groupRoleProjectList.iterator();
                while (iterator.hasNext()) {
                    GroupRow groupRow = iterator.next();
                    // The value is a fixed marker, not a name. The view only needs to know that
                    // the group is inherited.
                    groupRoleProjectMap.put(groupRow.getId(), "InheritedGroup");
                }
                // Set only when inheritance is possible, so the view must allow for this attribute
                // being absent.
                httpServletRequest.setAttribute("groupRoleProjectMap", groupRoleProjectMap);
            }
        }
    }

}
