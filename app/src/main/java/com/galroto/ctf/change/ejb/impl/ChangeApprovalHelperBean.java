/*
 * Runs a change-approval workflow for data objects. Per-type, per-context preference rows mark
 * properties as "require" or "ignore". setPendingChanges compares an original and an updated
 * object, stores the submitted values as one transaction of status "P", writes the original values
 * back into the updated object, emails approvers and audits. approvePendingChanges replays the
 * stored values onto an object through reflection setters and closes the transaction as "A";
 * rejectPendingChanges closes it as "R" and audits. The query methods build lists and counts of
 * pending transactions by folder or by project, and the bean keeps no state between calls.
 */
package com.galroto.ctf.change.ejb.impl;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.applicationregistry.service.ApplicationRegistryService;
import com.galroto.ctf.auditing.service.AuditingService;
import com.galroto.ctf.authentication.service.AuthenticationService;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.util.ObjectMarshalingUtil;
import com.galroto.ctf.base.util.PropertyMap;
import com.galroto.ctf.base.util.UnknownPropertyException;
import com.galroto.ctf.change.model.ChangePreference;
import com.galroto.ctf.change.model.ChangeTransaction;
import com.galroto.ctf.change.model.PendingChange;
import com.galroto.ctf.change.repository.ChangePreferenceRepository;
import com.galroto.ctf.change.repository.ChangeTransactionRepository;
import com.galroto.ctf.change.repository.PendingChangeRepository;
import com.galroto.ctf.common.exceptions.ChangeApprovalException;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PendingChangesConflictException;
import com.galroto.ctf.common.exceptions.TemplateDisabledException;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.messaging.service.MessagingService;
import com.galroto.ctf.user.service.UserService;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.common.filter.StringFilter;
import com.jalvinex.sf.server.apps.sfmain.changeapproval.ChangeTransactionListQuery;
import com.jalvinex.sf.server.apps.sfmain.core.CoreUtil;
import com.jalvinex.sf.server.common.querygenerator.Aggregators;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.QueryCombiner;
import com.jalvinex.sf.server.common.querygenerator.QueryConstants;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.clause.InClause;
import com.jalvinex.sf.server.common.querygenerator.clause.JoinClause;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.fields.AbstractFields;
import com.jalvinex.sf.server.fields.FieldsUtil;
import com.jalvinex.sf.server.fields.ItemExtensionFields;
import com.jalvinex.sf.server.fields.sfmain.ChangeFields;
import com.jalvinex.sf.server.fields.sfmain.ChangePreferenceFields;
import com.jalvinex.sf.server.fields.sfmain.GroupMembershipFields;
import com.jalvinex.sf.server.fields.sfmain.ItemFields;
import com.jalvinex.sf.server.fields.sfmain.ProjectMembershipFields;
import com.jalvinex.sf.server.fields.sfmain.RoleGroupFields;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.auditing.AuditChange;
import com.jalvinex.sf.server.services.auditing.AuditChangeStatus;
import com.jalvinex.sf.server.services.changeapproval.ChangeApprovalItemList;
import com.jalvinex.sf.server.services.changeapproval.ChangePreferenceList;
import com.jalvinex.sf.server.services.changeapproval.ChangePreferenceListFilter;
import com.jalvinex.sf.server.services.changeapproval.ChangePreferenceRow;
import com.jalvinex.sf.server.services.changeapproval.ChangeTransactionDO;
import com.jalvinex.sf.server.services.core.DataList;
import com.jalvinex.sf.server.services.core.DataListIterator;
import com.jalvinex.sf.server.services.core.ItemDO;
import com.jalvinex.sf.server.services.core.ItemList;
import com.jalvinex.sf.server.services.core.ItemRow;
import com.jalvinex.sf.server.services.core.ObjectDO;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.services.user.UserRow;
import com.jalvinex.sf.server.types.ChangeTransactionKey;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.ObjectType;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJB;
import javax.enterprise.context.Dependent;
import javax.inject.Inject;

/**
 * Dependent scope gives each injection point its own instance. Every field is an injected
 * collaborator, so calls share only the repositories and services.
 */
@Dependent
public class ChangeApprovalHelperBean {
    /**
     * Used only for debug messages, and each one is guarded by isDebugEnabled so the string is
     * built only when debug logging is on.
     */
    @Inject
    private Logger smLogger;
    @Inject
    private PendingChangeRepository pendingChangeRepository;
    @Inject
    private ChangeTransactionRepository changeTransactionRepository;
    /**
     * Preference rows are read by context, type string and property name in addPreference and
     * deletePreference. The query in getPreferenceList bypasses this repository.
     */
    @Inject
    ChangePreferenceRepository changePreferenceRepository;

    @EJB
    private CoreService coreService;
    @EJB
    private ApplicationRegistryService applicationRegistryService;
    @EJB
    private MessagingService messagingService;
    @EJB
    private AuditingService auditingService;
    @EJB
    private AuthenticationService authenticationService;
    @EJB
    private UserService userService;
    @EJB
    private AccessControlService accessControlService;

    /**
     * Makes the stored set of properties with this preferenceType match approvalFields. Example:
     * stored {a, b} and approvalFields [b, c] gives c added, b left alone and a deleted. A null
     * approvalFields array throws NullPointerException at the loop.
     */
    public void setPreferences(ObjectType objectType,
                               String context,
                               String preferenceType,
                               String[] approvalFields)
            throws ChangeApprovalException {
        Set prefSet = getPreferences(objectType, context, preferenceType);
        if (prefSet == null) {
            prefSet = new HashSet();
        }
        // Holds names that were both requested and already stored, so the delete pass below leaves
        // them untouched.
        List ignoreList = new ArrayList();
        for (int i=0; i<approvalFields.length; i++) {
            String propertyName = approvalFields[i];
            // addPreference can also switch an existing row of the other type, for example from
            // "ignore" to "require", instead of creating a new row.
            if (!prefSet.contains(propertyName)) {
                addPreference(context, objectType, propertyName, preferenceType);
            }
            else {
                ignoreList.add(propertyName);
            }
        }
        // prefSet was read before any additions, so newly added names are never candidates for
        // deletion here. Only stored names missing from the request are removed.
        Iterator prefIter = prefSet.iterator();
        while (prefIter.hasNext()) {
            String propertyName = (String) prefIter.next();
            if (!ignoreList.contains(propertyName)) {
                // deletePreference removes a row only if its value still equals preferenceType.
                deletePreference(context, objectType, propertyName, preferenceType);
            }
        }
    }

    public boolean isPendingApproval(ObjectKey objectKey) {
        return isPendingApproval(objectKey.getGuid());
    }

    /**
     * "P" is the pending status. The object counts as pending if at least one such transaction
     * targets this guid.
     */
    public boolean isPendingApproval(String objectKey) {

        // objectKey here is the guid string, not an ObjectKey, which is why the ObjectKey overload
        // passes getGuid().
        Collection changes = changeTransactionRepository.findByTargetAndStatus(objectKey, "P");

        return changes.size() > 0;

    }
    /**
     * Per-property check that looks at pending change rows for this field instead of whole
     * transactions.
     */
    public boolean isPendingApproval(ObjectKey objectKey, String fieldName) {
        Collection changes = pendingChangeRepository.findByTargetPropertyAndStatus(
                objectKey.getGuid(), fieldName, "P");

        return changes.size() > 0;
    }

    /**
     * Compares the original and updated ObjectDO and throws the exception if
     * there are any conflicts between the changes that were made and the fields
     * which have been proposed for changed and are pending approval
     *
     * @param originalData
     * @param updatedData
     * @throws PendingChangesConflictException
     *
     */
    public void assertNoChangeConflict(String context,
            ObjectDO originalData,
            ObjectDO updatedData)
            throws PendingChangesConflictException
    {
        // The comparison is exact class equality, so a subclass instance and its parent class are
        // rejected.
        if (!originalData.getClass().equals(updatedData.getClass())) {
            // This exception should not occur as long as the method is called properly
            throw new IllegalArgumentException(
                "You can only check for change conflicts with two data objects" +
                "of the same type.");
        }
        if (!originalData.getId().getGuid().equals(updatedData.getId().getGuid())) {
            // This exception should not occur as long as the method is called properly
            throw new IllegalArgumentException(
                "Tried to check for change conflicts for objects with different ids.");
        }

        // Only properties that auditableChanges reports are considered. A property the data object
        // does not audit never conflicts.
        List changedProperties = getDataObjectChangedProperties(originalData, updatedData);

        if (changedProperties.size() == 0) {
            // No changes -> no conflict
            return;
        }

        // Throws on the first pending change row whose property is also changed. Example: changed
        // [title] with a pending "title" row throws, while a pending "status" row alone passes.
        Collection pendingChanges = pendingChangeRepository.findByTarget(originalData.getId().getGuid(), "P");
        Iterator iterator = pendingChanges.iterator();
        while (iterator.hasNext()) {
            PendingChange change = (PendingChange) iterator.next();
            
            if (changedProperties.contains(change.getPropertyName())) {
                throw new PendingChangesConflictException();
            }
        }
    }       
    
    /**
     * @param changeTransactionKey ID of ChangeTransaction
     * @return The ID of the target object associated with the given change transaction
     * @throws ChangeApprovalException
     */
    public ObjectKey getTargetId(ChangeTransactionKey changeTransactionKey) throws ChangeApprovalException {
        // A missing transaction surfaces as ChangeApprovalException. The stored target id string
        // is turned back into an ObjectKey by the registry.
        try {
            ChangeTransaction changeTransaction = changeTransactionRepository.findById(changeTransactionKey.getGuid());
            return applicationRegistryService.getObjectKey(changeTransaction.getTargetId());
        } catch (NoSuchObjectException e) {
            throw new ChangeApprovalException(e);
        }
    }

    /**
     * Unlike getTargetId, NoSuchObjectException for an unknown key propagates unwrapped to the
     * caller.
     */
    public ChangeTransactionDO getChangeTransactionData(ChangeTransactionKey key)
            throws NoSuchObjectException{
        ChangeTransaction changeTransaction = changeTransactionRepository.findById(key.getGuid());
        return getChangeTransactionData(changeTransaction);

    }

    public Map<ChangeTransactionDO, Map<String, String>> getPendingChanges(ObjectKey objectId) {
        return getPendingChanges(objectId.getGuid());
    }

    /**
     * Builds a map from each pending transaction's data object to its property-to-value map, using
     * two repository reads. The result is never null; it is empty when nothing is pending.
     */
    public Map<ChangeTransactionDO, Map<String, String>> getPendingChanges(String objectId) {

        Collection changeTransactions = changeTransactionRepository.findByTargetAndStatus(objectId, "P");
        Collection changes = pendingChangeRepository.findByTarget(objectId, "P");

        Map changeMap = new HashMap();
        Map transactionMap = new HashMap();

        Iterator trxIter = changeTransactions.iterator();
        while (trxIter.hasNext()) {
            ChangeTransaction changeTransaction = (ChangeTransaction) trxIter.next();
            // Each transaction becomes a fresh ChangeTransactionDO, so later lookups must use
            // these exact instances as keys.
            ChangeTransactionDO trxData = getChangeTransactionData(changeTransaction);

            // We only need the pending transactions
            if ("P".equals(trxData.getStatus())) {
                changeMap.put(trxData, new HashMap());
                // Indexes the data objects by guid so the change loop can find the key object from
                // the id string held on each PendingChange.
                transactionMap.put(trxData.getId().getGuid(), trxData);
            }
        }
        Iterator iter = changes.iterator();
        while (iter.hasNext()) {
            PendingChange pendingChanges = (PendingChange) iter.next();
            String trxId = pendingChanges.getChangeTransaction().getId();
            
            // If a change's transaction is not in transactionMap, get returns null and
            // changeMap.get(null) also returns null on a HashMap, so the change is skipped.
            Map changeRowMap = (Map) changeMap.get(transactionMap.get(trxId));
            if (changeRowMap != null) {
                // Values are stored marshaled and are unmarshaled here, so the map holds the
                // values as they were submitted.
                changeRowMap.put(pendingChanges.getPropertyName(),
                        ObjectMarshalingUtil.unmarshalObject(pendingChanges.getPropertyValue()));
            }
        }
        return changeMap;
    }

    /**
     * Copies common metadata through CoreUtil, then sets status and target. Change and closing
     * comments are always empty strings here.
     */
    private ChangeTransactionDO getChangeTransactionData(ChangeTransaction changeTransaction) {
        ChangeTransactionDO trxData = new ChangeTransactionDO();
        CoreUtil.copyMetaDataFromCTFObject(trxData, changeTransaction);
        trxData.setStatus(changeTransaction.getStatus());
        ObjectKey key = applicationRegistryService.getObjectKey(changeTransaction.getTargetId());
        trxData.setTargetId(key);
        trxData.setChangeComment("");
        trxData.setClosingComment("");

        return trxData;
    }

    /**
     * Counting is delegated to ChangeTransactionListQuery with the same arguments; only the
     * summing happens here.
     */
    public int getChangeTransactionCount(ProjectPath projectPath,
                                         Operation operation,
                                         String folderPrefix,
                                         String status,
                                         int itemScope)
            throws RBACPermissionDeniedException {

        DataList count = ChangeTransactionListQuery.executeTransactionCountQuery(
                projectPath, operation, folderPrefix, status, itemScope);

        // An empty result gives 0. The loop below would also give 0 with no rows.
        if (count.getRowCount() == 0) {
            return 0;
        }

        DataListIterator iter = count.getListIterator();
        int total = 0;
        // Sums the transactionCount column over every returned row. Example: rows with 3 and 5
        // give 8.
        while (iter.next()) {
            total += iter.getInt("transactionCount");
        }
        return total;

    }

    /**
     * Creates a set of pending changes for certain setPendingChanges
     * in the given ObjectDO.
     *
     * @param originalData the originalData object
     * @param updatedData the updatedData object
     * @return a Map of either new Changes that were submitted for approval OR
     *      returns a null object if no changes were made.
     * @throws PendingChangesConflictException thrown if any of the properties that
     *       were updated are already part of an open change transaction
     * @throws UnknownPropertyException
     * @throws ChangeApprovalException
     */
    public Map setPendingChanges(String context,
                                 ObjectDO originalData,
                                 ObjectDO updatedData)
            throws PendingChangesConflictException, UnknownPropertyException, ChangeApprovalException {

        ObjectDO referenceUpdate = null;
        
        /**
         * Make a clone so we don't mistakenly modify the original data object
         */
        try {
            // The clone keeps the submitted values, because getChangeMap writes original values
            // back into updatedData. The final audit entry compares the reverted updatedData with
            // this clone.
            referenceUpdate = (ObjectDO) updatedData.clone();
        } catch (CloneNotSupportedException e) {
            throw new ChangeApprovalException(e);
        }
        
        // Null means nothing needs approval. In that case updatedData has not been modified and no
        // transaction, email or audit is produced.
        Map changeMap = getChangeMap(context, originalData, updatedData);
        
        // Check if there's any changes to be made
        if (changeMap == null) {
            return null;
        }
        
        // Rejects the submission if any changed property already sits in an open transaction. When
        // this throws, updatedData has already had those fields reset by getChangeMap.
        Map pendingMap = getPendingChanges(originalData.getId());
        
        // Check if there's any potential conflicts
        if (pendingMap!= null && pendingMap.size() > 0) {
            Iterator trxIter = pendingMap.keySet().iterator();
            while (trxIter.hasNext()) {
                ChangeTransactionDO trxData = (ChangeTransactionDO) trxIter.next();
                Map trxChanges = (Map) pendingMap.get(trxData);
                Iterator pendingIter = trxChanges.keySet().iterator();
                while (pendingIter.hasNext()) {
                    String pendingChange = (String) pendingIter.next();
                    if (changeMap.containsKey(pendingChange)) {
                        throw new PendingChangesConflictException();
                    }
                }
            }
        }
        
        // Create the appropriate change transactions and pending changes
        Iterator iter = changeMap.keySet().iterator();
        // One transaction holds all properties in changeMap. It records the target guid, the
        // creating user's id (null when there is no created-by user) and the current transaction
        // key's guid.
        if (iter.hasNext()) {
            ChangeTransaction transaction = changeTransactionRepository.create(originalData.getId().getGuid(),
                    authenticationService.getCreatedByUserPOJO() == null ?
                    null : authenticationService.getCreatedByUserPOJO().getId(),
                    coreService.getTransactionKey().getGuid());

            while (iter.hasNext()) {
                String propertyName = (String) iter.next();
                // One PendingChange row per property, holding the submitted value taken from
                // changeMap.
                pendingChangeRepository.create(transaction,
                                                propertyName,
                                                changeMap.get(propertyName));
            }

        }
        
        try {

            // Notification applies only to ItemDO objects. Recipients are users permitted to
            // perform "edit" with "administerChange" on this object's type.
            if (originalData instanceof ItemDO) {
                Operation operation = new Operation(
                    originalData.getType(), "edit",
                    "administerChange", null, null);
                List userList = accessControlService.listUsersWithPermissionOnObject(
                    originalData.getId(), operation, false, false, true, false,
                    true, true, new UserSessionKey[]{});
                sendChangeApprovalEmail((UserRow[]) userList.toArray(new UserRow[0]),
                    (ItemDO)originalData);

            }

        } catch (InvalidUsernameException e) {
            throw new SfSystemException(e);
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }
        
        // Records the pending update with status PENDING. The diff is between the reverted
        // updatedData and the submitted clone, so it lists the withheld properties.
        auditingService.createAuditEntry(updatedData.getId(),
                "update",
                updatedData.auditableChanges(referenceUpdate),
                null,
                AuditChangeStatus.PENDING,
                new UserSessionKey[]{});
        
        // Returns property name to submitted value, the same map that was stored as pending
        // changes.
        return changeMap;
    }

    /**
     * Sends out an email to all the userRows listed if pending changes are made to
     * items in their projects.
     * @param rows
     * @param itemData
     */

    public void sendChangeApprovalEmail(UserRow[] rows, ItemDO itemData) throws InvalidUsernameException {

        // One templated email per row. An exception other than TemplateDisabledException ends the
        // loop, so later rows get no mail.
        for (int i=0; i<rows.length; i++) {
            String name = rows[i].getUsername();

            // The user's data is looked up by username, and that lookup is what the email is
            // addressed to.
            UserDO userDO = userService.getUserData(name, false, false, new UserSessionKey[]{});

            HashMap params = new HashMap();
            params.put("item", itemData);
            try {
                // The "changeapproval_pending_change" template receives the item under the key
                // "item". A disabled template skips only this recipient.
                messagingService.sendTemplatedSystemEmail(userDO, "changeapproval_pending_change", params, new UserSessionKey[]{});
            } catch (TemplateDisabledException e) {
                // template is disabled, no email is sent
            }
        }
    }
    
    /**
     * Applies the pending changes of the given change transaction to the
     * object
     *
     * @param trxId ID of change transaction
     * @param originalData the data object
     * @return the data object with the changes applied
     * @throws ChangeApprovalException
     */
    private ObjectDO applyPendingChanges(ChangeTransactionKey trxId, ObjectDO originalData)
            throws ChangeApprovalException {
        // The map is only checked for null, and the values applied below come from the
        // transaction's own rows.
        Map changeMap = getPendingChanges(originalData.getId());
       
        // Check if there's anything to be applied
        if (changeMap == null) {
            if (smLogger.isDebugEnabled()) {
                smLogger.debug("No changes to approve for object: " +
                        originalData.getId().getGuid());
            }
            return originalData;
        }
        
        // Only rows of the given transaction are applied, even if other pending transactions exist
        // for the same object.
        Collection pendingChanges = pendingChangeRepository.findByTransaction(trxId.getGuid());
        
        // A new PropertyMap is built from the class on every call; nothing is cached.
        PropertyMap propertyMap = getBeanInfo(originalData.getClass());
        
        Iterator iter = pendingChanges.iterator();
        while (iter.hasNext()) {
            PendingChange change = (PendingChange) iter.next();
            String propertyName = change.getPropertyName();
            // Stored values are marshaled, so each is unmarshaled before being passed to the
            // setter.
            Object pendingValue = ObjectMarshalingUtil.unmarshalObject(change.getPropertyValue());

            Method writeMethod;
            try {
                writeMethod = propertyMap.getWriteMethod(propertyName);
            } catch (UnknownPropertyException e) {
                throw new ChangeApprovalException(e);
            }
            try {
                // Writes into the passed object itself. If a later property fails, earlier
                // properties stay written when the ChangeApprovalException is thrown.
                writeMethod.invoke(originalData, pendingValue);
            } catch (IllegalAccessException e) {
                throw new ChangeApprovalException(e);
            } catch (IllegalArgumentException e) {
                throw new ChangeApprovalException(e);
            } catch (InvocationTargetException e) {
                throw new ChangeApprovalException(e);
            }
        }
        
        return originalData;
    }
 
    /**
     * Applies the pending changes of the transaction to the object and
     * marks the transaction as approved
     *
     * @param trxId ID of the transaction
     * @param originalData - the object that the changes were made to
     * @return The updated object
     * @throws ChangeApprovalException
     */
    public ObjectDO approvePendingChanges(ChangeTransactionKey trxId, ObjectDO originalData) 
            throws ChangeApprovalException 
    {
        
        // Order matters: values are applied before closing, so a failure while applying leaves the
        // transaction open.
        if (smLogger.isDebugEnabled()) {
            smLogger.debug("Approving changes for object: " +
                        originalData.getId().getGuid());
        }
        // updatedData is the same instance as originalData, now holding the approved values.
        ObjectDO updatedData = applyPendingChanges(trxId, originalData);

        // 1001: approve
        closePendingChanges(trxId, 1001);
        return updatedData;
    }

    /**
     * Marks change transactions as rejected and audits the event
     *
     * @param trxId ID of the transaction
     * @param originalData - the data of the item to be rejected. This value
     *                       is copied into a separate object to apply pending
     *                       changes to, so that the passed data isn't changed.
     *
     * @throws ChangeApprovalException
     */
    public void rejectPendingChanges(ChangeTransactionKey trxId, ObjectDO originalData) throws ChangeApprovalException {
        // 1002: reject
        closePendingChanges(trxId, 1002);
        // Closing happens first. The clone then receives the rejected values only so the audit can
        // show what was refused, leaving the caller's object unchanged.
        ObjectDO originalClone;
        try {
            originalClone = (ObjectDO) originalData.clone();
        } catch (CloneNotSupportedException e) {
            throw new ChangeApprovalException(e);
        }

        // The result is ignored because applyPendingChanges mutates and returns originalClone
        // itself.
        applyPendingChanges(trxId, originalClone);

        // The audit diff runs from the caller's data to the clone with the rejected values,
        // recorded with status REJECTED.
        auditingService.createAuditEntry(originalClone.getId(),
                "changesRejected",
                originalData.auditableChanges(originalClone),
                null,
                AuditChangeStatus.REJECTED,
                new UserSessionKey[]{});
    }
    
    
    /**
     * Checks the preferences and builds a Map of the changed properties
     * to their values in the updatedData object.
     * Note: The changed properties of the updatedData object are reset to
     * the values of the originalData object.
     * @param originalData
     * @param updatedData
     * @return Map of changes, or null if no changes need approval
     * @throws ChangeApprovalException
     */
    public Map getChangeMap(String context, ObjectDO originalData, ObjectDO updatedData)
            throws ChangeApprovalException, UnknownPropertyException {

        // Null inputs, different classes, or getType() values that differ by reference are all
        // rejected before any preference is read.
        if ((originalData == null)||(updatedData == null)){
            throw new ChangeApprovalException(
                    "An invalid data object was passed into the " +
                    "Change Approval System");
        } else if (originalData.getClass() != updatedData.getClass()) {
            throw new ChangeApprovalException(
                    "The two objects being compared are not of the same type");
        } else if (originalData.getType() != updatedData.getType()) {
            throw new ChangeApprovalException(
                    "The two objects being compared are not of the same type");
        }

        try {
            // Setter and getter lookup for every property comes from this map, built from the
            // original object's class.
            PropertyMap propertyMap = getBeanInfo(originalData.getClass());
            Set approvalFields = getPreferences(originalData.getType(),
                                                context,
                                                "require");

            Set ignoreFields = getPreferences(originalData.getType(),
                                              context,
                                              "ignore");
            // Check that some fields are actually set to approve
            if ((approvalFields == null) || (approvalFields.size() == 0)){
                return null;
            }
            
            // Check if all fields are added to the ignoreFields list
            if (ignoreFields!=null && (ignoreFields.size() ==  propertyMap.size())){
                return null;
            }

            // Get all the changed fields
            List changedFieldList = getDataObjectChangedProperties(originalData, updatedData);

            // Remove all the fields that are supposed to be ignored
            if (ignoreFields != null) {
                Iterator iterator = ignoreFields.iterator();
                while (iterator.hasNext()) {
                    // remove(Object) drops one occurrence of each ignored name from the changed
                    // list.
                    changedFieldList.remove(iterator.next());
                }
            }

            // Check if one of the changed fields requires approval
            boolean requiresApproval = false;
            // One required property is enough. Example: require {title}, ignore {description},
            // changed [title, description, status] leaves [title, status], and both become
            // pending, not only title.
            Iterator iterator = changedFieldList.iterator();
            while (iterator.hasNext()) {
                String propertyName = (String) iterator.next();
                if (approvalFields.contains(propertyName)) {
                    requiresApproval = true;
                }
            }

            // If no changes were made, or none of the changes are required by the preferences
            // then there should be no pending change
            if (!requiresApproval || changedFieldList.size() <= 0) {
                return null;
            }

            // Every remaining changed property is withheld, whether or not it is itself required.
            // An unknown name throws UnknownPropertyException from getReadMethod or
            // getWriteMethod.
            Map changedMap = new HashMap();
            iterator = changedFieldList.iterator();
            while (iterator.hasNext()) {
                String propertyName = (String) iterator.next();
                // Get methods for the field
                Method readMethod = propertyMap.getReadMethod(propertyName);
                Method writeMethod = propertyMap.getWriteMethod(propertyName);

                //Store the new value to be approved in the map
                changedMap.put(propertyName, readMethod.invoke(updatedData,
                        (Object[])null));
                
                // Read the original object's value
                Object origValue = readMethod.invoke(originalData, (Object[])null);
                
                // Reset the updated object's field to the original value
                writeMethod.invoke(updatedData, origValue);
            }
            return changedMap;

        } catch (IllegalAccessException e) {
            throw new SfSystemException(e);
        } catch (InvocationTargetException e) {
            throw new SfSystemException(e);
        }
    } 
    
    /**
     * Collects property names in the order auditableChanges returns them; a name reported twice
     * appears twice.
     */
    private List getDataObjectChangedProperties(ObjectDO originalData, ObjectDO updatedData) {

        
        List changedProperties = new ArrayList();
        
        Collection changes = originalData.auditableChanges(updatedData);
        Iterator iterator = changes.iterator();
        while (iterator.hasNext()) {
            AuditChange auditChange = (AuditChange) iterator.next();
            changedProperties.add(auditChange.getPropertyName());
        }
        return changedProperties;

    }

    /**
     * Closes the change transaction: deletes it (1000), marks it as
     * approved (1001) or marks it as rejected (any other value).
     *
     * @param trxId
     * @param method
     * @throws ChangeApprovalException
     */
    private void closePendingChanges(ChangeTransactionKey trxId, int method)
        throws ChangeApprovalException {
        
        if (smLogger.isDebugEnabled()) {
            smLogger.debug("Closing changes for transaction: " +
                    trxId.getGuid() + ", method: " + method);
        }
        
        ChangeTransaction changeTrx = null;
        try {
            // An unknown transaction id becomes ChangeApprovalException before any status change.
            changeTrx = changeTransactionRepository.findById(trxId.getGuid());
        } catch (NoSuchObjectException e) {
            throw new ChangeApprovalException(e);
        }

        // The shown callers pass only 1001 and 1002. Any value other than 1000 or 1001 closes the
        // transaction as rejected.
        switch (method) {
        case 1000:
            // Deletion goes through the repository with the current user rather than recording a
            // closing status.
            changeTransactionRepository.delete(authenticationService.getCurrentUser(), changeTrx);
            break;
            case 1001:
                // Closing records the status letter together with the current transaction key's
                // guid.
                changeTransactionRepository.closeTransaction(changeTrx, "A", coreService.getTransactionKey().getGuid());
                break;
            default:
                changeTransactionRepository.closeTransaction(changeTrx, "R", coreService.getTransactionKey().getGuid());
                break;
        }
    }

    /**
     * Gets a list of all fields required for approval or ignored for approval,
     * based on the passed in preferenceType. The method relies on the following
     * naming conventions:
     * <ul>
     * <li>preferenceValue - The String representation of the preference type</li>
     * <li>preferenceName - The property name</li>
     * <li>Context - The context that the property is being set in</li>
     * </ul>
     *
     * @param objectType
     * @param context Context of the specified preference
     * @param preferenceType Returns a set of preference names (property names) for the given type
     * @return Set containing preferences
     */
    public Set getPreferences(ObjectType objectType, String context, String preferenceType) {

        // Restricts rows to those whose preference value equals preferenceType, for example
        // "require" or "ignore".
        StringFilter filter = StringFilter.newEqualsFilter(
                ChangePreferenceListFilter.PREFERENCE_VALUE, preferenceType);

        ChangePreferenceList preferenceList;
        try {
            preferenceList = getPreferenceList(objectType, context, filter);
        } catch (SearchQuerySyntaxException e) {
            // A query syntax failure is rethrown unchecked, so callers never see
            // SearchQuerySyntaxException.
            throw new SfSystemException(e);
        }
        // Returns only property names, never null and possibly empty; duplicate names from several
        // rows collapse in the set.
        Set preferenceSet = new HashSet();
        Iterator iterator = preferenceList.iterator();
        while (iterator.hasNext()) {
            ChangePreferenceRow row = (ChangePreferenceRow)iterator.next();
            preferenceSet.add(row.getPreferenceName());
        }
        return preferenceSet;
    }
    
    private PropertyMap getBeanInfo(Class objectDataClass)  {
        return new PropertyMap(objectDataClass);
    }

    /**
     * Type string and context are matched in the where clause but not selected. Only name and
     * value are returned, with an optional extra filter applied.
     */
    private ChangePreferenceList getPreferenceList(ObjectType objectType,
                                                   String context,
                                                   Filter filter)
            throws SearchQuerySyntaxException {
        ChangePreferenceFields fields = new ChangePreferenceFields();
        Query query = new Query();
        FieldElement name = query.addMember(fields.preferenceName(), "preferenceName");
        FieldElement value = query.addMember(fields.preferenceValue(), "preferenceValue");
        FieldElement contextField = query.addMember(fields.context(), "context");
        FieldElement objectTypeString = query.addMember(fields.objectTypeString(), "objectTypeString");
        query.addWhere(new EqualityClause(objectTypeString, EqualityClause.EQUALS, objectType.getTypeString()));
        query.addWhere(new EqualityClause(contextField, EqualityClause.EQUALS, context));
        if (filter != null) {
            query.addFilter(filter);
        }
        query.addSelect(name);
        query.addSelect(value);
        return (ChangePreferenceList) query.execute(new ChangePreferenceList());
    }
    
    /**
     * Add a change preference with the specified attributes.
     * @param context
     * @param objectType
     * @param propertyName
     * @param preferenceValue
     * @throws ChangeApprovalException
     */
    private void addPreference(String context,
                               ObjectType objectType,
                               String propertyName,
                               String preferenceValue) throws ChangeApprovalException {

        // A preference of the context found with the same value is left alone; one with a
        // different value has its value switched instead of a new preference being created.
        try {
            // A missing row raises NoSuchObjectException, which takes the create path below.
            ChangePreference changePreference = changePreferenceRepository.findByContextName(
                    context, objectType.getTypeString(), propertyName);

            // already exists with that value
            if (changePreference.getPreferenceValue().equals(preferenceValue))
                return;

            // The found entity's value is switched in place, with no further repository call here.
            changePreference.setPreferenceValue(preferenceValue);

        } catch (NoSuchObjectException e) {
            // doesn't already exist
            changePreferenceRepository.create(objectType.getTypeString(), context, propertyName, preferenceValue);
        }

    }
    /**
     * Removes the preference from the database if it has the given value.
     * @param context
     * @param objectType
     * @param propertyName
     * @param preferenceValue
     * @throws ChangeApprovalException
     */
    private void deletePreference(String context, ObjectType objectType, String propertyName, String preferenceValue)
            throws ChangeApprovalException {

        // An absent row is not an error; the method returns quietly.
        ChangePreference changePreference = null;
        try {
             changePreference = changePreferenceRepository.findByContextName(
                    context, objectType.getTypeString(), propertyName);
        } catch (NoSuchObjectException e) {
            return; // doesn't exist, nothing to do
        }

        // A row switched to the other type is kept. Example: a delete for "ignore" leaves a
        // "require" row alone.
        if (changePreference.getPreferenceValue().equals(preferenceValue)) {
            changePreferenceRepository.remove(changePreference);
        }
    }

    /**
     * Lists the pending change transactions of the items in the given folder.
     *
     * @param folderPath
     * @param operation
     * @param filter
     * @return
     * @throws RBACPermissionDeniedException
     * @throws SearchQuerySyntaxException
     */
    public ChangeApprovalItemList getChangeTransactionList(FolderPath folderPath,
                                                           Operation operation,
                                                           Filter filter)
            throws RBACPermissionDeniedException, SearchQuerySyntaxException {
        // Resolves the folder, then collects the guids of all items the folder's item query
        // returns for this operation.
        FolderKey folderId = coreService.getFolderKey(folderPath, new UserSessionKey[]{});
        Query allItemsQuery = null;
        try {
            allItemsQuery = coreService.getAllItemsQuery(folderId, operation);
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }
        ItemList allItems = (ItemList) allItemsQuery.execute(new ItemList());

        // Collect the ids of all items in the folder
        String[] itemIds = new String[allItems.getRowCount()];
        int j = 0;
        Iterator i = allItems.iterator();
        while (i.hasNext()) {
            ItemRow itemRow = (ItemRow) i.next();
            itemIds[j] = itemRow.getId().getGuid();
            j++;
        }
        // An empty folder returns an empty list without running the change query, so the IN clause
        // never gets an empty array.
        if (j == 0) {
            return new ChangeApprovalItemList();
        }

        // Joins each change row to its transaction and to the item it targets, keeping only
        // transactions in status "P".
        Query query = new Query();
        ChangeFields changeFields = new ChangeFields();
        ItemFields item = new ItemFields();

        FieldElement id = query.addMember(changeFields.transaction().id(), "id");
        FieldElement targetId = query.addMember(changeFields.transaction().targetId(), "targetId");
        FieldElement status = query.addMember(changeFields.transaction().status(), "status");
        FieldElement createdByFullName= query.addMember(changeFields.transaction().createdBy().fullName(), "createdByFullName");
        FieldElement createdByUsername= query.addMember(changeFields.transaction().createdBy().username(), "createdByUsername");
        FieldElement createdOn = query.addMember(changeFields.transaction().dateCreated(), "dateCreated");
        FieldElement changeId = query.addMember(changeFields.id(), "changeId");
        FieldElement itemId = query.addMember(item.id(), "itemId");
        FieldElement folderPathField = query.addMember(item.folder().path(), "folderPathString");
        FieldElement folderTitle = query.addMember(item.folder().title(), "folderTitle");
        FieldElement projectPathField = query.addMember(item.folder().project().path(), "projectPathString");
        FieldElement itemName = query.addMember(item.name(), "itemName");
        FieldElement itemTitle = query.addMember(item.title(), "title");
        // Grouping by the transaction and item columns makes COUNT of change ids the number of
        // changed fields. Example: a transaction with 3 change rows yields one row with
        // fieldsCount 3.
        FieldElement fieldCount = query.addOperator(Aggregators.COUNT, changeId, "fieldsCount");

        query.addSelect(id);
        query.addSelect(createdByFullName);
        query.addSelect(createdByUsername);
        query.addSelect(createdOn);
        query.addSelect(projectPathField);
        query.addSelect(folderPathField);
        query.addSelect(folderTitle);
        query.addSelect(itemName);
        query.addSelect(itemId);
        query.addSelect(itemTitle);
        query.addSelect(fieldCount);

        // targetId and status are members used only in where clauses; they are not selected.
        InClause inItems = new InClause(targetId, itemIds);
        query.addWhere(inItems);
        query.addWhere(new EqualityClause(status, EqualityClause.EQUALS, "P"));
        query.addWhere(new JoinClause(itemId, targetId));

        query.addGroupByColumn(id);
        query.addGroupByColumn(createdByFullName);
        query.addGroupByColumn(createdByUsername);
        query.addGroupByColumn(createdOn);
        query.addGroupByColumn(projectPathField);
        query.addGroupByColumn(folderPathField);
        query.addGroupByColumn(folderTitle);
        query.addGroupByColumn(itemName);
        query.addGroupByColumn(itemId);
        query.addGroupByColumn(itemTitle);

        // Sorted by creation date, with the transaction id as a tie-breaker.
        query.addOrderByColumn(createdOn, 0);
        query.addOrderByColumn(id, 0);
        if (filter != null) {
            query.addFilter(filter);
        }
        return (ChangeApprovalItemList) query.execute(new ChangeApprovalItemList());
    }

    /**
     * Lists the pending change transactions in the given project and its
     * subprojects, combining the results for project members and group members.
     *
     * @param projectPath
     * @param operation
     * @param filter
     * @param itemScope
     * @param numRows
     * @return
     * @throws RBACPermissionDeniedException
     * @throws SearchQuerySyntaxException
     */
    public ChangeApprovalItemList getChangeTransactionList(ProjectPath projectPath,
                                                           Operation operation,
                                                           Filter filter,
                                                           int itemScope,
                                                           int numRows)
            throws RBACPermissionDeniedException, SearchQuerySyntaxException{
        // Runs one query for direct project membership and one for membership through role groups,
        // then combines them.
        QueryCombiner combiner = new QueryCombiner();
        Query projectMemberQuery = generateChangeTransactionListQuery(
                projectPath, operation, itemScope, false);
        Query groupMemberQuery = generateChangeTransactionListQuery(
                projectPath, operation, itemScope, true);

        // Filter queries
        if (filter != null) {
            // The same filter goes on both queries so each side of the combination is restricted
            // alike.
            projectMemberQuery.addFilter(filter);
            groupMemberQuery.addFilter(filter);
        }

        combiner.addQuery(projectMemberQuery);
        combiner.addQuery(groupMemberQuery);

        // Rows 0 to numRows - 1 are requested. Example: numRows 25 gives rows 0 through 24.
        return (ChangeApprovalItemList) combiner.execute(new ChangeApprovalItemList(), 0 , numRows - 1);
    }

    private static Query generateChangeTransactionListQuery(ProjectPath projectPath,
                                                            Operation operation,
                                                            int itemScope,
                                                            boolean isGroup)
            throws RBACPermissionDeniedException, SearchQuerySyntaxException {
        Query query = new Query();
        ChangeFields changeFields = new ChangeFields();
        // The operation's object type must have a fields class that extends ItemExtensionFields,
        // or the cast below throws ClassCastException.
        AbstractFields baseFields =
                FieldsUtil.getFields(operation.getObjectType().getFieldsClassName());
        ItemFields item = ((ItemExtensionFields) baseFields).extensionItem();


        FieldElement id = query.addMember(changeFields.transaction().id(), "id");
        FieldElement targetId = query.addMember(changeFields.transaction().targetId(), "targetId");
        FieldElement status = query.addMember(changeFields.transaction().status(), "status");
        FieldElement createdByFullName= query.addMember(changeFields.transaction().createdBy().fullName(), "createdByFullName");
        FieldElement createdByUsername= query.addMember(changeFields.transaction().createdBy().username(), "createdByUsername");
        FieldElement createdOn = query.addMember(changeFields.transaction().dateCreated(), "dateCreated");
        FieldElement changeId = query.addMember(changeFields.id(), "changeId");
        FieldElement projectId = query.addMember(item.folder().project().id(), "project_id");
        FieldElement itemId = query.addMember(item.id(), "itemId");
        FieldElement folderPathField = query.addMember(item.folder().path(), "folderPathString");
        FieldElement folderTitle = query.addMember(item.folder().title(), "folderTitle");
        FieldElement projectPathField = query.addMember(item.folder().project().path(), "projectPathString");
        FieldElement projectTitleField = query.addMember(item.folder().project().title(), "projectTitle");
        FieldElement projectDeletedField = query.addMember(item.folder().project().deleted(), "projectDeletedField");
        FieldElement itemName = query.addMember(item.name(), "itemName");
        FieldElement itemTitle = query.addMember(item.title(), "title");
        FieldElement deleted = query.addMember(item.deleted(), "deleted");
        FieldElement fieldCount = query.addOperator(Aggregators.COUNT, changeId, "fieldsCount");

        // Restrict to projects the current user is a member of, unless the scope is 2000
        if (itemScope != 2000) {
            if (!isGroup) {
                // Direct path: joins the item's project to project memberships of the current
                // user.
                ProjectMembershipFields pmFields = new ProjectMembershipFields();

                FieldElement pmProjectId = query.addMember(pmFields.project().id(), "pmProjectId");
                FieldElement projectMemberId= query.addMember(pmFields.member().id(), "userId");
                query.addWhere(new JoinClause(projectId, pmProjectId));
                query.addWhere(new EqualityClause(projectMemberId, EqualityClause.EQUALS,
                        ServiceUtil.getAuthenticationService().getCurrentUserPOJO(
                                new UserSessionKey[]{}).getId()));
            } else {
                // Group path: joins the project to role groups, those to group memberships, and
                // those to the current user.
                RoleGroupFields roleGroup = new RoleGroupFields();
                FieldElement rgProjectId = query.addMember(roleGroup.project().id(), "role_group.project_id");
                FieldElement rgGroupId = query.addMember(roleGroup.group().id(), "role_group.group_id");
                GroupMembershipFields groupMember = new GroupMembershipFields();
                FieldElement gmGroupId= query.addMember(groupMember.group().id(), "groupmembership.group_id");
                FieldElement gmMemberId = query.addMember(groupMember.member().id(), "groupmembership.member_id");
                query.addWhere(new JoinClause(rgProjectId, projectId));
                query.addWhere(new JoinClause(rgGroupId, gmGroupId));
                query.addWhere(new EqualityClause(gmMemberId, EqualityClause.EQUALS,
                        ServiceUtil.getAuthenticationService().getCurrentUserPOJO(
                                new UserSessionKey[]{}).getId()));
            }
        }

        query.addSelect(id);
        query.addSelect(createdByFullName);
        query.addSelect(createdByUsername);
        query.addSelect(createdOn);
        query.addSelect(projectPathField);
        query.addSelect(projectTitleField);
        query.addSelect(folderPathField);
        query.addSelect(folderTitle);
        query.addSelect(itemName);
        query.addSelect(itemId);
        query.addSelect(itemTitle);
        query.addSelect(fieldCount);


        // Matches the given project path and its subprojects.
        query.addProjectOrSubprojectCondition("projectPathString", projectPath.getProjectPathString(), true, true);
        query.addWhere(new EqualityClause(status, EqualityClause.EQUALS, "P"));
        query.addWhere(new JoinClause(itemId, targetId));
        // Deleted items and items in deleted projects are left out.
        query.addWhere(new EqualityClause(deleted, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
        query.addWhere(new EqualityClause(projectDeletedField, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));

        // Grouping by transaction and item columns makes fieldsCount the number of change rows per
        // transaction.
        query.addGroupByColumn(id);
        query.addGroupByColumn(createdByFullName);
        query.addGroupByColumn(createdByUsername);
        query.addGroupByColumn(createdOn);
        query.addGroupByColumn(projectPathField);
        query.addGroupByColumn(projectTitleField);
        query.addGroupByColumn(folderPathField);
        query.addGroupByColumn(folderTitle);
        query.addGroupByColumn(itemName);
        query.addGroupByColumn(itemId);
        query.addGroupByColumn(itemTitle);

        query.addOrderByColumn(createdOn, 0);
        query.addOrderByColumn(id, 0);
        // The access control service adds its permission condition for the operation on top of the
        // clauses above, so rows the user cannot access are excluded.
        ServiceUtil.getAccessControlService().addPermissionCheckToQuery(
                query, baseFields, projectPathField, projectPath, operation);
        return query;
    }
}
