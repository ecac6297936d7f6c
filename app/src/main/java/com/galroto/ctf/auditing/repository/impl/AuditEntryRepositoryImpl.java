/*
 * Writes audit entries and serves paged audit history for one object. A caller first takes a page
 * of transaction ids with getTransactionIds, then passes them with the same object id to
 * getAuditEntries. findTotalTransactionCount tells the caller how many transactions, and so how
 * many pages, exist.
 */
package com.galroto.ctf.auditing.repository.impl;

import com.galroto.ctf.auditing.model.AuditEntry;
import com.galroto.ctf.auditing.repository.AuditEntryRepository;
import com.galroto.ctf.common.repository.BaseRepositoryImpl;
import com.galroto.ctf.dataobject.auditing.AuditHistoryData;
import com.jalvinex.sf.server.services.auditing.AuditChangeStatus;
import com.jalvinex.sf.server.types.GuidKey;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.enterprise.context.Dependent;
import javax.persistence.Query;

@Dependent
public class AuditEntryRepositoryImpl extends BaseRepositoryImpl<AuditEntry> implements AuditEntryRepository {

    public AuditEntryRepositoryImpl() {
        super(AuditEntry.class);
    }

    @Override
    public AuditEntry create(String objectId, String operation, AuditChangeStatus changeStatus, String createdByUserId,
                             String transactionId) {
        AuditEntry auditEntry = new AuditEntry();
        auditEntry.setId(GuidKey.newKey("adte").getGuid());
        auditEntry.setObjectId(objectId);
        auditEntry.setOperation(operation);
        auditEntry.setDateCreated(getCurrentDate());
        auditEntry.setTransactionId(transactionId);
        // Stores the enum's numeric value, which the history queries compare with 4 and 5.
        auditEntry.setChangeStatus(changeStatus.getValue());
        auditEntry.setCreatedBy(createdByUserId);
        this.getEntityManager().persist(auditEntry);
        return auditEntry;
    }

    @Override
    public Set<String> getTransactionIds(String objectId, int firstResult, int pageSize) {
        // A negative offset is clamped to 0, and a pageSize of 0 or less leaves the result
        // unlimited. For example, firstResult 20 with pageSize 10 returns the 21st to 30th rows in
        // newest-first order.
        Query txnQuery = this.getEntityManager()
                .createNamedQuery("AuditEntry.findAuditEntryTxnIds").setFirstResult(firstResult < 0 ? 0 : firstResult);
        if (pageSize > 0) {
            txnQuery.setMaxResults(pageSize);
        }
        txnQuery.setParameter("objectId", objectId);
        Set<String> uniqueTxnIds = new HashSet<>();
        // Each row is an Object array of transaction id and date, and only the id is kept. The
        // HashSet drops repeated ids, so a page can yield fewer ids than pageSize, and the
        // returned set does not keep the rows' date order.
        txnQuery.getResultList().forEach(o -> {
            uniqueTxnIds.add((String) ((Object[]) o)[0]);
        });
        return uniqueTxnIds;
    }

    @Override
    public List<AuditHistoryData> getAuditEntries(String objectId, Set<String> txnIds) {
        Query auditEntryQuery = this.getEntityManager().createNamedQuery("AuditEntry.findAuditEntriesByTxnIds");
        auditEntryQuery.setParameter("txnIds", txnIds);
        auditEntryQuery.setParameter("objectId", objectId);
        return auditEntryQuery.getResultList();
    }

    @Override
    public int findTotalTransactionCount(String objectId) {
        Query txnQuery = this.getEntityManager().createNamedQuery("AuditEntry.findAuditEntryTxnCount");
        txnQuery.setParameter("objectId", objectId);
        // COUNT comes back as a Long, so it is read through Number and narrowed to int.
        return ((Number) txnQuery.getSingleResult()).intValue();
    }

}
