package com.galroto.ctf.rbac.ejb.impl;

import com.jalvinex.sf.common.access.rbac.RBACConstants;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.QueryCombiner;
import com.jalvinex.sf.server.common.querygenerator.QueryConstants;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.clause.InClause;
import com.jalvinex.sf.server.common.querygenerator.clause.NullClause;
import com.jalvinex.sf.server.common.querygenerator.clause.OrCombiner;
import com.jalvinex.sf.server.common.querygenerator.clause.WhereElement;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.common.querygenerator.element.SQLConstant;
import com.jalvinex.sf.server.fields.sfmain.AncestorProjectFields;
import com.jalvinex.sf.server.fields.sfmain.GroupFields;
import com.jalvinex.sf.server.fields.sfmain.GroupMembershipFields;
import com.jalvinex.sf.server.fields.sfmain.RoleFields;
import com.jalvinex.sf.server.fields.sfmain.RoleGroupFields;
import com.jalvinex.sf.server.fields.sfmain.RoleUserFields;
import com.jalvinex.sf.server.services.access.rbac.RoleList;
import com.jalvinex.sf.server.services.access.rbac.RoleRow;
import com.jalvinex.sf.server.services.core.ColumnComparator;
import com.jalvinex.sf.server.services.core.DataListComparator;
import com.jalvinex.sf.server.services.core.DataListSorter;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.types.ProjectPath;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import javax.enterprise.context.Dependent;

/**
 * Builds role lists for a user or a project from role, group and project query fragments; each
 * call builds its own queries and keeps no state between calls.
 */
@Dependent
public class RoleHelperBean {

    /**
     * Returns null instead of propagating when SearchQuerySyntaxException is thrown; with no
     * filter, the delegate is called with a null filter.
     */
    public RoleList listSitewideRolesByUser(String username) {
        RoleList roleList = null;
        try {
            roleList = listSitewideRolesByUser(username, null);
        } catch (SearchQuerySyntaxException e) {
        }
        return roleList;
    }

    public RoleList listSitewideRolesByUser(String username, Filter filter)
            throws SearchQuerySyntaxException {
        RoleList roleList = null;
        // Site-wide roles are the user's direct roles on the root project path with role type
        // "Site"; group roles and the root-path alternative are both off here.
        roleList = listRolesByUser(username, ProjectPath.ROOT_PROJECT_PATH, false,
                filter, true, false);
        return roleList;
    }

    public RoleList listRolesByUser(String username, ProjectPath projectPath, boolean includeGroupRoles,
                                    Filter filter) throws SearchQuerySyntaxException {
        return listRolesByUser(username, projectPath, includeGroupRoles, filter, false, false);
    }
    
    /**
     * Direct roles come first; group roles are added only when includeGroupRoles is set. Roles
     * held with a non-null quick role user, deleted roles and roles whose status is not "A" are
     * always left out.
     */
    private RoleList listRolesByUser(String username, ProjectPath projectPath, boolean includeGroupRoles,
            Filter filter, boolean siteWideRoles, boolean includeGlobalRoles)
    throws SearchQuerySyntaxException {
    	
    	// direct roles of the user in the given project context
    	RoleUserFields roleUserFields = new RoleUserFields();
        RoleFields role = roleUserFields.role();
        Query query = RoleList.getBaseQuery(role);
        if (filter != null) {
        	query.addFilter(filter);
        }
        FieldElement quickRoleUserId = query.addMember(role.quickRoleUser().id(), "quickRoleUserId");
        FieldElement projectPathEl = query.addMember(roleUserFields.project().path(), "projectPath");
        FieldElement userNameField = query.addMember(roleUserFields.user().username(), "username");
        if (siteWideRoles) {
        	FieldElement roleType = query.getFieldElement("type");
        	query.addWhere(new EqualityClause(roleType, 0, "Site"));
        }
        query.addWhere(new EqualityClause(query.getFieldElement("deleted"), 0,
                QueryConstants.BOOLEAN_FALSE));
        query.addWhere(new NullClause(quickRoleUserId, 0));
        // also take roles held in the root project
        if (includeGlobalRoles) {
        	OrCombiner projectPathCombiner = new OrCombiner();
        	WhereElement projectPathClause = 
        		new EqualityClause(projectPathEl, 0, projectPath.getProjectPathString());
        	WhereElement globalProjectPath = 
        		new EqualityClause(query.getFieldElement("projectPathString"), 
        				0, ".");
        	projectPathCombiner.add(projectPathClause);
        	projectPathCombiner.add(globalProjectPath);
        	query.addWhere(projectPathCombiner);
        }else {
        query.addWhere(new EqualityClause(projectPathEl, 0,
                projectPath.getProjectPathString()));
        }
        query.addWhere(new EqualityClause(userNameField, 0,
                username));
        query.addWhere(new EqualityClause(query.getFieldElement("status"),
        		0, "A"));
        // Ordering in SQL is only needed when no rows will be appended; with group roles the
        // merged list is sorted again in memory below.
        if (!includeGroupRoles) {
            query.addOrderByColumn(query.getFieldElement("title"));
        }
        RoleList roleList = (RoleList) query.execute(new RoleList());

        if (includeGroupRoles) {
            GroupMembershipFields groupMembershipFields = new GroupMembershipFields();
            GroupFields groupFields = groupMembershipFields.group();
            RoleGroupFields roleGroupFields = new RoleGroupFields();
            RoleFields role2 = roleGroupFields.role();
            // Project id, title and path are selected explicitly here because this base query
            // carries no project details; the path column is also filtered on below.
            Query groupQuery = getRoleListBaseQueryWithoutProjectDetails(role2);
            FieldElement fieldElement1 = groupQuery.addMember(roleGroupFields.project().id(), "projectId");
            groupQuery.addSelect(fieldElement1);
            FieldElement fieldElement2 = groupQuery.addMember(roleGroupFields.project().title(), "projectTitle");
            groupQuery.addSelect(fieldElement2);
            FieldElement fieldElement3 = groupQuery.addMember(roleGroupFields.project().path(), "projectPathString");
            groupQuery.addSelect(fieldElement3);
            if (filter != null){
            	groupQuery.addFilter(filter);
            }
            // roles granted through groups of the user or the system group
            FieldElement gfIdEl = groupQuery.addMember(groupFields.id(), "groupId");
            FieldElement rggfIdEl = groupQuery.addMember(roleGroupFields.group().id(), "rgGroupId");
            FieldElement gUsernameField = groupQuery.addMember(groupMembershipFields.member().username(), "username2");
            FieldElement gQuickRoleUserId = groupQuery.addMember(role2.quickRoleUser().id(), "quickRoleUserId2");
            if (siteWideRoles) {
            	FieldElement roleType2 = groupQuery.addMember(role2.type(), "type");
            	groupQuery.addWhere(new EqualityClause(roleType2, 0, "Site"));
            }
            WhereElement groupMemberShipClause = new EqualityClause(gUsernameField, 0,
                    username);
            // Memberships whose member username is "system" also match, so roles granted to groups
            // that "system" belongs to apply to every user.
            WhereElement allUsersSystemGroupClause = new EqualityClause(gUsernameField,
                    0, "system");
            OrCombiner groupUserCombiner = new OrCombiner();
            groupUserCombiner.add(groupMemberShipClause);
            groupUserCombiner.add(allUsersSystemGroupClause);

            groupQuery.addWhere(groupUserCombiner);
            // Ties the membership's group to the group the role was granted to; without it every
            // role-group row would pair with every membership.
            groupQuery.addWhere(new EqualityClause(gfIdEl, 0, rggfIdEl));
            groupQuery.addWhere(new EqualityClause(groupQuery.getFieldElement("deleted"), 0,
                    QueryConstants.BOOLEAN_FALSE));
            groupQuery.addWhere(new EqualityClause(groupQuery.getFieldElement("status"), 0, "A"));
            groupQuery.addWhere(new NullClause(gQuickRoleUserId, 0));
            // Group roles are matched only on the exact given path. includeGlobalRoles has no
            // effect on this query.
            groupQuery.addWhere(new EqualityClause(groupQuery.getFieldElement("projectPathString"),
                    0, projectPath.getProjectPathString()));

            // Skipped when there are no direct roles, so no NOT IN clause with an empty id list is
            // built. Otherwise a role held both directly and through a group is returned only
            // once, as the direct row.
            if (!roleList.isEmpty()) {
                // leave out roles the user already holds directly
                ArrayList roleIds = new ArrayList();
                Iterator i = roleList.iterator();
                while (i.hasNext()) {
                    RoleRow roleRow = (RoleRow) i.next();
                    roleIds.add(roleRow.getId().getGuid());
                }

                FieldElement roleId = groupQuery.getFieldElement("id");
                InClause rolesNotInDirectRolesList = new InClause(roleId, roleIds);
                rolesNotInDirectRolesList.setNot(true);
                groupQuery.addWhere(rolesNotInDirectRolesList);
            }

            RoleList groupRoleList = (RoleList) groupQuery.execute(new RoleList());
            // Group rows are appended after the direct rows, and the whole list is then re-sorted
            // by title.
            roleList.addAll(groupRoleList);
            DataListSorter dataListSorter = new DataListSorter();
            DataListComparator titleComparator = new ColumnComparator("title", true);
            dataListSorter.addComparator(titleComparator);
            dataListSorter.sort(roleList);
        }
        return roleList;
    }

    /**
     * Defaults to direct and site-wide roles plus group roles, without inherited roles.
     */
    public RoleList listRolesByUser(String username)
    {
        return listRolesByUser(username,false, true, true);
    }

    /**
     * Runs up to four sub-queries through one combiner. Inherited user roles need
     * includeInheritedRoles; inherited group roles need both includeDirectRoles and
     * includeInheritedRoles; group roles need includeDirectRoles. The user-role query runs if
     * either includeDirectRoles or includeSiteWideRoles is set. If all flags are false, the
     * combiner gets no query.
     */
    public RoleList listRolesByUser(String username, boolean includeInheritedRoles,
                                    boolean includeSiteWideRoles, boolean includeDirectRoles) {

        QueryCombiner combiner = new QueryCombiner();
        // Rows are not collapsed, so a role reached through several paths, for example directly
        // and through a group, can appear more than once.
        combiner.setDistinct(false);

        // direct user roles inherited from ancestor projects
        if (includeInheritedRoles) {
            addInheritedRoleQueryInCombiner(username, combiner);
        }

        // group roles inherited from ancestor projects
        if (includeDirectRoles && includeInheritedRoles) {
            GroupMembershipFields groupMembershipFields = new GroupMembershipFields();
            GroupFields groupFields = groupMembershipFields.group();
            RoleGroupFields roleGroupFields = new RoleGroupFields();
            RoleFields role = roleGroupFields.role();
            Query query = RoleList.getBaseQuery(role);

            AncestorProjectFields ancestorFields = new AncestorProjectFields();
            FieldElement ancestorParentProjectId = query.addMember(ancestorFields.ancestorProject().id(), "parentProjectId");
            FieldElement ancestorParentProjectPath = query.addMember(ancestorFields.ancestorProject().path(), "parentProjectPath");
            FieldElement ancestorParentProjectDescription = query.addMember(ancestorFields
                    .ancestorProject().description(), "parentProjectDescription");
            FieldElement ancestorParentType = query.addMember(ancestorFields.parentTypeDescription(), "inheritanceType");

            FieldElement projectWithRole = query.addMember(roleGroupFields.project().id(), "project_with_role");
            FieldElement projectAccessLevel = query.addMember(roleGroupFields.project().accessLevel(),
                    "project_access_level");


            // The selects must keep the same order as in the other sub-queries (real project path,
            // id, title, description, then the four parent columns), because the combiner merges
            // them into one result shape.
            query.addSelect(query.addMember(ancestorFields.project().path(), "realProjectPath"));
            query.addSelect(query.addMember(ancestorFields.project().id(), "realProjectId"));
            query.addSelect(query.addMember(ancestorFields.project().title(), "realProjectTitle"));
            query.addSelect(query.addMember(ancestorFields.project().description(), "realProjectDescription"));
            query.addSelect(ancestorParentProjectId);
            query.addSelect(ancestorParentProjectPath);
            query.addSelect(ancestorParentProjectDescription);
            query.addSelect(ancestorParentType);




            // Joins each ancestor row to the project that holds the role, so the role is reported
            // against the descendant real project.
            query.addWhere(new EqualityClause(ancestorParentProjectId, 0,
                    projectWithRole));

            FieldElement gfIdEl = query.addMember(groupFields.id(), "groupId");
            FieldElement rggfIdEl = query.addMember(roleGroupFields.group().id(), "rgGroupId");
            FieldElement gUsernameField = query.addMember(groupMembershipFields.member().username(), "username2");
            FieldElement gQuickRoleUserId = query.addMember(role.quickRoleUser().id(), "quickRoleUserId2");

            OrCombiner userOrSystem = new OrCombiner();
            userOrSystem.add(new EqualityClause(gUsernameField, 0, username));
            userOrSystem.add(new EqualityClause(gUsernameField, 0
                    , "system"));


            query.addWhere(userOrSystem);
            query.addWhere(new EqualityClause(gfIdEl, 0, rggfIdEl));
            query.addWhere(new EqualityClause(query.getFieldElement("deleted"), 0,
                    QueryConstants.BOOLEAN_FALSE));
            query.addWhere(new EqualityClause(query.getFieldElement("status"), 0,
                    "A"));
            query.addWhere(new NullClause(gQuickRoleUserId, 0));
            // only projects that are not private, or roles that do not block inheritance
            OrCombiner projectNotPrivateOrInheriableRole = new OrCombiner();
            projectNotPrivateOrInheriableRole.add(new EqualityClause(projectAccessLevel, 1,
                    new SQLConstant(RBACConstants.DEFAULT_USER_CLASS_MEMBER.toString())));
            projectNotPrivateOrInheriableRole.add(new EqualityClause(query.getFieldElement("blockRecurse"),
                    0, QueryConstants.BOOLEAN_FALSE));
            query.addWhere(projectNotPrivateOrInheriableRole);

            combiner.addQuery(query);
        }

        //first do the direct role query and add
        if (includeDirectRoles || includeSiteWideRoles) {
            RoleUserFields roleUserFields = new RoleUserFields();
            RoleFields role = roleUserFields.role();
            Query query = RoleList.getBaseQuery(role);
            FieldElement quickRoleUserId = query.addMember(role.quickRoleUser().id(), "quickRoleUserId");
            FieldElement userNameField = query.addMember(roleUserFields.user().username(), "username");
            // Direct roles have no parent project. These null columns fill the four parent slots
            // so the row shape matches the inherited queries; the declared types follow the
            // ancestor columns, with description as a clob.
            FieldElement nullParentProject = query.addNullMember("parentProjectId", "String");
            FieldElement nullParentPath = query.addNullMember("parentProjectPath", "String");
            FieldElement nullParentDescription = query.addNullMember("parentProjectDescription", "clob");
            FieldElement nullInheritanceType = query.addNullMember("inheritanceType", "String");

            FieldElement realProjectPath = query.addMember(roleUserFields.project().path(), "realProjectPath");
            query.addSelect(realProjectPath);
            query.addSelect(query.addMember(roleUserFields.project().id(), "realProjectId"));
            query.addSelect(query.addMember(roleUserFields.project().title(), "realProjectTitle"));
            query.addSelect(query.addMember(roleUserFields.project().description(), "realProjectDescription"));
            query.addSelect(nullParentProject);
            query.addSelect(nullParentPath);
            query.addSelect(nullParentDescription);
            query.addSelect(nullInheritanceType);

            // The direct-only and site-wide-only branches test the root path "." with opposite
            // operators. With both flags set, no path test is added, so roles on every project,
            // root included, are returned.
            if (includeDirectRoles && !includeSiteWideRoles) {
                query.addWhere(new EqualityClause(realProjectPath, 1,
                        "."));
            } else if (!includeDirectRoles && includeSiteWideRoles) {
                query.addWhere(new EqualityClause(realProjectPath, 0,
                        "."));
            }

            query.addWhere(new EqualityClause(query.getFieldElement("deleted"), 0,
                    QueryConstants.BOOLEAN_FALSE));
            query.addWhere(new NullClause(quickRoleUserId, 0));
            query.addWhere(new EqualityClause(userNameField, 0,
                    username));
            query.addWhere(new EqualityClause(query.getFieldElement("status"),
                    0, "A"));

            combiner.addQuery(query);
        }

        //then the group roles
        if (includeDirectRoles) {
            GroupMembershipFields groupMembershipFields = new GroupMembershipFields();
            GroupFields groupFields = groupMembershipFields.group();
            RoleGroupFields roleGroupFields = new RoleGroupFields();
            RoleFields role = roleGroupFields.role();
            Query query = RoleList.getBaseQuery(role);
            // Same null parent columns as the user-role query, for the same row shape in the
            // combiner.
            FieldElement nullParentProject = query.addNullMember("parentProjectId", "String");
            FieldElement nullParentPath = query.addNullMember("parentProjectPath", "String");
            FieldElement nullParentDescription = query.addNullMember("parentProjectDescription", "clob");
            FieldElement nullInheritanceType = query.addNullMember("inheritanceType", "String");

            query.addSelect(query.addMember(roleGroupFields.project().path(), "realProjectPath"));
            query.addSelect(query.addMember(roleGroupFields.project().id(), "realProjectId"));
            query.addSelect(query.addMember(roleGroupFields.project().title(), "realProjectTitle"));
            query.addSelect(query.addMember(roleGroupFields.project().description(), "realProjectDescription"));
            query.addSelect(nullParentProject);
            query.addSelect(nullParentPath);
            query.addSelect(nullParentDescription);
            query.addSelect(nullInheritanceType);


            FieldElement gfIdEl = query.addMember(groupFields.id(), "groupId");
            FieldElement rggfIdEl = query.addMember(roleGroupFields.group().id(), "rgGroupId");
            FieldElement gUsernameField = query.addMember(groupMembershipFields.member().username(), "username2");
            FieldElement gQuickRoleUserId = query.addMember(role.quickRoleUser().id(), "quickRoleUserId2");

            OrCombiner userOrSystem = new OrCombiner();
            userOrSystem.add(new EqualityClause(gUsernameField, 0, username));
            userOrSystem.add(new EqualityClause(gUsernameField, 0
                    , "system"));


            // Unlike the inherited group query, this query has no project-path or access-level
            // restriction, so group roles on every project, root included, are returned.
            query.addWhere(userOrSystem);
            query.addWhere(new EqualityClause(gfIdEl, 0, rggfIdEl));
            query.addWhere(new EqualityClause(query.getFieldElement("deleted"), 0,
                    QueryConstants.BOOLEAN_FALSE));
            query.addWhere(new EqualityClause(query.getFieldElement("status"), 0, "A"));
            query.addWhere(new NullClause(gQuickRoleUserId, 0));
            combiner.addQuery(query);
        }

        RoleList roleList = executeAndSort(combiner);
        return roleList;
    }

    /**
     * Adds the user's own roles on ancestor projects, reported against each descendant project. A
     * role is kept if the holding project's access level differs from DEFAULT_USER_CLASS_MEMBER,
     * or if the role's blockRecurse is false.
     */
    private void addInheritedRoleQueryInCombiner(String username, QueryCombiner combiner) {
        RoleUserFields roleUserFields = new RoleUserFields();
        RoleFields role = roleUserFields.role();
        Query query = RoleList.getBaseQuery(role);
        FieldElement quickRoleUserId = query.addMember(role.quickRoleUser().id(), "quickRoleUserId");
        FieldElement userNameField = query.addMember(roleUserFields.user().username(), "username");
        
        AncestorProjectFields ancestorFields = new AncestorProjectFields();
        FieldElement ancestorParentProjectId = query.addMember(ancestorFields.ancestorProject().id(), "parentProjectId");
        FieldElement ancestorParentProjectPath = query.addMember(ancestorFields.ancestorProject().path(), "parentProjectPath");
        FieldElement ancestorParentProjectDescription = query.addMember(ancestorFields
                .ancestorProject().description(), "parentProjectDescription");
        FieldElement ancestorParentType = query.addMember(ancestorFields.parentTypeDescription(), "inheritanceType");

        FieldElement projectWithRole = query.addMember(roleUserFields.project().id(), "project_with_role");
        FieldElement projectAccessLevel = query.addMember(roleUserFields.project().accessLevel(),
                "project_access_level");


        query.addSelect(query.addMember(ancestorFields.project().path(), "realProjectPath"));
        query.addSelect(query.addMember(ancestorFields.project().id(), "realProjectId"));
        query.addSelect(query.addMember(ancestorFields.project().title(), "realProjectTitle"));
        query.addSelect(query.addMember(ancestorFields.project().description(), "realProjectDescription"));
        query.addSelect(ancestorParentProjectId);
        query.addSelect(ancestorParentProjectPath);
        query.addSelect(ancestorParentProjectDescription);
        query.addSelect(ancestorParentType);
        
        query.addWhere(new EqualityClause(ancestorParentProjectId, 0, 
        		projectWithRole));
        query.addWhere(new EqualityClause(query.getFieldElement("deleted"),
                0, QueryConstants.BOOLEAN_FALSE));
        query.addWhere(new NullClause(quickRoleUserId, 0));
        query.addWhere(new EqualityClause(userNameField, 0, username));
        query.addWhere(new EqualityClause(query.getFieldElement("status"),
                0, "A"));
        // only projects that are not private, or roles that do not block inheritance
        OrCombiner projectNotPrivateOrInheriableRole = new OrCombiner();
        projectNotPrivateOrInheriableRole.add(new EqualityClause(projectAccessLevel, 1,
                new SQLConstant(RBACConstants.DEFAULT_USER_CLASS_MEMBER.toString())));
        projectNotPrivateOrInheriableRole.add(new EqualityClause(query.getFieldElement("blockRecurse"),
                0, QueryConstants.BOOLEAN_FALSE));
        query.addWhere(projectNotPrivateOrInheriableRole);
        combiner.addQuery(query);
    }

    /**
     * The combined rows come back in sub-query order. Sorting by title is the only ordering the
     * callers get.
     */
    private RoleList executeAndSort(QueryCombiner combiner) {
        RoleList roleList = (RoleList) combiner.execute(new RoleList());

        //finally, sort the data set
        Collections.sort(roleList, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                // String.compareTo makes the order case-sensitive. Collections.sort is stable, so
                // rows with equal titles keep their combiner order.
                return ((RoleRow) o1).getTitle().compareTo(((RoleRow) o2).getTitle());
            }
        });
        return roleList;
    }

    /* Requestable Roles */

    public RoleList listRequestableRolesByProject(ProjectPath projectPath) {
        // Merges three independent queries: requestable roles of the project itself, requestable
        // roles inherited from its parents, and requestable roles of type "Global". Nothing is
        // removed when the same role appears in more than one of them.
        Query requestableRolesQuery = getQueryForUserRolesByProject(projectPath);

        requestableRolesQuery.addWhere(new EqualityClause(
                requestableRolesQuery.getFieldElement("requestable"),
                0, QueryConstants.BOOLEAN_TRUE));

        // select requestable roles available in current project
        RoleList rolesList = (RoleList) requestableRolesQuery.execute(new RoleList());

        //Getting list of roles from parent projects
        Query requestableRolesFromParentQuery = getQueryForInheritedUserRolesByProject(projectPath);

        requestableRolesFromParentQuery.addWhere(new EqualityClause(
                requestableRolesFromParentQuery.getFieldElement("requestable"),
                0, QueryConstants.BOOLEAN_TRUE));

        // select requestable roles available in parent's projects
        RoleList inheritedRolesList = (RoleList) requestableRolesFromParentQuery.execute(new RoleList());

        //getting list of global roles
        Query requestableGlobalRolesQuery =  getQueryForRolesByType("Global");

        requestableGlobalRolesQuery.addWhere(new EqualityClause(
                requestableGlobalRolesQuery.getFieldElement("requestable"),
                0, QueryConstants.BOOLEAN_TRUE));

        // Global roles are not tied to projectPath; the same rows are returned for every project.
        RoleList globalRolesList = (RoleList) requestableGlobalRolesQuery.execute(new RoleList());

        // Own roles first, then inherited, then global. The title sort below fixes the final
        // order.
        rolesList.addAll(inheritedRolesList);
        rolesList.addAll(globalRolesList);

        //finally, sort the data set
        DataListSorter dataListSorter = new DataListSorter();
        DataListComparator titleComparator = new ColumnComparator("title", true);
        dataListSorter.addComparator(titleComparator);
        dataListSorter.sort(rolesList);

        return rolesList;
    }
}
