package com.jalvinex.sf.server.apps.scm;

import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.QueryConstants;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.clause.InClause;
import com.jalvinex.sf.server.common.querygenerator.clause.JoinClause;
import com.jalvinex.sf.server.common.querygenerator.clause.OrCombiner;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.fields.scm.RepositoryFields;
import com.jalvinex.sf.server.fields.sfmain.GroupMembershipFields;
import com.jalvinex.sf.server.fields.sfmain.ProjectFields;
import com.jalvinex.sf.server.fields.sfmain.RoleFields;
import com.jalvinex.sf.server.fields.sfmain.RoleGroupFields;
import com.jalvinex.sf.server.fields.sfmain.RoleUserFields;
import com.jalvinex.sf.server.types.ProjectPath;

/**
 * Queries of the roles a user holds across the association of an SCM system: the roles held in
 * the projects having a repository on the system, and the site-wide roles. Direct roles are given
 * to the user, indirect ones to a group the user is a member of. Both queries select the columns
 * of a role list in the same order, so they can be combined; the project of a row is the project
 * the role is held in.
 */
public class ScmHelperQuery {

    /**
     * @param username the user name
     * @param externalSystemId the key of the SCM system
     * @return the query of the active roles given to the user
     */
    public static Query getDirectRolesQuery(String username, String externalSystemId) {
        RoleUserFields roleUser = new RoleUserFields();
        Query query = getRolesBaseQuery(roleUser.role(), roleUser.project(), externalSystemId);
        FieldElement usernameField = query.addMember(roleUser.user().username(), "username");
        query.addWhere(new EqualityClause(usernameField, EqualityClause.EQUALS, username));
        return query;
    }

    /**
     * @param username the user name
     * @param externalSystemId the key of the SCM system
     * @return the query of the active roles given to the groups the user is a member of
     */
    public static Query getIndirectRolesQuery(String username, String externalSystemId) {
        RoleGroupFields roleGroup = new RoleGroupFields();
        GroupMembershipFields membership = new GroupMembershipFields();
        Query query = getRolesBaseQuery(roleGroup.role(), roleGroup.project(), externalSystemId);
        FieldElement roleGroupId = query.addMember(roleGroup.group().id(), "roleGroupId");
        FieldElement membershipGroupId = query.addMember(membership.group().id(), "membershipGroupId");
        FieldElement memberUsername = query.addMember(membership.member().username(), "memberUsername");
        FieldElement groupDeleted = query.addMember(membership.group().deleted(), "groupDeleted");
        query.addWhere(new JoinClause(roleGroupId, membershipGroupId));
        query.addWhere(new EqualityClause(memberUsername, EqualityClause.EQUALS, username));
        query.addWhere(new EqualityClause(groupDeleted, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
        return query;
    }

    /**
     * The columns of a role list and the conditions shared by both queries: the role is active and
     * held in a project with a repository on the system, or site-wide.
     */
    private static Query getRolesBaseQuery(RoleFields role, ProjectFields project, String externalSystemId) {
        Query query = new Query("scm roles");
        query.setDistinct(true);
        query.addSelect(query.addMember(role.id(), "id"));
        query.addSelect(query.addMember(role.title(), "title"));
        query.addSelect(query.addMember(role.description(), "description"));
        query.addSelect(query.addMember(role.status(), "status"));
        query.addSelect(query.addMember(role.blockRecurse(), "blockRecurse"));
        query.addSelect(query.addMember(role.type(), "type"));
        query.addSelect(query.addMember(role.requestable(), "requestable"));
        FieldElement projectId = query.addMember(project.id(), "projectId");
        query.addSelect(projectId);
        FieldElement projectPath = query.addMember(project.path(), "projectPathString");
        query.addSelect(projectPath);
        query.addSelect(query.addMember(project.title(), "projectTitle"));
        query.addSelect(query.addMember(project.description(), "projectDescription"));

        FieldElement deleted = query.addMember(role.deleted(), "deleted");
        FieldElement status = query.getFieldElement("status");
        query.addWhere(new EqualityClause(deleted, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
        query.addWhere(new EqualityClause(status, EqualityClause.EQUALS, "A"));

        OrCombiner scmProjectOrSite = new OrCombiner();
        scmProjectOrSite.add(new InClause(projectId, getRepositoryProjectsQuery(externalSystemId)));
        scmProjectOrSite.add(new EqualityClause(projectPath, EqualityClause.EQUALS,
                ProjectPath.ROOT_PROJECT_PATH.getPathString()));
        query.addWhere(scmProjectOrSite);
        return query;
    }

    /**
     * @return the query of the keys of the projects having a repository on the system
     */
    private static Query getRepositoryProjectsQuery(String externalSystemId) {
        RepositoryFields repository = new RepositoryFields();
        Query query = new Query("scm projects");
        FieldElement projectId = query.addMember(repository.extensionFolder().project().id(), "repositoryProjectId");
        FieldElement systemId = query.addMember(repository.systemId(), "systemId");
        FieldElement folderDeleted = query.addMember(repository.extensionFolder().deleted(), "folderDeleted");
        query.addSelect(projectId);
        query.addWhere(new EqualityClause(systemId, EqualityClause.EQUALS, externalSystemId));
        query.addWhere(new EqualityClause(folderDeleted, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
        return query;
    }
}
