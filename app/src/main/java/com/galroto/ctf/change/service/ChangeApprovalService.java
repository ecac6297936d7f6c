/*
 * Declares the local operations for change approval on objects. These cover choosing, per object
 * type and context, which fields need approval or are ignored; recording an edit as pending change
 * transactions; reading, approving or rejecting those transactions; and counting or listing them
 * by project or folder. Every method except removeChangeTransactionByTarget ends in an optional
 * UserSessionKey varargs parameter, so callers may leave out the session. Several operations come
 * in overloads that take the object either as an ObjectKey or as a String id.
 */
package com.galroto.ctf.change.service;

import com.galroto.ctf.base.util.UnknownPropertyException;
import com.galroto.ctf.common.exceptions.ChangeApprovalException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PendingChangesConflictException;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.changeapproval.ChangeApprovalItemList;
import com.jalvinex.sf.server.services.changeapproval.ChangeTransactionDO;
import com.jalvinex.sf.server.services.core.ObjectDO;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.types.ChangeTransactionKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.ObjectType;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Map;

/**
 * Local business interface of the ChangeApprovalServiceImpl session bean.
 */
public interface ChangeApprovalService {

    /**
     * Paired with getApprovalFields, which takes the same object type and context but returns the
     * array of field names instead of taking it.
     */
    void setApprovalFields(ObjectType objectType, String context, String[] approvalFields,
            UserSessionKey... sessionKey) throws ChangeApprovalException;

    String[] getApprovalFields(ObjectType objectType, String context, UserSessionKey... sessionKey);

    /**
     * Takes the same object type, context and field-name array as setApprovalFields.
     */
    void setIgnoreFields(ObjectType objectType, String context, String[] approvalFields, UserSessionKey... sessionKey)
            throws ChangeApprovalException;

    ObjectKey getTargetId(ChangeTransactionKey trxId, UserSessionKey... sessionKey) throws ChangeApprovalException;

    /**
     * Three overloads exist: by ObjectKey, by String id, and by ObjectKey plus one field name;
     * only the last declares no ChangeApprovalException.
     */
    boolean isPendingApproval(ObjectKey objectKey, UserSessionKey... sessionKey) throws ChangeApprovalException;

    boolean isPendingApproval(String objectKey, UserSessionKey... sessionKey) throws ChangeApprovalException;

    boolean isPendingApproval(ObjectKey objectKey, String fieldName, UserSessionKey... sessionKey);

    /**
     * @return the pending change transactions of the object (ChangeTransactionDO), each with the
     *         changed values by field name (String to String); the map is raw as callers read
     *         the values under their own types
     */
    Map getPendingChanges(ObjectKey objectId, UserSessionKey... sessionKey);

    /**
     * The String overload states in its type the same shape the raw ObjectKey overload documents:
     * each pending ChangeTransactionDO mapped to its changed values keyed by field name.
     */
    Map<ChangeTransactionDO, Map<String, String>> getPendingChanges(String objectId, UserSessionKey... sessionKey);

    /**
     * Receives the object before and after an edit, the same pair that getChangeMap and
     * assertNoChangeConflict take; UnknownPropertyException is the exception PropertyMap raises
     * for a property name its bean class lacks.
     */
    Map setPendingChanges(String context, ObjectDO originalData, ObjectDO updatedData, UserSessionKey... sessionKey)
            throws PendingChangesConflictException, UnknownPropertyException, ChangeApprovalException;

    ChangeTransactionDO getChangeTransactionData(ChangeTransactionKey key, UserSessionKey... sessionKey)
            throws NoSuchObjectException;

    /**
     * Approval returns an ObjectDO while rejectPendingChanges returns nothing; both take the
     * transaction key together with the object's original data.
     */
    ObjectDO approvePendingChanges(ChangeTransactionKey trxId, ObjectDO originalData, UserSessionKey... sessionKey)
            throws ChangeApprovalException;

    void rejectPendingChanges(ChangeTransactionKey trxId, ObjectDO originalData, UserSessionKey... sessionKey)
            throws ChangeApprovalException;

    Map getChangeMap(String context, ObjectDO originalData, ObjectDO updatedData, UserSessionKey... sessionKey)
            throws ChangeApprovalException, UnknownPropertyException, PendingChangesConflictException;

    /**
     * Returns only a count, whereas the getChangeTransactionList overloads return an item list;
     * the ProjectPath list overload shares the itemScope argument and adds numRows.
     */
    int getChangeTransactionCount(ProjectPath projectPath, Operation operation, String folderPrefix, String status,
            int itemScope, UserSessionKey... sessionKey) throws RBACPermissionDeniedException;

    ChangeApprovalItemList getChangeTransactionList(FolderPath folderPath, Operation operation, Filter filter,
            UserSessionKey... sessionKey) throws RBACPermissionDeniedException, SearchQuerySyntaxException;

    ChangeApprovalItemList getChangeTransactionList(ProjectPath projectPath, Operation operation, Filter filter,
            int itemScope, int numRows, UserSessionKey... sessionKey) throws RBACPermissionDeniedException,
            SearchQuerySyntaxException;

    /**
     * Declares only PendingChangesConflictException, unlike setPendingChanges, which also declares
     * UnknownPropertyException and ChangeApprovalException.
     */
    void assertNoChangeConflict(String context, ObjectDO originalData, ObjectDO updatedData,
            UserSessionKey... sessionKey) throws PendingChangesConflictException;

    /**
     * The one method without a session key parameter; it takes the target id as a String.
     */
    void removeChangeTransactionByTarget(String targetId);
}
