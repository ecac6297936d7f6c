/*
 * Builds a per-project view of the roles a named user holds, after checking that the caller may
 * see them. execute first gathers candidate projects through getProjectListForUser, but only when
 * no Roles filter is set. It then fetches role rows through getListWithFilters and groups them by
 * real project guid into ProjectRoleInfo entries, each carrying its own deduplicated RoleInfo
 * list. Projects where the user has no role are appended, and the combined list is sorted and
 * paged. The request's filter map is shared state: the Roles check in execute must run before
 * getListWithFilters, which removes that entry.
 */
package com.galroto.ctf.saturn.client.apps.users;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.rbac.service.RBACService;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.galroto.ctf.saturn.client.apps.comparators.FilterHelper;
import com.galroto.ctf.saturn.client.apps.comparators.PaginationHelper;
import com.galroto.ctf.saturn.client.apps.comparators.SortHelper;
import com.galroto.ctf.saturn.client.apps.permission.users.GetUserRolesListPermission;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.access.rbac.RoleList;
import com.jalvinex.sf.server.services.access.rbac.RoleRow;
import com.jalvinex.sf.server.services.core.ProjectList;
import com.jalvinex.sf.server.services.core.ProjectRow;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

@Dependent
public class GetUserRolesList
        implements
        Command<GetUserRolesListRequest, GetUserRolesListResponse> {

    @Inject
    private GetUserRolesListPermission mGetUserRolesListPermission;

    /**
     * The helpers are injected with wildcard type arguments, so execute casts them to raw types to
     * call them.
     */
    @Inject
    private SortHelper<?, ProjectRoleInfo, ?, ?> mSortHelper;

    @Inject
    private FilterHelper<?, RoleRow, ?, ?> mFilterHelper;

    @Inject
    private PaginationHelper mPaginationHelper;

    @Inject
    private CoreService coreService;

    @Override
    public Class<GetUserRolesListRequest> getInputClass() {
        return GetUserRolesListRequest.class;
    }

    @Override
    public GetUserRolesListResponse execute(UserSessionKey sessionKey,
            UserDO currentUserData,
            GetUserRolesListRequest input,
            Session session) {
        // When the permission check for the target username fails, the method returns null instead
        // of a response, so callers must handle a null result.
        if (!mGetUserRolesListPermission.get(sessionKey,
                currentUserData,
                input.getUsername())) {
            return null;
        }
        ProjectList<ProjectRow> projectsList = null;
        String roleFilter = UserRoleField.Roles.getFieldName();
        // With a Roles filter, no project list is fetched and only projects where the user has a
        // matching role appear. Without one, every visible project and project group is included
        // as well, with or without roles.
        if (!((FilterHelper) mFilterHelper).isPresentInFilter(input.getFilter(), roleFilter)) {
            projectsList = getProjectListForUser(sessionKey,
                    currentUserData,
                    input.getUsername(),
                    ((FilterHelper) mFilterHelper).filter(input.getFilter()));
        } else {
            projectsList = new ProjectList<ProjectRow>();
        }

        // This must come after the Roles check above, because getListWithFilters removes the Roles
        // entry from the request's filter map.
        RoleList<RoleRow> roleList = getListWithFilters(input, sessionKey);

        // Both maps are keyed by the real project guid. The inner map of rolesPerProject is keyed
        // by role guid, so a role reached through several routes yields one RoleInfo.
        Map<String, ProjectRoleInfo> projectRolesMap = new HashMap<String, ProjectRoleInfo>();
        Map<String, Map<String, RoleInfo>> rolesPerProject = new HashMap<String, Map<String, RoleInfo>>();

        for (RoleRow row : roleList) {
            String guid = row.getRealProjectId().getGuid();
            ProjectRoleInfo projectRoleInfo = projectRolesMap.get(guid);
            if (projectRoleInfo == null) {
                projectRoleInfo = new ProjectRoleInfo();
                projectRolesMap.put(guid, projectRoleInfo);
                // Path "." is the site-wide scope; such entries get only a type, with no title,
                // description or path.
                if (row.getRealProjectPath().equals(".")) {
                    projectRoleInfo.setType(ProjectType.SiteWide);

                } else if (row.getRealProjectPath()
                        .startsWith(ProjectPath.PROJECT_GROUPS_BRANCH.getPathString()
                                + ".")) {
                    // Paths under the project groups branch (its path string plus ".") mark a
                    // project group; any other path is a plain project.
                    projectRoleInfo.setTitle(row.getRealProjectTitle());
                    projectRoleInfo.setDescription(row.getRealProjectDescription());
                    projectRoleInfo.setPath(row.getRealProjectPath());
                    projectRoleInfo.setType(ProjectType.ProjectGroup);
                } else {
                    projectRoleInfo.setTitle(row.getRealProjectTitle());
                    projectRoleInfo.setDescription(row.getRealProjectDescription());
                    projectRoleInfo.setPath(row.getRealProjectPath());
                    projectRoleInfo.setType(ProjectType.Project);
                }
            }
            Map<String, RoleInfo> roles = rolesPerProject.get(guid);
            if (roles == null) {
                roles = new HashMap<String, RoleInfo>();
                rolesPerProject.put(guid, roles);
            }
            // Example: a role held directly and also inherited from a parent on the same project
            // arrives as two rows with the same role guid. The second row finds the existing
            // RoleInfo and only adds to its types, giving {Project, ParentProject}.
            RoleInfo roleInfo = roles.get(row.getId().getGuid());
            if (roleInfo == null) {
                roleInfo = new RoleInfo();
                roles.put(row.getId().getGuid(), roleInfo);
                roleInfo.setName(row.getTitle());
                roleInfo.setRoleId(row.getId().getGuid());
            }
            Set<RoleType> roleTypes = roleInfo.getTypes();
            if (roleTypes == null) {
                roleTypes = new HashSet<RoleType>();
                roleInfo.setTypes(roleTypes);
            }
            // The parent path tells how the role reaches the project: null means assigned on the
            // project itself, a path under the groups branch means through a project group, and
            // anything else means inherited from a parent project.
            if (row.getParentProjectPath() == null) {
                roleTypes.add(RoleType.Project);
            } else if (row.getParentProjectPath()
                    .startsWith(ProjectPath.PROJECT_GROUPS_BRANCH.getPathString()
                            + ".")) {
                roleTypes.add(RoleType.ProjectGroup);
            } else {
                roleTypes.add(RoleType.ParentProject);
            }
        }

        for (Map.Entry<String, Map<String, RoleInfo>> entry : rolesPerProject.entrySet()) {
            // Every key in rolesPerProject was also put into projectRolesMap in the same loop
            // iteration, so this get never returns null.
            projectRolesMap.get(entry.getKey())
                    .setRoles(new ArrayList<RoleInfo>(entry.getValue()
                            .values()));
        }

        GetUserRolesListResponse result = new GetUserRolesListResponse();
        List<ProjectRoleInfo> listOfProjectRoleInfo = new ArrayList<ProjectRoleInfo>(projectRolesMap.values());
        for (ProjectRow projectRow : projectsList) {
            // Only projects with no role entry are added, so each project guid appears once in the
            // list; the sort below settles the final order.
            if (!projectRolesMap.containsKey(projectRow.getId()
                    .getGuid())) {
                ProjectRoleInfo projectRoleInfo = new ProjectRoleInfo();

                projectRoleInfo.setPath(projectRow.getTitle());
                projectRoleInfo.setDescription(projectRow.getDescription());
                // Role-less entries are never given the SiteWide type; the same groups-branch
                // prefix test picks ProjectGroup.
                if (projectRow.getPath()
                        .getPathString()
                        .startsWith(ProjectPath.PROJECT_GROUPS_BRANCH.getPathString()
                                + ".")) {
                    projectRoleInfo.setType(ProjectType.ProjectGroup);
                } else {
                    projectRoleInfo.setType(ProjectType.Project);
                }

                projectRoleInfo.setTitle(projectRow.getTitle());
                projectRoleInfo.setPath(projectRow.getProjectPathString());
                listOfProjectRoleInfo.add(projectRoleInfo);
            }
        }
        ((SortHelper) mSortHelper).sort(listOfProjectRoleInfo, input.getSort());
        // The count is taken before paging, so it gives the total number of entries rather than
        // the page size.
        result.setCount(listOfProjectRoleInfo.size());
        result.setProjectRoleInfoList(mPaginationHelper.getPaginatedList(input.getOffSet(),
                input.getLimit(),
                listOfProjectRoleInfo));
        return result;
    }

    /**
     * Combines the projects and project groups visible for username. A permission denial on either
     * call is swallowed, leaving that list as the empty one created here. An invalid username is
     * also swallowed and returns whatever was collected so far, while a search syntax error is
     * rethrown as SfSystemException.
     */
    private ProjectList<ProjectRow> getProjectListForUser(final UserSessionKey sessionKey,
            final UserDO currentUserData,
            final String username,
            final Filter filter) {
        ProjectList<ProjectRow> projectsList = new ProjectList<ProjectRow>();
        ProjectList<ProjectRow> projectGroupsList = new ProjectList<ProjectRow>();
        final String currentUserName = currentUserData.getUsername();
        try {
            try {
                projectsList = coreService.getProjectListForUser(currentUserName,
                        username,
                        false,
                        filter,
                        true,
                        sessionKey);
            } catch (RBACPermissionDeniedException e) {
                // Ignore
            }
            try {
                projectGroupsList = coreService.getProjectGroupsListForUser(currentUserName,
                        username,
                        false,
                        filter,
                        true,
                        sessionKey);
            } catch (RBACPermissionDeniedException e) {
                // Ignore
            }
            // Groups are merged into projectsList only when both lists are non-null; otherwise
            // projectsList is returned as it stands.
            if (projectsList != null && projectGroupsList != null) {
                for (ProjectRow projectGroupRow : projectGroupsList) {
                    projectsList.add(projectGroupRow);
                }
            }
        } catch (SearchQuerySyntaxException e) {
            throw new SfSystemException(e);
        } catch (InvalidUsernameException e) {
            // ignore
        }
        return projectsList;
    }

    /**
     * Turns the Roles filter into the three inclusion flags for listRolesByUser and applies the
     * other filter fields to the returned rows. Without a Roles entry all three kinds are
     * included. With one, a kind is included only if its key string is listed; for example
     * ["directRoles"] gives direct roles only, and an empty list excludes all three.
     */
    private RoleList<RoleRow> getListWithFilters(GetUserRolesListRequest input,
            UserSessionKey sessionKey) {

        // defaults
        boolean includeInheritedRoles = true;
        boolean includeSiteWideRoles = true;
        boolean includeDirectRoles = true;

        RBACService rbac = ServiceUtil.getRBACService();
        if (input.getFilter()
                .get(UserRoleField.Roles) != null) {
            @SuppressWarnings("unchecked")
            List<String> values = (List<String>) input.getFilter()
                    .get(UserRoleField.Roles)
                    .getValue();
            includeDirectRoles = values.contains("directRoles");
            includeInheritedRoles = values.contains("inheritedRoles");
            includeSiteWideRoles = values.contains("siteWideRoles");
            // The entry is removed so the generic filter step below sees only the other fields;
            // this changes the caller's request object.
            input.getFilter()
                    .remove(UserRoleField.Roles);
        }

        RoleList<RoleRow> roleList = rbac.listRolesByUser(input.getUsername(),
                includeInheritedRoles,
                includeSiteWideRoles,
                includeDirectRoles,
                sessionKey);

        // Apply the remaining filters
        ((FilterHelper) mFilterHelper).filter(input.getFilter(), roleList);

        return roleList;
    }
}
