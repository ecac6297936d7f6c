/*
 * Prepares, as a Tiles controller, the list of groups bound to a role for display. The
 * "groupSelect" request attribute picks the mode. "direct" lists the role's groups at the current
 * project path and also exposes the project's project groups. Any other value widens the lookup to
 * the project's parent paths, builds per-group title maps, drops repeated group rows and exposes
 * the result. A filter from FilterManager narrows both lookups; search and missing-object errors
 * are rethrown as SfSystemException.
 */
package com.jalvinex.sf.client.apps.rbac;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.rbac.service.RBACService;
import com.jalvinex.sf.client.common.listing.DataListUtil;
import com.jalvinex.sf.client.common.listing.FilterException;
import com.jalvinex.sf.client.common.listing.FilterManager;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.common.filter.FilterableCollection;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RoleGroupList;
import com.jalvinex.sf.server.services.access.rbac.RoleGroupListFilter;
import com.jalvinex.sf.server.services.access.rbac.RoleGroupRow;
import com.jalvinex.sf.server.services.core.DataList;
import com.jalvinex.sf.server.services.core.ProjectDO;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.RoleKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.tiles.ComponentContext;
import org.apache.struts.tiles.Controller;

/**
 * The <code>GroupRoleAssociationController</code> class is responsible for preparing the data for the listing of
 * groups associated with a role.
 */
public class GroupRoleAssociationController implements Controller {
    /**
     * The name of the group-role association data list
     */
    public static final String LIST_NAME = "roleGroupAssociationList";

    /**
     * @see org.apache.struts.tiles.Controller#perform(org.apache.struts.tiles.ComponentContext,
     *      javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, javax.servlet.ServletContext)
     */
    public void perform(ComponentContext tileContext, HttpServletRequest request, HttpServletResponse response,
            ServletContext servletContext) throws ServletException, IOException {
        String roleId = request.getParameter("roleid");
        // Echoes the role id so the listing page can build its links.
        request.setAttribute("roleid", roleId);

        RBACService rbac = ServiceUtil.getRBACService();
        // set up data list
        ProjectPath projectPath = RequestUtil.getProjectPath(request);
        ProjectKey projectKey = RequestUtil.getProjectKey(request);
        // The mode is read from a request attribute set before this controller runs, not from a
        // request parameter.
        String groupSelect = (String) request.getAttribute("groupSelect");
        request.setAttribute("groupSelect", groupSelect);
        Filter filter = null;

        try {
            FilterableCollection filterables = new RoleGroupListFilter();
            // If the filter cannot be built, an error message is queued and the lookups below run
            // with a null filter.
            filter = FilterManager.getFilter(request, "rbac", LIST_NAME, filterables);
        } catch (FilterException e) {
            SessionMessages.addSessionMessage(request, "common", "invalid.filter.error");
        }
        try {

            RoleGroupList groupList = null;
            if (groupSelect.equals("direct")) {

                // Direct mode passes null where the other mode passes the list of parent paths.
                groupList = rbac.getGroups(new RoleKey(roleId), projectPath, filter, null, new UserSessionKey[] {
                    SessionManager.getUserSessionKey(request)});
                DataListUtil.prepareDataList(request, "rbac", LIST_NAME, (DataList) groupList);

            }
            else {
                // include groups associated in the parent projects
                ProjectKey projectId = RequestUtil.getProjectKey(request);
                // Parents are resolved by the current project's guid; only their paths are kept
                // below.
                List parentProjects = getCoreService().getAllParents(projectId.getGuid(),
                        false, new UserSessionKey[] {SessionManager.getUserSessionKey(request)});

                ArrayList parentProject = new ArrayList();
                // When the project has no parents, this mode prepares nothing, so the data list
                // and map attributes stay unset.
                if (null != parentProjects && !parentProjects.isEmpty()) {
                    ProjectDO projectData = null;
                    for (int i = 0; i < parentProjects.size(); i++) {
                        projectData = (ProjectDO) parentProjects.get(i);
                        parentProject.add(projectData.getPath());

                    }

                    groupList = rbac.getGroups(new RoleKey(roleId), projectPath, filter, parentProject,
                            new UserSessionKey[] {SessionManager.getUserSessionKey(request)});
                    // The title maps are built before duplicates are removed, so they join titles
                    // from every row, repeats included.
                    Map projectNameMap = storeProjectNameAndProjectGroupMap(groupList, request);
                    groupList = removeDuplicateEntry(groupList);
                    DataListUtil.prepareDataList(request, "rbac", LIST_NAME, (DataList) groupList);
                    // In this mode projectGroupList holds the deduplicated role groups; in direct
                    // mode the same attribute holds the project's project groups from the core
                    // service.
                    request.setAttribute("projectGroupList", groupList);
                    request.setAttribute("projectNameGRoleMap", projectNameMap);
                }
            }
            DataList projectGroupList = null;
            if (groupSelect.equals("direct")) {
                projectGroupList = getCoreService().getProjectGroups(projectKey,
                        new UserSessionKey[] {SessionManager.getUserSessionKey(request)});
                request.setAttribute("projectGroupList", projectGroupList);

            }
        } catch (SearchQuerySyntaxException e) {
            // Both checked service failures are wrapped in the unchecked SfSystemException, so the
            // tile fails instead of showing a partial list.
            throw new SfSystemException(e);
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }

    }

    /**
     * Groups the rows by group guid and splits them by scope: rows whose scope starts with the
     * project groups branch path go to one pair of maps, the rest to the other. A repeated guid in
     * the same scope has its title appended with ", ". For example, two non-project-group rows for
     * guid g1 titled A and B give "A, B" under g1. The project-group titles are set as
     * projectGroupGRoleMap and the other titles are returned.
     */
    private Map storeProjectNameAndProjectGroupMap(RoleGroupList groupList, HttpServletRequest request) {
        Iterator it = groupList.iterator();
        Map projectNameMap = new HashMap();
        Map storeProjectNameMap = new HashMap();
        // projectNameMap and projectGroupMap only record which guids have been seen in each scope
        // and keep the first title; the store maps hold the joined titles.
        Map projectGroupMap = new HashMap();
        Map storePGMap = new HashMap();
        while (it.hasNext()) {

            RoleGroupRow row = (RoleGroupRow) it.next();
            if (projectNameMap.containsKey(row.getId().getGuid())
                    && !row.getScope().startsWith(ProjectPath.PROJECT_GROUPS_BRANCH.getPathString())) {
                String title = (String) storeProjectNameMap.get(row.getId().getGuid());
                storeProjectNameMap.remove(row.getId().getGuid());
                title = title + ", " + row.getTitle();
                storeProjectNameMap.put(row.getId().getGuid(), title);
            }
            else if (projectGroupMap.containsKey(row.getId().getGuid())
                    && row.getScope().startsWith(ProjectPath.PROJECT_GROUPS_BRANCH.getPathString())) {
                String title = (String) storePGMap.get(row.getId().getGuid());
                storePGMap.remove(row.getId().getGuid());
                title = title + ", " + row.getTitle();
                storePGMap.put(row.getId().getGuid(), title);
            }

            else if (!row.getScope().startsWith(ProjectPath.PROJECT_GROUPS_BRANCH.getPathString())) {
                storeProjectNameMap.put(row.getId().getGuid(), row.getTitle());
                projectNameMap.put(row.getId().getGuid(), row.getTitle());
            }
            else {
                projectGroupMap.put(row.getId().getGuid(), row.getTitle());
                storePGMap.put(row.getId().getGuid(), row.getTitle());
            }

        }
        request.setAttribute("projectGroupGRoleMap", storePGMap);

        return storeProjectNameMap;
    }

    /**
     * Keeps only the first row for each group guid and removes later rows through the iterator, so
     * the list passed in is changed in place and returned; rows g1, g2, g1 become g1, g2.
     */
    private RoleGroupList removeDuplicateEntry(RoleGroupList groupList) {

        Iterator it = groupList.iterator();
        Map dataMap = new HashMap();
        while (it.hasNext()) {

            RoleGroupRow row = (RoleGroupRow) it.next();
            if (dataMap.containsKey(row.getId().getGuid())) {
                it.remove();
            }
            else {
                dataMap.put(row.getId().getGuid(), row.getTitle());
            }

        }

        return groupList;
    }

    /**
     * Returns the core service.
     * 
     * @return the core service
     */
    private CoreService getCoreService() {
        return ServiceUtil.getCoreService();
    }
}
