/*
 * Collects everything a group-by-role matrix page needs for the current project and places it on
 * the request. perform fetches the global, direct and inherited role lists from the RBAC service
 * and the project's groups from the core service. For each group it then asks for that group's
 * roles on the project path and keeps their ids. It also decides whether the current user may
 * associate roles with groups. The page reads the results under the attribute names declared at
 * the end of the class.
 */
package com.jalvinex.sf.client.apps.rbac;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.rbac.service.RBACService;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.common.listing.DataListUtil;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RoleList;
import com.jalvinex.sf.server.services.access.rbac.RoleRow;
import com.jalvinex.sf.server.services.group.GroupList;
import com.jalvinex.sf.server.services.group.GroupRow;
import com.jalvinex.sf.server.types.ProjectGroupType;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.ProjectType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.tiles.ComponentContext;
import org.apache.struts.tiles.Controller;

public class GroupRoleMatrixController implements Controller
{
    /**
     * @see org.apache.struts.tiles.Controller#perform(ComponentContext, HttpServletRequest, HttpServletResponse, ServletContext)
     */
    public void perform(ComponentContext tileContext,
                        HttpServletRequest request,
                        HttpServletResponse response,
                        ServletContext servletContext)
        throws ServletException, IOException
    {
        RBACService rbac = ServiceUtil.getRBACService();
        ProjectPath projectPath = RequestUtil.getProjectPath(request);
        ProjectKey projectKey = RequestUtil.getProjectKey(request);
        UserSessionKey sessionKey = SessionManager.getUserSessionKey(request);

//      Get the list of available Global roles
        RoleList globalRoleList = rbac.listRolesByType("Global", sessionKey);
//      Get the list of direct and inherited roles.

        RoleList directRoleList = rbac.listRolesByProject(projectPath, false, sessionKey);
        RoleList inheritedRoleList = rbac.listInheritedRolesByProject(projectPath, sessionKey);
//      Get the project groups
        GroupList groupList = null;
        try
        {
            groupList = getCoreService().getProjectGroups(projectKey, sessionKey);
        }
        catch (NoSuchObjectException e)
        {
            // A missing project is rethrown as SfSystemException, so the page fails instead of
            // rendering without groups.
            throw new SfSystemException(e);
        }

        //get the group row set mapped to role row set
        Map groupRoleMap = new HashMap();
        // If getProjectGroups returns null, the map stays empty and null is later handed to
        // prepareDataList.
        if (groupList != null)
        {
            for (int i = 0; i < groupList.size(); i++)
            {
                GroupRow group = (GroupRow)groupList.get(i);
                // This is one RBAC call per group, so the cost grows with the number of project
                // groups.
                RoleList groupRoles = rbac.listRolesByGroup(group.getId(), projectPath, sessionKey);
                // A set lets the view test whether a role applies to a group by role id, and
                // duplicate role rows collapse: two rows with the same id give a set of size one.
                Collection roleCollection = new HashSet();
              for (int j = 0; j < groupRoles.size(); j++)
                {
                    roleCollection.add(((RoleRow)groupRoles.get(j)).getId());
                }
                // The map is keyed by the group's guid string, not by GroupRow or its key, so
                // lookups in the view must use the guid.
                groupRoleMap.put(group.getId().getGuid(), roleCollection);
            }
        }
        boolean canAssociateRoleGroup = false;
        // Project groups are checked with the general project-group admin permission, and ordinary
        // projects with the project admin permission.
        if (RequestUtil.isProjectGroup(request)) {
            canAssociateRoleGroup = AccessControl.hasGeneralPermission(request, ProjectGroupType.CATEGORY_ADMIN.ADMIN);
        } else {
            canAssociateRoleGroup = AccessControl.hasPermission(request, ProjectType.CATEGORY_ADMIN.ADMIN);
        }
        // Set request parameters
        request.setAttribute("canAssociateRoleGroup", canAssociateRoleGroup);
        request.setAttribute(GLOBAL_ROLE_LIST, globalRoleList);
        request.setAttribute(DIRECT_ROLE_LIST, directRoleList);
        request.setAttribute(INHERITED_ROLE_LIST, inheritedRoleList);
        // This is the total number of role columns, for example 2 global + 3 direct + 1 inherited
        // = 6, stored as an autoboxed Integer.
        request.setAttribute("NO_OF_COLUMNS", (globalRoleList.size()+directRoleList.size()+inheritedRoleList.size()));
        // The group list is registered as a paginated list under the "sfmain" module rather than
        // as a plain attribute.
        DataListUtil.prepareDataList(request, "sfmain", GROUP_LIST_PAGINATED, groupList);
        request.setAttribute(GROUP_ROLE_MAP, groupRoleMap);
    }
    private CoreService getCoreService()
    {
        return ServiceUtil.getCoreService();
    }

    /**
     * The request parameter for the list of available global roles.
     */
    public static final String GLOBAL_ROLE_LIST = "globalRoleList";

    /**
     * The values of these constants are the attribute names the page reads, so renaming one breaks
     * the lookup on the page side.
     */
    public static final String DIRECT_ROLE_LIST = "directRoleList";

    public static final String INHERITED_ROLE_LIST = "inheritedRoleList";

    public static final String GROUP_LIST_PAGINATED = "groupPaginatedList";

    public static final String GROUP_ROLE_MAP = "groupRoleMap";

}
