package com.jalvinex.sf.server.apps.sfmain.access.rbac;

import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.fields.scm.RepositoryFields;
import com.jalvinex.sf.server.fields.sfmain.RoleOperationFields;
import com.jalvinex.sf.server.fields.sfmain.RolePathFields;
import com.jalvinex.sf.server.services.access.rbac.RolePathList;
import com.jalvinex.sf.server.types.RoleKey;

/**
 * This query returns a {@link com.jalvinex.sf.server.services.access.rbac.RolePathList} object.
 */
public class RolePathListQuery {

    /**
     * The role operation category used when checking file/folder paths in
     * source code repositories.
     */
    private static final String ROLE_OP_FGP = "fgp";

    /**
     * Generate a query to select the role paths
     */
    protected static Query getQuery(RoleKey roleKey, boolean activeOnly) {

        RolePathFields rolePathFields = new RolePathFields();
        RoleOperationFields roleOperationFields = new RoleOperationFields();

        Query query = RolePathList.getBaseQuery(rolePathFields);
        FieldElement typeEl = query.addMember(rolePathFields.type(), "type");
        FieldElement valueEl = query.addMember(rolePathFields.value(), "value");
        FieldElement repoIdEl = query.addMember(rolePathFields.repositoryId(), "repositoryId");
        FieldElement roleIdEl = query.addMember(rolePathFields.roleId(), "roleId");

        // constraint on role guid (0 = equals)
        query.addWhere(new EqualityClause(roleIdEl, EqualityClause.EQUALS, roleKey.getGuid()));

        // restrict to only valid paths
        // this only applies to SCM paths
        if (activeOnly) {
            // constraint on repository path
            RepositoryFields repoFields = new RepositoryFields();
            FieldElement repositoryIdEl = query.addMember(repoFields.id(), "repo_id");
            FieldElement repositoryPathEl = query.addMember(repoFields.extensionFolder().path(), "repo_path");
            // Joins the role path to its repository row.
            query.addWhere(new EqualityClause(repoIdEl, EqualityClause.EQUALS, repositoryIdEl));

            // constraint on role operation constraints
            FieldElement roleOpRoleIdEl = query.addMember(roleOperationFields.role().id(), "role_op_role_id");
            FieldElement roleOpCategoryEl = query.addMember(roleOperationFields.operationCategory(), "role_op_category");
            FieldElement roleOpValueEl = query.addMember(roleOperationFields.resourceValue(), "role_op_value");
            // Joins to this role's operations; a role with no matching "fgp" operation yields no
            // rows.
            query.addWhere(new EqualityClause(roleIdEl, EqualityClause.EQUALS, roleOpRoleIdEl));
            query.addWhere(new EqualityClause(roleOpCategoryEl, EqualityClause.EQUALS, ROLE_OP_FGP));
            query.addWhere(new EqualityClause(roleOpValueEl, EqualityClause.EQUALS, repositoryPathEl));
        }

        // select
        query.addSelect(typeEl);
        query.addSelect(valueEl);
        query.addSelect(repoIdEl);

        return query;
    }

    /**
     * Execute the query for a repository id, optionally also matching on the entry in the FGP operations table.
     */
    public static RolePathList executeForRepo(RoleKey roleKey, String repositoryId, boolean activeOnly, boolean excludeRootPaths) {
        // The repository id filter is added on top of the role and optional activeOnly
        // constraints.
        Query query = getQuery(roleKey, activeOnly);
        FieldElement repositoryIdEl = query.getFieldElement("repositoryId");
        query.addWhere(new EqualityClause(repositoryIdEl, EqualityClause.EQUALS, repositoryId));
        // exclude the root entry if required (1 = not equals)
        if (excludeRootPaths) {
            FieldElement valueEl = query.getFieldElement("value");
            // The root path is the literal "/"; other spellings of it are not excluded.
            query.addWhere(new EqualityClause(valueEl, EqualityClause.NOT_EQUALS, "/"));

        }
        return (RolePathList)query.execute(new RolePathList());
    }

    /**
     * Execute the query to select all root entries of the given role.
     */
    public static RolePathList executeRootOnly(RoleKey roleKey) {
        // Root entries are fetched without the activeOnly joins, so they are returned even when
        // the repository or fgp operation is absent.
        Query query = getQuery(roleKey, false);
        FieldElement valueEl = query.getFieldElement("value");
        query.addWhere(new EqualityClause(valueEl, EqualityClause.EQUALS, "/"));
        return (RolePathList)query.execute(new RolePathList());
    }
}
