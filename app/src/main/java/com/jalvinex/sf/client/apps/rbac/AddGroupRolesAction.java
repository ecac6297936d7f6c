package com.jalvinex.sf.client.apps.rbac;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.group.service.GroupService;
import com.galroto.ctf.rbac.service.RBACService;
import com.jalvinex.sf.client.common.ListSelectUtil;
import com.jalvinex.sf.client.common.listing.DataListUtil;
import com.jalvinex.sf.client.common.listing.FilterManager;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.common.listing.DataListSortOrder;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.access.rbac.RoleDO;
import com.jalvinex.sf.server.services.access.rbac.RoleList;
import com.jalvinex.sf.server.services.access.rbac.RoleNotFoundException;
import com.jalvinex.sf.server.services.core.ColumnComparator;
import com.jalvinex.sf.server.services.core.DataList;
import com.jalvinex.sf.server.services.core.DataListComparator;
import com.jalvinex.sf.server.services.core.DataListSorter;
import com.jalvinex.sf.server.services.group.GroupDO;
import com.jalvinex.sf.server.types.GroupKey;
import com.jalvinex.sf.server.types.ProjectGroupType;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.ProjectType;
import com.jalvinex.sf.server.types.RoleKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Add role assignments for the selected group.
 */
public class AddGroupRolesAction extends AbstractAction {
    private static final String ROLE_LIST = "roleList";

    //~ Methods ////////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm,
                                             HttpServletRequest request, HttpServletResponse response)
            throws RoleNotFoundException, RBACPermissionDeniedException, ObjectAlreadyExistsException, NoSuchObjectException {
        GroupService grpService = ServiceUtil.getGroupService();
        RBACService rbac = ServiceUtil.getRBACService();

        // Permission is checked before the form is read or any role is changed.
        checkPermission(request);
        AddGroupRolesForm form = (AddGroupRolesForm) actionForm;

        if (isSubmitted()) {
            UserSessionKey sessionKey = getSessionKey();
            ProjectPath projectPath = getProjectPath();
            // On submit the group id comes from the form, not from the selectedGroupId parameter
            // used on first entry.
            String groupId = form.getGroupId();

            // Add the single group to each selected role
            String[] roles = ListSelectUtil.getSelectedItems(request);
            // Each selected role gets the group in the current project.
            // ObjectAlreadyExistsException is not caught here, so a role that already has the
            // group ends the loop, and roles handled before it stay assigned. An empty selection
            // assigns nothing but still shows the success message.
            for (int i = 0; i < roles.length; i++) {
                String role = roles[i];

                // get the RoleDO object
                RoleDO roleData = rbac.getRole(new RoleKey(role), new UserSessionKey[]{sessionKey});

                // pass in the group key and role key
                rbac.addGroup(new GroupKey(groupId), roleData.getId(), projectPath,
                        new UserSessionKey[]{sessionKey});
            }

            // give the user a global message indicating that the group was added.
            GroupDO group = grpService.getGroupData(new GroupKey(groupId), new UserSessionKey[]{getSessionKey()});
            // One message per submit, naming the group rather than each role.
            SessionMessages.addSessionMessage(request, "rbac", "add_group.groupAdded", group.getFullName());

            String action = getSubmittedValue();
            // Read before clearing, because clearing drops the submitted value.
            clearSubmitted();

            // if they clicked finish and add another, go back to the beginning
            if ("finishandanother".equals(action)) {
                // A value other than these two falls through and redisplays the form.
                return findForward(actionMapping, "start-over");
            } else if ("finish".equals(action)) {
                return findForward(actionMapping, "finish");
            }

            // otherwise show the form again
            return findForward(actionMapping, "form");
        }

        // They haven't submitted anything, they're just entering the page, so initialize
        // the form on the page.
        String groupId = request.getParameter("selectedGroupId");
        // The parameter from AddGroupAction wins. When it is empty, the form's id is used, e.g.
        // when the page is reached again without the parameter.
        if (StringUtil.isEmpty(groupId)) {
            groupId = form.getGroupId();
        }

        // Get the group data and put its name in the request.
        GroupDO group = grpService.getGroupData(new GroupKey(groupId), new UserSessionKey[]{getSessionKey()});
        request.setAttribute("fullName", group.getFullName());

        // Get the project and global roles, sorted by title
        RoleList roleList = rbac.listRolesByProject(getProjectPath(), true, new UserSessionKey[]{getSessionKey()});
        // Roles of type "Global" are offered alongside the project's own roles.
        RoleList globalRoleList = rbac.listRolesByType("Global", new UserSessionKey[]{getSessionKey()});

        // addAll changes roleList itself. Sorting after the merge interleaves project and global
        // roles by title.
        roleList.addAll(globalRoleList);
        DataListSorter dataListSorter = new DataListSorter();
        DataListComparator comparator = new ColumnComparator("title", DataListSortOrder.ASCENDING);
        dataListSorter.addComparator(comparator);
        dataListSorter.sort((DataList) roleList);
        Map comparatorMap = new HashMap();
        // The projectTitle column is sorted by the named comparator class, with the current
        // project path as its single argument.
        comparatorMap.put("projectTitle", new Object[]{"com.jalvinex.sf.server.services.access.rbac.RoleComparator", new String[]{this.getProjectPath().getProjectPathString()}});

        // Prepare the list for the jsp
        DataListUtil.prepareDataList(request, "rbac", "roleList", (DataList) roleList, comparatorMap);
        FilterManager.disableFiltering(request);
        // Put back in the request so the page can post the id and the submit branch can read it
        // from the form.
        request.setAttribute("selectedGroupId", groupId);
        return findForward(actionMapping, "form");
    }

    /**
     * This checks general permission on the project, to determine whether the user
     * is allowed to assign roles to a group
     *
     * @param request
     * @throws RBACPermissionDeniedException
     */
    private void checkPermission(HttpServletRequest request)
            throws RBACPermissionDeniedException {
        // isProjectGroup is set only when true. Unlike AddGroupAction, a normal project needs full
        // project admin here, not just manage-membership.
        if (RequestUtil.isProjectGroup(request)) {
            request.setAttribute("isProjectGroup", Boolean.valueOf(true));
            checkGeneralPermission(getProjectPath(), ProjectGroupType.CATEGORY_ADMIN.ADMIN);
        } else {
            checkGeneralPermission(getProjectPath(), ProjectType.CATEGORY_ADMIN.ADMIN);
        }
    }

}
