/*
 * Records audit entries with their property changes, and builds a paged, per-transaction audit
 * history for one object. Each created entry is stamped with the current user's id, or null when
 * there is none, and with the current transaction key's guid. getAuditHistory first picks a page
 * of transaction ids, then loads entries, changes, comments and attachments for only those ids and
 * merges them into one AuditHistoryData per transaction. Changes get formatted old and new values,
 * and the operations and move changes are reordered using the priority lists in AuditingConstants.
 */
package com.galroto.ctf.auditing.ejb.impl;

import com.galroto.ctf.attachment.service.AttachmentService;
import com.galroto.ctf.auditing.IAuditChange;
import com.galroto.ctf.auditing.model.AuditEntry;
import com.galroto.ctf.auditing.repository.AuditChangeRepository;
import com.galroto.ctf.auditing.repository.AuditEntryRepository;
import com.galroto.ctf.authentication.service.AuthenticationService;
import com.galroto.ctf.comment.service.CommentService;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.dataobject.attachment.AttachmentData;
import com.galroto.ctf.dataobject.auditing.AuditChangeData;
import com.galroto.ctf.dataobject.auditing.AuditHistoryData;
import com.galroto.ctf.dataobject.comment.CommentData;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.server.apps.sfmain.auditing.ListAuditTrailQuery;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.services.auditing.AuditChange;
import com.jalvinex.sf.server.services.auditing.AuditChangeStatus;
import com.jalvinex.sf.server.services.auditing.AuditDataFormat;
import com.jalvinex.sf.server.services.auditing.AuditList;
import com.jalvinex.sf.server.services.auditing.AuditingPropertyType;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJB;
import javax.enterprise.context.Dependent;
import javax.inject.Inject;

@Dependent
public class AuditingHelperBean {
    @EJB
    private CoreService coreService;

    @Inject
    private AuditEntryRepository aeRepository;

    @Inject
    private AuditChangeRepository acRepository;

    @EJB
    AttachmentService attachmentService;
    @EJB
    CommentService commentService;
    @EJB
    AuthenticationService authenticationService;

    /**
     * create audit entry which could contain multiple changes
     *
     * @param objectId
     * @param operation
     * @param auditingChanges
     * @param comment
     * @param status
     */
    public void createAuditEntry(ObjectKey objectId, String operation, Collection auditingChanges, String comment, AuditChangeStatus status) {
        // The entry is persisted before any change because every change row created below is
        // linked to it; its transaction guid is what getAuditHistory later groups entries by.
        AuditEntry auditEntry = null;

        // As in the single-change overload, a missing creating user is recorded as null.
        auditEntry =  aeRepository.create(objectId.getGuid(), operation, status, (authenticationService.getCreatedByUserPOJO()==null ? null: authenticationService.getCreatedByUserPOJO().getId()), coreService.getTransactionKey().getGuid());

        // Null or whitespace-only comments are skipped; a non-blank comment is stored through
        // CommentService against the object, not on the audit entry itself.
        if (comment != null && comment.trim().length() != 0) {
            commentService.createComment(objectId, comment, new UserSessionKey[0]);
        }

        // A null collection yields an entry with no changes; each element is cast to AuditChange,
        // so any other element type throws ClassCastException.
        if( auditingChanges != null ) {
            for (Iterator iterator = auditingChanges.iterator(); iterator.hasNext();) {
                AuditChange auditingChange = (AuditChange) iterator.next();
                // The property type is stored as its string form, which getAuditHistory turns back
                // into a type with AuditingPropertyType.lookup.
                acRepository.create(auditEntry, auditingChange.getPropertyName(), auditingChange.getPropertyType().toString(), auditingChange.getOldValue(), auditingChange.getNewValue(), auditingChange.isFlexField());
            }
        }
    } // createAuditEntry

    /**
     * create audit entry with at most a single change
     *
     * @param objectId
     * @param operation
     * @param auditChange
     * @param status
     */
    public void createAuditEntry(String objectId, String operation, Object auditChange, AuditChangeStatus status) {
        // Unlike the collection overload, this takes the object id as a plain string and records
        // no comment.
        AuditEntry auditEntry = null;

        auditEntry =  aeRepository.create(objectId, operation, status, (authenticationService.getCreatedByUserPOJO()==null ? null: authenticationService.getCreatedByUserPOJO().getId()), coreService.getTransactionKey().getGuid());

        // A null change yields an entry with no change rows; the flex-field flag is always stored
        // as false here.
        if( auditChange != null ) {
            AuditChange auditingChange = (AuditChange) auditChange;
            acRepository.create(auditEntry, auditingChange.getPropertyName(), auditingChange.getPropertyType().toString(), auditingChange.getOldValue(), auditingChange.getNewValue(), false);
        }
    } // createAuditEntry



    /**
     * List audit trail
     * @param objectId the unique id of the object
     * @param includeDerivedChanges if true then show audit entries for derived objects too
     * @return the list of audit entries
     */
    public AuditList listAuditTrail(ObjectKey objectId, boolean includeDerivedChanges) {
        return ListAuditTrailQuery.getAuditList(objectId, includeDerivedChanges);
    } // listAuditTrail(ObjectKey)


    /**
     * The count query is built with null as its first argument and the caller's filter; the count
     * is read from the first element of the result, so an empty result would throw.
     */
    public int getAuditHistoryEntriesCountForAdminAndFrameworkEvents(Filter andCombiner) throws SearchQuerySyntaxException {
        Query query = ListAuditTrailQuery.getAuditHistoryEntriesCountQuery(null, andCombiner);
        List countList = query.selectSingle(null);
        return (Integer)countList.get(0);
    }

    /**
     * Pages by transaction, not by entry: firstResult and pageSize select transaction ids, and one
     * transaction may own several entries.
     */
    public Set<String> getTransactionIds(String objectId, int firstResult, int pageSize) {
        return aeRepository.getTransactionIds(objectId, firstResult, pageSize);
    }

    /**
     * Only entries whose transaction is in txnIds are returned, which keeps the history limited to
     * the requested page.
     */
    public List<AuditHistoryData> getAuditEntries(String objectId, Set<String> txnIds) {
        return aeRepository.getAuditEntries(objectId, txnIds);
    }

    public List<AuditChangeData> getAuditChanges(String objectId, Set<String> txnIds) {
        return acRepository.findAuditChanges(objectId, txnIds);
    }

    /**
     * Lists the audit history by fetching audit entry/audit changes for every transaction
     */
    public List<AuditHistoryData> getAuditHistory(String objectId, int firstResult, int pageSize){
        // Every later fetch reuses this same id set, so entries, changes, comments and attachments
        // all belong to the same page.
        Set<String> txnIds = getTransactionIds(objectId, firstResult, pageSize);

        // LinkedHashMap keeps transactions in the order they are first seen in the fetched
        // entries, and that order becomes the order of the returned list.
        Map<String, AuditHistoryData> auditHistoryMap = new LinkedHashMap<String, AuditHistoryData>();
        // Indexes operations by audit entry id so each change fetched below can be attached to the
        // operation it belongs to.
        Map<String, AuditHistoryData.AuditOperation> auditOperationsMap = new HashMap<String, AuditHistoryData.AuditOperation>();

        // Fetch audit entries
        getAuditEntries(objectId, txnIds).forEach(o -> {
            // Only the first operation of each fetched item is indexed, so each item is taken to
            // carry a single entry's operation.
            auditOperationsMap.put(o.getOperations().get(0).getAuditEntryId(), o.getOperations().get(0));
            // When a second entry shares a transaction id, its operations are appended to the
            // first item, which stays in the map; e.g. entries A and B in transaction T give one
            // item for T with operations [A, B].
            auditHistoryMap.merge(o.getTransactionId(), o, (existing, incoming) -> {
                existing.getOperations().addAll(incoming.getOperations());
                return existing;
            });
        });

        Map<String,AuditDataFormat.FormattedData> formattedAuditDataCache = new HashMap<>();
        // Fetch audit changes
        getAuditChanges(objectId, txnIds).forEach(o -> {
            // Relies on every change's entry id having been indexed above, since changes and
            // entries come from the same transaction ids.
            auditOperationsMap.get(o.getAuditEntryId()).getAuditChanges().add(o);

            AuditingPropertyType propertyType = AuditingPropertyType.lookup(o.getPropertyType());

            AuditDataFormat.FormattedData oldFormattedData = new AuditDataFormat.FormattedData();
            AuditDataFormat.FormattedData newFormattedData = new AuditDataFormat.FormattedData();

            // For cacheable types, formatted results are reused by raw value string for this call
            // only; null or blank values skip formatting and keep an empty FormattedData.
            if(AuditDataFormat.isCacheableType(propertyType)) {
                if(o.getOldValue() != null && !"".equals(o.getOldValue().trim())) {
                    oldFormattedData = formattedAuditDataCache.computeIfAbsent(o.getOldValue(),
                            (key) -> AuditDataFormat.getFormattedValue(propertyType, o.getOldValue()));
                }
                if(o.getNewValue() != null && !"".equals(o.getNewValue().trim())) {
                    newFormattedData = formattedAuditDataCache.computeIfAbsent(o.getNewValue(),
                            (key) -> AuditDataFormat.getFormattedValue(propertyType, o.getNewValue()));
                }
            } else {
                // Non-cacheable types are formatted on every change, including null or blank
                // values.
                oldFormattedData = AuditDataFormat.getFormattedValue(propertyType,o.getOldValue());
                newFormattedData = AuditDataFormat.getFormattedValue(propertyType,o.getNewValue());
            }

            // Both the formatted text and the deleted flag are copied onto the change so callers
            // need no further lookup.
            o.setFormattedOldValue(oldFormattedData.getFormattedValue());
            o.setOldValueDeleted(oldFormattedData.isValueDeleted());
            o.setFormattedNewValue(newFormattedData.getFormattedValue());
            o.setNewValueDeleted(newFormattedData.isValueDeleted());
        });

        // Sort vital audit changes on top within every "Move" type of entry
        auditHistoryMap.forEach((k,v) -> {
            // Only operations named "move" have their changes reordered; changes of other
            // operations keep their fetched order.
            v.getOperations().stream().filter(
                    op -> AuditingConstants.OPERATION_MOVE.equals(op.getOperation())
            ).forEach(op -> {
                // projectId and folderId come first in list order and all other changes follow
                // alphabetically; e.g. projectId vs folderId gives 0 - 1 = -1, folderId vs title
                // gives -(1 + 1) = -2, and title vs projectId gives 0 + 1 = 1, so projectId,
                // folderId, title.
                op.getAuditChanges().sort((o1, o2) -> {
                    if(AuditingConstants.ORDER_TOP_AUDIT_FIELDS.contains(o1.getPropertyName()) &&
                            AuditingConstants.ORDER_TOP_AUDIT_FIELDS.contains(o2.getPropertyName())){
                        return AuditingConstants.ORDER_TOP_AUDIT_FIELDS.indexOf(o1.getPropertyName())
                                - AuditingConstants.ORDER_TOP_AUDIT_FIELDS.indexOf(o2.getPropertyName());
                    } else if (AuditingConstants.ORDER_TOP_AUDIT_FIELDS.contains(o1.getPropertyName())) {
                        return -(AuditingConstants.ORDER_TOP_AUDIT_FIELDS.indexOf(o1.getPropertyName())+1);
                    } else if (AuditingConstants.ORDER_TOP_AUDIT_FIELDS.contains(o2.getPropertyName())) {
                        return (AuditingConstants.ORDER_TOP_AUDIT_FIELDS.indexOf(o2.getPropertyName())+1);
                    } else {
                        return o1.getPropertyName().compareTo(o2.getPropertyName());
                    }
                });
            });

            // Sort important operations on top within every transaction
            v.getOperations().sort((o1, o2) -> {
                // move, update, create and eventHandlerChange rank 0 to 3 and precede all other
                // operations, which sort alphabetically; e.g. create vs move gives 2 - 0 = 2, so
                // move first, and update vs delete gives -(1 + 1) = -2, so update first.
                if(AuditingConstants.ORDER_TOP_AUDIT_ENTRY_OPERATIONS.contains(o1.getOperation()) &&
                        AuditingConstants.ORDER_TOP_AUDIT_ENTRY_OPERATIONS.contains(o2.getOperation())){
                    return AuditingConstants.ORDER_TOP_AUDIT_ENTRY_OPERATIONS.indexOf(o1.getOperation())
                            - AuditingConstants.ORDER_TOP_AUDIT_ENTRY_OPERATIONS.indexOf(o2.getOperation());
                } else if (AuditingConstants.ORDER_TOP_AUDIT_ENTRY_OPERATIONS.contains(o1.getOperation())) {
                    return -(AuditingConstants.ORDER_TOP_AUDIT_ENTRY_OPERATIONS.indexOf(o1.getOperation())+1);
                } else if (AuditingConstants.ORDER_TOP_AUDIT_ENTRY_OPERATIONS.contains(o2.getOperation())) {
                    return (AuditingConstants.ORDER_TOP_AUDIT_ENTRY_OPERATIONS.indexOf(o2.getOperation())+1);
                } else {
                    return o1.getOperation().compareTo(o2.getOperation());
                }
            });
        });

        // Fetch comments
        List<CommentData> comments = commentService.findComments(objectId, txnIds, new UserSessionKey[0]);
        // Each comment is attached by transaction id, which assumes its transaction is among this
        // page's audit entries.
        comments.forEach(o -> {
            auditHistoryMap.get(o.getTransactionId()).getComments().add(o);
        });

        // Fetch attachments
        List<AttachmentData> attachments = attachmentService.findAttachments(objectId, txnIds, new UserSessionKey[0]);
        // Attachments are attached the same way as comments, by transaction id within the page.
        attachments.forEach(o -> {
            auditHistoryMap.get(o.getTransactionId()).getAttachments().add(o);
        });

        // The returned list holds one item per transaction, in the order the transactions were
        // first seen.
        return new ArrayList<>(auditHistoryMap.values());
    }

    public int getTotalTransactionCount(String objectId){
        return aeRepository.findTotalTransactionCount(objectId);
    }

    public IAuditChange getLatestAuditChangeForObject(String objectId, String propertyName){
        return acRepository.findLatestAuditChangeForObject(objectId, propertyName);
    }
} // AuditingHelperBean
