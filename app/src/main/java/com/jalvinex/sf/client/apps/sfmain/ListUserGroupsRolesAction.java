/*
 * Lists a project's groups together with the role titles each group holds in that project. The
 * user must hold both the project view and project info view permissions. The group list is then
 * fetched through an optional sfmain filter, and for each returned group the RBAC service is
 * queried for its roles at the project path. The GUID-to-titles map and the group data list are
 * placed on the request, filtering is enabled, and the userGroups tab is selected before
 * forwarding to listGroups.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.base.SfSystemException;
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
import com.jalvinex.sf.server.services.group.GroupList;
import com.jalvinex.sf.server.services.group.GroupListFilter;
import com.jalvinex.sf.server.services.group.GroupRow;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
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
 * Action to display list of groups for a specified project.
 * 
 *@see com.jalvinex.sf.server.types.ProjectType
 */
public class ListUserGroupsRolesAction extends AbstractAction {

    /**
     * Page attribute key for list of group.
     */
    public static final String GROUP_LIST = "groupList";

    /**
     * Key to retrieve group's role mapping
     */
    public static final String GROUP_ROLE_MAP = "groupRoleMap";

    /* (non-Javadoc)
     * @see com.jalvinex.sf.client.struts.AbstractAction#protectedExecute(org.apache.struts.action.ActionMapping, org.apache.struts.action.ActionForm, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    @Override
    public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm,
            HttpServletRequest request, HttpServletResponse response) throws NoSuchObjectException, RBACPermissionDeniedException {

        ProjectPath path = getProjectPath();
        UserSessionKey sessionKey = getSessionKey();
        
        
    	// Both checks apply to the same project path. Failing either one refuses the page before
    	// any group data is read.
    	boolean canViewProjectMembers = AccessControl.hasPermission(request, ProjectType.CATEGORY_VIEW.VIEW, path)
			&& AccessControl.hasPermission(request, ProjectType.CATEGORY_INFO.VIEW, path);
    	if(!canViewProjectMembers) throw new RBACPermissionDeniedException();

        RBACService rbac = ServiceUtil.getRBACService();

        Filter filter = null;
        // An unparsable filter adds a session message and leaves filter null, and the listing then
        // goes on with that null filter.
        try {
            FilterableCollection filterables = new GroupListFilter();
            filter = FilterManager.getFilter(request, "sfmain", "groupList", filterables);
        } catch (FilterException e) {
            SessionMessages.addSessionMessage(request, "common", "invalid.filter.error");
        }

        GroupList groupList = null;

        // A missing project becomes an unchecked SfSystemException. A bad search query only adds a
        // message and leaves groupList null.
        try {
            groupList = getCoreService().getProjectGroups(getProjectKey(), filter, new UserSessionKey[] {sessionKey});
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        } catch (SearchQuerySyntaxException e) {
            SessionMessages.addSessionMessage(request, new BundledActionMessage("ListGroupsStatusAction.error.invalid_group_list_filter"));
        }
        
        Map groupRoleMap = new HashMap();

        // With a null groupList the role map stays empty, and a null list is passed on to
        // prepareDataList.
        if (groupList != null) {
            for (int i = 0; i < groupList.size(); i++) {
                GroupRow group = (GroupRow) groupList.get(i);
                // One RBAC call is made per group, so the cost of the page grows with the number
                // of groups.
                RoleList groupRoles = rbac.listRolesByGroup(group.getId(), path, new UserSessionKey[] {sessionKey});
                // Titles go into a set, so roles sharing a title appear once, e.g. two roles both
                // titled Developer give one entry.
                Collection roleCollection = new HashSet();
                for (int j = 0; j < groupRoles.size(); j++) {
                    roleCollection.add(((RoleRow) groupRoles.get(j)).getTitle());
                }
                // Keyed by the group's GUID so the view can look up the roles for each group row.
                groupRoleMap.put(group.getId().getGuid(), roleCollection);
            }
        }

        // Ensure that filters are turned on
        FilterManager.enableFiltering(request);

        // Prepare attributes for tiles
        DataListUtil.prepareDataList(request, "sfmain", GROUP_LIST, groupList);
        request.setAttribute(GROUP_ROLE_MAP, groupRoleMap);
        request.setAttribute("selectedTab", "userGroups");
        return findForward(actionMapping, "listGroups");
    }
}
