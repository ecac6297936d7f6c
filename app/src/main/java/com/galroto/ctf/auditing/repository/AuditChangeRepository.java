/*
 * Contract for storing one changed property under an AuditEntry and reading changes back. Reads
 * return either the changes for a set of an object's transactions or the most recent change of one
 * property.
 */
package com.galroto.ctf.auditing.repository;

import com.galroto.ctf.auditing.model.AuditChange;
import com.galroto.ctf.auditing.model.AuditEntry;
import com.galroto.ctf.dataobject.auditing.AuditChangeData;

import java.util.List;
import java.util.Set;

public interface AuditChangeRepository {

    public AuditChange create(AuditEntry auditEntry, String propertyName, String propertyType, String oldValue,
            String newValue, Boolean isFlexField);

    public List<AuditChangeData> findAuditChanges(String objectId, Set<String> txnIds);

    public AuditChange findLatestAuditChangeForObject(String objectId, String propertyName);

}
