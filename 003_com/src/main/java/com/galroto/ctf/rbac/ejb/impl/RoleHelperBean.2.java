package com.galroto.ctf.rbac.ejb.impl;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.user.service.UserService;
import com.jalvinex.sf.common.access.rbac.RBACConstants;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.QueryConstants;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.clause.InClause;
import com.jalvinex.sf.server.common.querygenerator.clause.JoinClause;
import com.jalvinex.sf.server.common.querygenerator.clause.NullClause;
import com.jalvinex.sf.server.common.querygenerator.clause.OrCombiner;
import com.jalvinex.sf.server.common.querygenerator.clause.WhereElement;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.fields.sfmain.AncestorProjectFields;
import com.jalvinex.sf.server.fields.sfmain.GroupFields;
import com.jalvinex.sf.server.fields.sfmain.GroupMembershipFields;
import com.jalvinex.sf.server.fields.sfmain.ProjectFields;
import com.jalvinex.sf.server.fields.sfmain.RoleFields;
import com.jalvinex.sf.server.fields.sfmain.RoleGroupFields;
import com.jalvinex.sf.server.services.access.rbac.RoleList;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.types.ProjectPath;

import java.util.ArrayList;
import java.util.List;
import javax.ejb.EJB;
import javax.enterprise.context.Dependent;

@Dependent
public class  RoleHelperBean {

    /**
     * Used here only to resolve the id of the user named "system" for the group queries.
     */
    @EJB
    UserService userService;
    /**
     * Builds the query for "Project" roles assigned directly to userGuid and inherited from the
     * projects whose paths are in projectPaths. Roles must have status "A", must not be deleted,
     * and must have no quick role user.
     */
    private Query getQueryForRolesinheritedFromProject(List projectPaths, String userGuid, boolean
            isRoleBlockedRecurse) {
        RoleFields role = new RoleFields();
        Query rolesToChildrenQuery = getRoleListBaseQueryWithoutDescriptionAndProjectDetails(role);
        // Several assignments or ancestor links can give the same role and project pair, and
        // distinct returns that pair once.
        rolesToChildrenQuery.setDistinct(true);

        FieldElement quickRoleUserId = rolesToChildrenQuery.addMember(role.quickRoleUser().id(), "quickRoleUserId");
        FieldElement roleUserId = rolesToChildrenQuery.addMember(role.roleUsers().user().id(), "roleUserId");
        FieldElement roleUserProjectId = rolesToChildrenQuery.addMember(role.roleUsers().project().id(), "roleUserProjectId");
        rolesToChildrenQuery.addWhere(new EqualityClause(roleUserId, 0, userGuid));
        rolesToChildrenQuery.addWhere(new EqualityClause(rolesToChildrenQuery
                .getFieldElement("deleted"), 0, QueryConstants.BOOLEAN_FALSE));
        // Roles that have a quick role user are left out.
        rolesToChildrenQuery.addWhere(new NullClause(quickRoleUserId, 0));
        rolesToChildrenQuery.addWhere(new EqualityClause(rolesToChildrenQuery
                .getFieldElement("status"), 0, "A"));
        rolesToChildrenQuery.addWhere(new EqualityClause(rolesToChildrenQuery.getFieldElement("type"), 0, "Project"));
        ProjectFields projectFields = new ProjectFields();
        FieldElement projectIdField = rolesToChildrenQuery.addMember(projectFields.id(), "role_project_id");
        FieldElement projectPathField = rolesToChildrenQuery.addMember(projectFields.path(), "role_project_path");
        AncestorProjectFields ancestorFields = new AncestorProjectFields();
        FieldElement roleCreatedInProjectId = rolesToChildrenQuery.addMember(role.createdInProject().id(),
                "roleCreatedInProjectId");
        FieldElement ancestorProjectId = rolesToChildrenQuery.addMember(ancestorFields.project().id(),
                "projectId");
        FieldElement ancestorProjectAccessLevel = rolesToChildrenQuery.addMember(ancestorFields.project().accessLevel(),
                "ancestorAccessLevel");
        FieldElement ancestorParentProjectId = rolesToChildrenQuery.addMember(ancestorFields.ancestorProject().id(),
                "ancestor_parent_project_id");
        // The selected project columns come from ancestorFields.project(), while the projects
        // named in projectPaths are matched on ancestorProject(). Each row therefore names the
        // related project, not the project the role came from.
        rolesToChildrenQuery.addSelect(ancestorProjectId);
        FieldElement fieldElement2 = rolesToChildrenQuery.addMember(ancestorFields.project().title(),
                "projectTitle");
        rolesToChildrenQuery.addSelect(fieldElement2);
        FieldElement fieldElement3 = rolesToChildrenQuery.addMember(ancestorFields.project().path(),
                "projectPathString");
        rolesToChildrenQuery.addSelect(fieldElement3);
        rolesToChildrenQuery.addMember(ancestorFields.project().description(),
                "projectDescription");
        // A direct assignment counts when it was made either in the related project
        // (ancestorProjectId) or in the project named by projectPaths. The OR keeps both kinds in
        // one result.
        WhereElement roleAssignedInClause = new OrCombiner();
        ((OrCombiner) roleAssignedInClause).add(new JoinClause(roleUserProjectId, ancestorProjectId));
        ((OrCombiner) roleAssignedInClause).add(new JoinClause(roleUserProjectId, projectIdField));
        rolesToChildrenQuery.addWhere(roleAssignedInClause);
        // Only roles created in the project that projectPaths names are inherited. The next join
        // ties that project to role_project_path, which the IN clause then limits.
        rolesToChildrenQuery.addWhere(new JoinClause(roleCreatedInProjectId,
                ancestorParentProjectId));
        rolesToChildrenQuery.addWhere(new JoinClause
                (ancestorParentProjectId, projectIdField));
        rolesToChildrenQuery.addWhere(new InClause
                (projectPathField, projectPaths.toArray()));
        addBlockRecurseConditions(rolesToChildrenQuery, role, ancestorProjectAccessLevel, isRoleBlockedRecurse);
        // Ordering by role id first keeps all rows for one role together. Within a role, rows are
        // ordered by project title, then by role title.
        rolesToChildrenQuery.addOrderByColumn(rolesToChildrenQuery.getFieldElement("id"));
        rolesToChildrenQuery.addOrderByColumn(rolesToChildrenQuery.getFieldElement("projectTitle"));
        rolesToChildrenQuery.addOrderByColumn(rolesToChildrenQuery.getFieldElement("title"));        

        return rolesToChildrenQuery;
    }

    /**
     * Same shape as the project-role query, but for roles of type "Global", which are matched
     * through where they were created and assigned rather than through the OR of assignment
     * projects.
     */
    private Query getQueryForGlobalRolesinheritedFromProject(List projectPaths, String userGuid, boolean
            isRoleBlockedRecurse) {
        RoleFields role = new RoleFields();
        Query rolesToChildrenQuery = getRoleListBaseQueryWithoutDescriptionAndProjectDetails(role);
        rolesToChildrenQuery.setDistinct(true);

        FieldElement quickRoleUserId = rolesToChildrenQuery.addMember(role.quickRoleUser().id(), "quickRoleUserId");
        FieldElement roleUserId = rolesToChildrenQuery.addMember(role.roleUsers().user().id(), "roleUserId");
        FieldElement roleUserProjectId = rolesToChildrenQuery.addMember(role.roleUsers().project().id(), "roleGroupProjectId");
        rolesToChildrenQuery.addWhere(new EqualityClause(roleUserId, 0, userGuid));
        rolesToChildrenQuery.addWhere(new EqualityClause(rolesToChildrenQuery
                .getFieldElement("deleted"), 0, QueryConstants.BOOLEAN_FALSE));
        rolesToChildrenQuery.addWhere(new NullClause(quickRoleUserId, 0));
        rolesToChildrenQuery.addWhere(new EqualityClause(rolesToChildrenQuery
                .getFieldElement("status"), 0, "A"));
        rolesToChildrenQuery.addWhere(new EqualityClause(rolesToChildrenQuery.getFieldElement("type"), 0, "Global"));
        ProjectFields projectFields = new ProjectFields();
        FieldElement projectIdField = rolesToChildrenQuery.addMember(projectFields.id(), "role_project_id");
        FieldElement projectPathField = rolesToChildrenQuery.addMember(projectFields.path(), "role_project_path");
        AncestorProjectFields ancestorFields = new AncestorProjectFields();
        FieldElement ancestorProjectId = rolesToChildrenQuery.addMember(ancestorFields.project().id(),
                "projectId");
        FieldElement ancestorProjectAccessLevel = rolesToChildrenQuery.addMember(ancestorFields.project().accessLevel(),
                "ancestorAccessLevel");
        FieldElement ancestorParentProjectId = rolesToChildrenQuery.addMember(ancestorFields.ancestorProject().id(),
                "ancestor_parent_project_id");
        FieldElement roleCreatedInProjectPath = rolesToChildrenQuery.addMember(role.createdInProject().path(),
                "roleCreatedInProjectPath");
        rolesToChildrenQuery.addSelect(ancestorProjectId);
        FieldElement fieldElement2 = rolesToChildrenQuery.addMember(ancestorFields.project().title(),
                "projectTitle");
        rolesToChildrenQuery.addSelect(fieldElement2);
        FieldElement fieldElement3 = rolesToChildrenQuery.addMember(ancestorFields.project().path(),
                "projectPathString");
        rolesToChildrenQuery.addSelect(fieldElement3);
        rolesToChildrenQuery.addMember(ancestorFields.project().description(),
                "projectDescription");
        // A global role must be assigned in the ancestor project itself and must have been created
        // at the root project path.
        WhereElement roleAssignedInClause = new JoinClause(roleUserProjectId, ancestorParentProjectId);
        WhereElement globalRoleClause = new EqualityClause(roleCreatedInProjectPath, 0, ProjectPath.ROOT_PROJECT_PATH.getPathString());
        rolesToChildrenQuery.addWhere(roleAssignedInClause);
        rolesToChildrenQuery.addWhere(globalRoleClause);
           rolesToChildrenQuery.addWhere(new JoinClause(ancestorParentProjectId,
                projectIdField));
        rolesToChildrenQuery.addWhere(new InClause
                (projectPathField, projectPaths.toArray()));
        addBlockRecurseConditions(rolesToChildrenQuery, role, ancestorProjectAccessLevel, isRoleBlockedRecurse);
        rolesToChildrenQuery.addOrderByColumn(rolesToChildrenQuery.getFieldElement("id"));
        rolesToChildrenQuery.addOrderByColumn(rolesToChildrenQuery.getFieldElement("projectTitle"));
        rolesToChildrenQuery.addOrderByColumn(rolesToChildrenQuery.getFieldElement("title"));

        return rolesToChildrenQuery;
    }


    /**
     * Builds the query for roles a user holds through group membership and inherits from the
     * projects in projectPaths. Roles are matched by the project they were created in, with the
     * same status, deleted and quick-role-user filters as the direct queries.
     */
    private Query getQueryForGroupRolesInheritedFromProject(List projectPaths, String userGuid, boolean
            isRoleBlockedRecurse) {
        GroupMembershipFields groupMembershipFields = new GroupMembershipFields();
        GroupFields groupFields = groupMembershipFields.group();
        RoleGroupFields roleGroupFields = new RoleGroupFields();
        RoleFields role = roleGroupFields.role();
        Query groupQuery = getRoleListBaseQueryWithoutDescriptionAndProjectDetails
                (role);

        //      || Group Splitup where clause starts

        FieldElement gfIdEl = groupQuery.addMember(groupFields.id(), "groupId");
        FieldElement rggfIdEl = groupQuery.addMember(roleGroupFields.group().id(), "rgGroupId");
        groupQuery.addMember(roleGroupFields.project().id(), "roleGroupProjectId");
        FieldElement gUseridField = groupQuery.addMember(groupMembershipFields.member().id(),
                "username2");
        FieldElement gQuickRoleUserId = groupQuery.addMember(role.quickRoleUser().id(),
                "quickRoleUserId2");

        // A group membership matches either the given user or the user named "system", so roles
        // granted to groups of the system user count for every caller.
        WhereElement qryClause1 = new EqualityClause(gUseridField, 0, userGuid);
        String systemGroupId = null;
        // This lookup runs each time the query is built. A missing "system" user becomes
        // SfSystemException, which must be unchecked because the method declares no throws.
        try {
            systemGroupId = userService.getUserPOJOUsingCache("system").getId();
        } catch (InvalidUsernameException e) {
            throw new SfSystemException(e);
        }
        WhereElement qryClause2 = new EqualityClause(gUseridField, 0, systemGroupId);
        OrCombiner qryClauseOrCombiner = new OrCombiner();
        qryClauseOrCombiner.add(qryClause1);
        qryClauseOrCombiner.add(qryClause2);
        groupQuery.addWhere(qryClauseOrCombiner);
        // Links the membership's group to the group the role is granted to.
        groupQuery.addWhere(new EqualityClause(gfIdEl, 0, rggfIdEl));
        groupQuery.addWhere(new EqualityClause(groupQuery
                .getFieldElement("deleted"), 0, QueryConstants.BOOLEAN_FALSE));
        groupQuery.addWhere(new EqualityClause(groupQuery
                .getFieldElement("status"), 0, "A"));
        groupQuery.addWhere(new NullClause(gQuickRoleUserId, 0));
        // || Group Splitup where clause ends


        ProjectFields projectFields = new ProjectFields();
        FieldElement projectIdField = groupQuery.addMember(projectFields.id(),
                "role_project_id");
        FieldElement projectPathField = groupQuery.addMember(projectFields.path(), "role_project_path");
        AncestorProjectFields ancestorFields = new AncestorProjectFields();

        FieldElement roleCreatedInProjectId = groupQuery.addMember(role.createdInProject().id(),
                "roleCreatedInProjectId");
        FieldElement ancestorProjectId = groupQuery.addMember(ancestorFields.project().id(),
                "projectId");
        FieldElement ancestorProjectAccessLevel = groupQuery.addMember(ancestorFields.project().accessLevel(),
                "ancestorAccessLevel");
        FieldElement ancestorParentProjectId = groupQuery.addMember(ancestorFields.ancestorProject().id(),
                "ancestor_parent_project_id");

        groupQuery.addSelect(ancestorProjectId);
        FieldElement fieldElement = groupQuery.addMember(ancestorFields.project().title(),
                "projectTitle");
        groupQuery.addSelect(fieldElement);
        FieldElement fieldElement2 = groupQuery.addMember(ancestorFields.project().path(),
                "projectPathString");
        groupQuery.addSelect(fieldElement2);
        groupQuery.addMember(ancestorFields.project().description(),
                "projectDescription");
        WhereElement roleAssignedInClause = new JoinClause(roleCreatedInProjectId, ancestorParentProjectId);
        groupQuery.addWhere(roleAssignedInClause);
        groupQuery.addWhere(new JoinClause(ancestorParentProjectId,
                projectIdField));
        groupQuery.addWhere(new InClause(projectPathField, projectPaths.toArray()));
        addBlockRecurseConditions(groupQuery, role, ancestorProjectAccessLevel, isRoleBlockedRecurse);
        groupQuery.addOrderByColumn(groupQuery.getFieldElement("id"));
        groupQuery.addOrderByColumn(groupQuery.getFieldElement("projectTitle"));
        groupQuery.addOrderByColumn(groupQuery.getFieldElement("title"));
        return groupQuery;
    }

    /**
     * Group variant of the global-role query. It adds the "Global" type filter to the group
     * filters and joins on the role-group assignment project.
     */
    private Query getQueryForGroupGlobalRolesInheritedFromProject(List projectPaths, String userGuid, boolean
            isRoleBlockedRecurse) {
        GroupMembershipFields groupMembershipFields = new GroupMembershipFields();
        GroupFields groupFields = groupMembershipFields.group();
        RoleGroupFields roleGroupFields = new RoleGroupFields();
        RoleFields role = roleGroupFields.role();
        Query groupQuery = getRoleListBaseQueryWithoutDescriptionAndProjectDetails
                (role);

        //      || Group Splitup where clause starts

        FieldElement gfIdEl = groupQuery.addMember(groupFields.id(), "groupId");
        FieldElement rggfIdEl = groupQuery.addMember(roleGroupFields.group().id(), "rgGroupId");
        FieldElement roleGroupProjectId = groupQuery.addMember(roleGroupFields.project().id(), "roleGroupProjectId");
        FieldElement gUseridField = groupQuery.addMember(groupMembershipFields.member().id(),
                "username2");
        FieldElement gQuickRoleUserId = groupQuery.addMember(role.quickRoleUser().id(),
                "quickRoleUserId2");

        WhereElement qryClause1 = new EqualityClause(gUseridField, 0, userGuid);
        String systemGroupId = null;
        try {
            // Same lookup and failure handling as in the group project query.
            systemGroupId = userService.getUserPOJOUsingCache("system").getId();
        } catch (InvalidUsernameException e) {
            throw new SfSystemException(e);
        }
        WhereElement qryClause2 = new EqualityClause(gUseridField, 0, systemGroupId);
        OrCombiner qryClauseOrCombiner = new OrCombiner();
        qryClauseOrCombiner.add(qryClause1);
        qryClauseOrCombiner.add(qryClause2);
        groupQuery.addWhere(qryClauseOrCombiner);
        groupQuery.addWhere(new EqualityClause(gfIdEl, 0, rggfIdEl));
        groupQuery.addWhere(new EqualityClause(groupQuery
                .getFieldElement("deleted"), 0, QueryConstants.BOOLEAN_FALSE));
        groupQuery.addWhere(new EqualityClause(groupQuery
                .getFieldElement("status"), 0, "A"));
        groupQuery.addWhere(new NullClause(gQuickRoleUserId, 0));
        groupQuery.addWhere(new EqualityClause(groupQuery
                .getFieldElement("type"), 0, "Global"));
        // || Group Splitup where clause ends


        ProjectFields projectFields = new ProjectFields();
        FieldElement projectIdField = groupQuery.addMember(projectFields.id(),
                "role_project_id");
        FieldElement projectPathField = groupQuery.addMember(projectFields.path(), "role_project_path");
        AncestorProjectFields ancestorFields = new AncestorProjectFields();
        FieldElement roleCreatedInProjectPath = groupQuery.addMember(role.createdInProject().path(),
                "roleCreatedInProjectId");
        FieldElement ancestorProjectId = groupQuery.addMember(ancestorFields.project().id(),
                "projectId");
        FieldElement ancestorProjectAccessLevel = groupQuery.addMember(ancestorFields.project().accessLevel(),
                "ancestorAccessLevel");
        FieldElement ancestorParentProjectId = groupQuery.addMember(ancestorFields.ancestorProject().id(),
                "ancestor_parent_project_id");
        groupQuery.addSelect(ancestorProjectId);
        FieldElement fieldElement = groupQuery.addMember(ancestorFields.project().title(),
                "projectTitle");
        groupQuery.addSelect(fieldElement);
        FieldElement fieldElement2 = groupQuery.addMember(ancestorFields.project().path(),
                "projectPathString");
        groupQuery.addSelect(fieldElement2);
        groupQuery.addMember(ancestorFields.project().description(),
                "projectDescription");
        // A global group role must have its role-group assignment in the ancestor project and must
        // have been created at the root project path.
        WhereElement roleAssignedInClause = new JoinClause(roleGroupProjectId, ancestorParentProjectId);
        WhereElement globalRoleClause = new EqualityClause(roleCreatedInProjectPath, 0, ProjectPath.ROOT_PROJECT_PATH.getPathString());
        groupQuery.addWhere(roleAssignedInClause);
        groupQuery.addWhere(globalRoleClause);
          groupQuery.addWhere(new JoinClause(ancestorParentProjectId,
                projectIdField));
        groupQuery.addWhere(new InClause
                (projectPathField, projectPaths.toArray()));
        addBlockRecurseConditions(groupQuery, role, ancestorProjectAccessLevel, isRoleBlockedRecurse);
        groupQuery.addOrderByColumn(groupQuery.getFieldElement("id"));
        groupQuery.addOrderByColumn(groupQuery.getFieldElement("projectTitle"));
        groupQuery.addOrderByColumn(groupQuery.getFieldElement("title"));

        return groupQuery;
    }

    // Blocked-recurse roles are only inherited through projects open to all, authenticated or unrestricted users
        private void addBlockRecurseConditions(Query query, RoleFields role, FieldElement
            projectAccessLevelField, boolean isRoleBlockedRecurse) {
        FieldElement roleBlockRecurseEl = query.addMember(role.blockRecurse(), "role_block_recurse");
        // The flag splits the results into two disjoint sets. With true, only blocked roles are
        // returned, and only where the related project's access level is one of the three default
        // user classes. With false, only non-blocked roles are returned, with no access-level
        // limit.
        if (isRoleBlockedRecurse) {
            ArrayList allowedUserClasses = new ArrayList(3);
            allowedUserClasses.add(RBACConstants.DEFAULT_USER_CLASS_ALL);
            allowedUserClasses.add(RBACConstants.DEFAULT_USER_CLASS_AUTHENTICATED);
            allowedUserClasses.add(RBACConstants.DEFAULT_USER_CLASS_UNRESTRICTED);
            query.addWhere(new InClause(projectAccessLevelField, allowedUserClasses));
            query.addWhere(new EqualityClause(roleBlockRecurseEl, 0, QueryConstants.BOOLEAN_TRUE));
        } else {
            query.addWhere(new EqualityClause(roleBlockRecurseEl, 0, QueryConstants.BOOLEAN_FALSE));
        }
    }

    /**
     * Builds the same base columns plus the selected role description.
     */
    private Query getRoleListBaseQueryWithoutProjectDetails(RoleFields fields) {
        Query query = getRoleListBaseQueryWithoutDescriptionAndProjectDetails(fields);
        FieldElement fieldElement5 = query.addMember(fields.description(), "description");
        query.addSelect(fieldElement5);
        return query;
    }
    
    /**
     * These are the base role columns shared by every builder. The aliases "id", "title",
     * "status", "deleted" and "type" are later looked up through getFieldElement, so renaming one
     * breaks the filters or ordering that use it.
     */
    private Query getRoleListBaseQueryWithoutDescriptionAndProjectDetails(RoleFields fields) {
        RoleFields role = fields;
        Query query = new Query();
        FieldElement fieldElement0 = query.addMember(role.id(), "id");
        query.addSelect(fieldElement0);
        FieldElement fieldElement4 = query.addMember(role.title(), "title");
        query.addSelect(fieldElement4);
        FieldElement fieldElement6 = query.addMember(role.status(), "status");
        query.addSelect(fieldElement6);
        // This is registered but not selected, so it serves only the deleted filters.
        query.addMember(role.deleted(), "deleted");
        FieldElement fieldElement8 = query.addMember(role.blockRecurse(), "blockRecurse");
        query.addSelect(fieldElement8);
        FieldElement fieldElement9 = query.addMember(role.type(), "type");
        query.addSelect(fieldElement9);
        FieldElement fieldElement10 = query.addMember(role.requestable(), "requestable");
        query.addSelect(fieldElement10);
        return query;
    }

    /**
     * Shorthand that leaves global roles out.
     */
    public RoleList listRolesByUser(String username, ProjectPath projectPath,
                                    boolean includeGroupRoles) {
        return listRolesByUser(username, projectPath, includeGroupRoles, false);
    }
      public RoleList listRolesByUser(String username, ProjectPath projectPath,
                                    boolean includeGroupRoles,boolean includeGlobalRole) {
        RoleList roleList = null;
        try {
            // Passes no filter (null) and false. If SearchQuerySyntaxException is raised anyway,
            // null is returned.
            roleList = listRolesByUser(username, projectPath, includeGroupRoles, null,
                    false,includeGlobalRole);
        } catch (SearchQuerySyntaxException e) {
            // No filter is passed, so this is not expected
        }
        return roleList;
    }
}
