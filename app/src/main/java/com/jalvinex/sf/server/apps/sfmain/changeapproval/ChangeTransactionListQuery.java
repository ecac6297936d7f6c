package com.jalvinex.sf.server.apps.sfmain.changeapproval;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.authentication.service.AuthenticationService;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.server.common.querygenerator.Aggregators;
import com.jalvinex.sf.server.common.querygenerator.BindVariable;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.QueryCombiner;
import com.jalvinex.sf.server.common.querygenerator.QueryConstants;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.clause.JoinClause;
import com.jalvinex.sf.server.common.querygenerator.clause.OrCombiner;
import com.jalvinex.sf.server.common.querygenerator.clause.WhereElement;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.fields.AbstractFields;
import com.jalvinex.sf.server.fields.FieldsUtil;
import com.jalvinex.sf.server.fields.ItemExtensionFields;
import com.jalvinex.sf.server.fields.sfmain.ChangeTransactionFields;
import com.jalvinex.sf.server.fields.sfmain.GroupMembershipFields;
import com.jalvinex.sf.server.fields.sfmain.ItemFields;
import com.jalvinex.sf.server.fields.sfmain.ProjectMembershipFields;
import com.jalvinex.sf.server.fields.sfmain.RoleGroupFields;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.core.DataList;
import com.jalvinex.sf.server.types.ObjectType;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.HashMap;
import java.util.Map;

public class ChangeTransactionListQuery {
    ////
    //// Constants
    ////
    private static final String TRANSACTION_STATUS = "transactionStatus";
    private static final String PROJECT_PATH = "projectPath";
    /**
     * Each key must match a BindVariable name in the base query and a key in the bind map, or that
     * placeholder gets no value.
     */
    private static final String PROJECT_PATH_LIKE = "projectPathLike";
    private static final String FOLDER_PATH = "folderPath";
    private static final String FOLDER_PREFIX = "folderPrefix";
                

    //###################################################
    // Private Static Methods
    //###################################################
    private static Query getTransactionCountByFolderPrefixQuery(ItemFields itemFields) {
        ChangeTransactionFields trxFields = new ChangeTransactionFields();
        Query query = new Query();

        FieldElement folderPathElement = query.addMember(itemFields.folder().path(), FOLDER_PATH);
        FieldElement projectPathElement = query.addMember(itemFields.folder().project().path(), PROJECT_PATH);
        FieldElement projectTitle = query.addMember(itemFields.folder().project().title(), "projectTitle");
        FieldElement projectDeleted = query.addMember(itemFields.folder().project().deleted(), "projectDeleted");
        FieldElement folderDeleted = query.addMember(itemFields.folder().deleted(), "folderDeleted");
        FieldElement itemDeleted = query.addMember(itemFields.deleted(), "itemDeleted");
        FieldElement trxDeleted = query.addMember(trxFields.deleted(), "trxDeleted");
        FieldElement itemIdElement = query.addMember(itemFields.id(), "itemId");
        FieldElement trxTargetIdElement = query.addMember(trxFields.targetId(), "target_id");
        FieldElement trxStatus = query.addMember(trxFields.status(), TRANSACTION_STATUS);
        // Counts transaction target IDs. Project path, title and this count are the only selected
        // columns.
        FieldElement transactionCount = query.addOperator(Aggregators.COUNT, trxTargetIdElement, "transactionCount");

        // Join item with target ID on transaction
        query.addWhere(new JoinClause(itemIdElement, trxTargetIdElement));

        // Allow transactions of proper status (0 = equals)
        query.addWhere(new EqualityClause(trxStatus, EqualityClause.EQUALS, new BindVariable(TRANSACTION_STATUS)));

        // Where clause for projects (0 = equals, 6 = like)
        OrCombiner projectOrCombiner = new OrCombiner();
        // Exact match, or a match on "path.%". This covers sub-projects without matching siblings
        // that only share a leading string: "a.b" matches "a.b.c" but not "a.bc".
        projectOrCombiner.add(new EqualityClause(projectPathElement, EqualityClause.EQUALS, new BindVariable(PROJECT_PATH)));
        projectOrCombiner.add(new EqualityClause(projectPathElement, EqualityClause.LIKE, new BindVariable(PROJECT_PATH_LIKE)));
        query.addWhere(projectOrCombiner);

        // Where clause for folders
        query.addWhere(new OrCombiner(new WhereElement[] {
            new EqualityClause(folderPathElement, EqualityClause.EQUALS, new BindVariable(FOLDER_PATH)),
            new EqualityClause(folderPathElement, EqualityClause.LIKE, new BindVariable(FOLDER_PREFIX))
        }));

        // Filter out deleted items
        query.addWhere(new EqualityClause(projectDeleted, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
        query.addWhere(new EqualityClause(folderDeleted, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
        query.addWhere(new EqualityClause(itemDeleted, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
        query.addWhere(new EqualityClause(trxDeleted, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));

        // Add selection variables
        query.addSelect(projectPathElement);
        query.addSelect(projectTitle);
        query.addSelect(transactionCount);

        return query;
    }

    //###################################################
    // Public Methods
    //###################################################
    /**
     * Executes a change transaction count query with parameters
     *
     * @param projectPath       RBAC project path
     * @param permission        RBAC permission to use in permission related query
     * @param prefix            folder path prefix
     * @param transactionStatus change transaction status code
     * @param userScope         project scope of the query
     * @return data list for the query containing project path, project title and count
     * @throws RBACPermissionDeniedException is thrown if the user does not have permission for the project path
     */
    public static DataList executeTransactionCountQuery(ProjectPath projectPath, Operation permission, String prefix,
                                                        String transactionStatus, int userScope)
            throws RBACPermissionDeniedException {
        QueryCombiner queryCombiner = new QueryCombiner();
        // Direct project membership and membership through role groups are queried separately and
        // then combined. With userScope 2000 the isGroup flag has no effect, so both queries are
        // the same.
        queryCombiner.addQuery(generateTransactionCountQuery(projectPath, permission, prefix, transactionStatus, userScope, false));
        queryCombiner.addQuery(generateTransactionCountQuery(projectPath, permission, prefix, transactionStatus, userScope, true));
        return queryCombiner.execute();
    }

    /**
     * Generates a Transaction Count Query with according to specified restrictions.
     *
     * @param projectPath RBAC project path
     * @param permission RBAC permissions to use for the project path
     * @param prefix folder path prefix
     * @param transactionStatus Transaction status
     * @param userScope 2000 for all projects; any other value restricts to projects the current user is a member of
     * @param isGroup is this for a group
     * @return The generated query
     * @throws RBACPermissionDeniedException if the user does not have permission for the project path
     */
    private static Query generateTransactionCountQuery(ProjectPath projectPath, Operation permission, String prefix,
                                                       String transactionStatus, int userScope, boolean isGroup)
            throws RBACPermissionDeniedException {
        AccessControlService accessControlService = ServiceUtil.getAccessControlService();
        ObjectType itemType = permission.getObjectType();

        // Get Query
        AbstractFields fields = FieldsUtil.getFields(itemType.getFieldsClassName());
        // The fields class of the permission's object type must be an ItemExtensionFields. Any
        // other type fails this cast.
        ItemFields baseItemFields = ((ItemExtensionFields) fields).extensionItem();
        Query query = getTransactionCountByFolderPrefixQuery(baseItemFields);

        // Create membership restrictions
        FieldElement projectId = query.addMember(baseItemFields.folder().project().id(), "project_id");
        // 2000 means all projects. Any other value limits results to projects the current user
        // belongs to.
        if (userScope != 2000) {
            // User scope is not all, so only projects are of interest to which the user is a member
            AuthenticationService authenticationService = ServiceUtil.getAuthenticationService();
            
            if (!isGroup) {
                ProjectMembershipFields pmFields = new ProjectMembershipFields();
                FieldElement pmProjectId = query.addMember(pmFields.project().id(), "pmProjectId");
                FieldElement pmUserId = query.addMember(pmFields.member().id(), "userId");

                query.addWhere(new JoinClause(projectId, pmProjectId));
                // Direct member: the project membership row must name the current user.
                query.addWhere(new EqualityClause(pmUserId, EqualityClause.EQUALS, authenticationService.getCurrentUserPOJO(new UserSessionKey[0]).getId()));
            }
            else {
                RoleGroupFields rgFields = new RoleGroupFields();
                FieldElement rgProjectId = query.addMember(rgFields.project().id(), "role_group.project_id");
                FieldElement rgGroupId = query.addMember(rgFields.group().id(), "role_group.group_id");

                GroupMembershipFields gmFields = new GroupMembershipFields();
                FieldElement gmGroupId = query.addMember(gmFields.group().id(), "groupmembership.group_id");
                FieldElement gmMemberId = query.addMember(gmFields.member().id(), "groupmembership.member_id");

                // Group member: project, then role group, then group membership of the current
                // user.
                query.addWhere(new JoinClause(rgProjectId, projectId));
                query.addWhere(new JoinClause(rgGroupId, gmGroupId));
                query.addWhere(new EqualityClause(gmMemberId, EqualityClause.EQUALS, authenticationService.getCurrentUserPOJO(new UserSessionKey[0]).getId()));
            }
        }

        // Add permission checks
        accessControlService.addPermissionCheckToQuery(query, fields, query.getFieldElement(PROJECT_PATH),
                projectPath, permission);

        //set bind variables
        Map bindVariableMap = new HashMap();
        // The prefix is bound as is for the exact match and with ".%" appended for the like match.
        // A null prefix binds null and the literal text "null.%".
        bindVariableMap.put(TRANSACTION_STATUS, transactionStatus);
        bindVariableMap.put(PROJECT_PATH, projectPath.getProjectPathString());
        bindVariableMap.put(PROJECT_PATH_LIKE, projectPath.getProjectPathString() + "." + "%");
        bindVariableMap.put(FOLDER_PATH, prefix);
        bindVariableMap.put(FOLDER_PREFIX, prefix + "." + "%");
        query.setBindVariableValues(bindVariableMap);
        return query;
    }
}
