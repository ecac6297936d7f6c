package com.jalvinex.sf.server.apps.sfmain.group;

import com.galroto.ctf.base.SfSystemException;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.common.user.UserStatus;
import com.jalvinex.sf.server.apps.sfmain.core.ProjectQuery;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.QueryConstants;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.clause.JoinClause;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.fields.sfmain.GroupFields;
import com.jalvinex.sf.server.fields.sfmain.GroupMembershipFields;
import com.jalvinex.sf.server.fields.sfmain.RoleFields;
import com.jalvinex.sf.server.fields.sfmain.RoleGroupFields;
import com.jalvinex.sf.server.services.group.GroupList;
import com.jalvinex.sf.server.services.group.GroupMemberList;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectType;

import java.util.HashMap;
import java.util.Map;

public class GroupQuery {

    /**
     * Generates the basic query for retrieving users who belong to a group.
     * 
     * @param groupId GUID of group.
     * @return query.
     */
    public static Query generateGroupMembersQuery(String groupId) {
        GroupMembershipFields gmFields = new GroupMembershipFields();
        // Rows are users taken from the member side of the membership. The group id is added as an
        // extra member so it can be constrained.
        Query q = GroupMemberList.getBaseQuery(gmFields.member());
        FieldElement groupIdElement = q.addMember(gmFields.group().id(), "gmGroupId");
        q.addWhere(new EqualityClause(groupIdElement,EqualityClause.EQUALS,groupId));
        // "fullName" and "status" are fields already present in the GroupMemberList base query.
        q.addOrderByColumn(q.getFieldElement("fullName"));
        return q;
    }

    /**
     * Generates the query for retrieving all the ACTIVE users who are members of a group.
     * 
     * @param groupId GUID of group.
     * @return query.
     */
    public static Query generateActiveGroupMembersQuery(String groupId) {
        Query q = generateGroupMembersQuery(groupId);
        // This narrows the same query: members of groupId whose status is ACTIVE, still ordered by
        // full name.
        q.addWhere(new EqualityClause(q.getFieldElement("status"), EqualityClause.EQUALS, UserStatus.ACTIVE.getValue()));
        return q;
    }
    
    /**
     * Executes the basic query for retrieving users who belong to a group.
     * 
     * @param groupId GUID of group being queried.
     * @return list of group members.
     */
    public static GroupMemberList executeGroupMembersQuery(String groupId) {
        try {
            // With a null filter no filter clause is added, so a syntax exception is not expected.
            // It is rethrown unchecked.
            return executeGroupMembersQuery(groupId, null);
        } catch (SearchQuerySyntaxException sqsex) {
            // Sanity check.
            throw new SfSystemException(sqsex);
        }
    }

    /**
     * Executes the basic query for retrieving users who belong to a group.
     * 
     * @param groupId GUID of group being queried.
     * @param filter filter to be applied.
     * @return list of group members.
     * @exception SearchQuerySyntaxException if syntax error encountered while parsing filter.
     */
    public static GroupMemberList executeGroupMembersQuery(String groupId, Filter filter)
        throws SearchQuerySyntaxException {
        Query q = generateGroupMembersQuery(groupId);
        if (filter != null)
            q.addFilter(filter);
        // Empty, because none of these clauses take parameters.
        Map paramMap = new HashMap(); // passed to query expressions as parameters

        return (GroupMemberList) q.execute(new GroupMemberList(), paramMap);
    }

    /**
     * Generate the query to return groups who have Admin permission on the given project
     * 
     * @param projectKey project to return groups of given project
     * @return groups with Admin permission on the project.
     */

    public static GroupList executeProjectAdminGroups(ProjectKey projectKey) {
        GroupFields gm = new GroupFields();
        Query q = ProjectQuery.getGroupsBaseQueryWithoutDescription(gm);
        // Distinct, because one group can hold several matching roles in the project. Otherwise it
        // would appear once per role.
        q.setDistinct(true);
        RoleFields rFields = new RoleFields();
        FieldElement roleFields = q.addMember(rFields.id(), "role_id");
        FieldElement rboi = q.addMember(rFields.roleOperations().objectTypeId(), "rbac_object_type_id");
        FieldElement rbc = q.addMember(rFields.roleOperations().operationCategory(), "rbac_category");
        FieldElement rbo = q.addMember(rFields.roleOperations().operationName(), "rbac_operation");
        FieldElement rbd = q.addMember(rFields.deleted(), "rbac_role_deleted");
        FieldElement groupField = q.getFieldElement("id");
        RoleGroupFields rgFields = new RoleGroupFields();
        FieldElement rrfield = q.addMember(rgFields.role().id(), "roleGroupRoleId");
        FieldElement pfield = q.addMember(rgFields.project().id(), "roleprojectId");
        FieldElement rgfield = q.addMember(rgFields.group().id(), "roleGroupGroupId");
        // These joins link group to role-group row, and role-group row to role.
        q.addWhere(new JoinClause(groupField, rgfield));
        q.addWhere(new JoinClause(roleFields, rrfield));
        q.addWhere(new EqualityClause(pfield, EqualityClause.EQUALS, projectKey.getGuid()));
        // Skips deleted groups. The next clause skips deleted roles.
        q.addWhere(new EqualityClause(q.getFieldElement("deleted"), EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
        q.addWhere(new EqualityClause(rbd, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
        // The role must grant the ADMIN operation in the admin category on the project object
        // type.
        q.addWhere(new EqualityClause(rboi, EqualityClause.EQUALS, ProjectType.getType().getTypeString()));
        q.addWhere(new EqualityClause(rbc, EqualityClause.EQUALS, ProjectType.CATEGORY_ADMIN.getName()));
        q.addWhere(new EqualityClause(rbo, EqualityClause.EQUALS, ProjectType.CATEGORY_ADMIN.ADMIN.getName()));
        q.addOrderByColumn(q.getFieldElement("fullName"));
        return (GroupList) q.execute(new GroupList());

    }

}
