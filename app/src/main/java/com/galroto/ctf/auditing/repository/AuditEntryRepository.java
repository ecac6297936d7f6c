/*
 * Contract for recording audit entries and paging an object's audit history. Callers take a page
 * of transaction ids, load the entries for those ids, and count transactions to size the pages.
 */
package com.galroto.ctf.auditing.repository;

import com.galroto.ctf.auditing.model.AuditEntry;
import com.galroto.ctf.dataobject.auditing.AuditHistoryData;
import com.jalvinex.sf.server.services.auditing.AuditChangeStatus;

import java.util.List;
import java.util.Set;

public interface AuditEntryRepository {

    public AuditEntry create(String objectId, String operation, AuditChangeStatus changeStatus, String createdByUserId,
                             String transactionId);

    public Set<String> getTransactionIds(String objectId, int firstResult, int pageSize);

    public List<AuditHistoryData> getAuditEntries(String objectId, Set<String> txnIds);

    public int findTotalTransactionCount(String objectId);

}
