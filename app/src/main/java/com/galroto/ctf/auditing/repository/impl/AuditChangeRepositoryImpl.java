/*
 * Persists AuditChange rows through the inherited entity manager and reads them back with
 * AuditChange named queries. Each change is created against an AuditEntry the caller already
 * holds, and reads are filtered by object id.
 */
package com.galroto.ctf.auditing.repository.impl;

import com.galroto.ctf.auditing.model.AuditChange;
import com.galroto.ctf.auditing.model.AuditEntry;
import com.galroto.ctf.auditing.repository.AuditChangeRepository;
import com.galroto.ctf.common.repository.BaseRepositoryImpl;
import com.galroto.ctf.dataobject.auditing.AuditChangeData;
import com.jalvinex.sf.server.types.GuidKey;

import java.util.List;
import java.util.Set;

import javax.enterprise.context.Dependent;
import javax.persistence.NoResultException;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

/**
 * Dependent scope gives each injection point its own instance.
 */
@Dependent
public class AuditChangeRepositoryImpl extends BaseRepositoryImpl<AuditChange> implements AuditChangeRepository {

    public AuditChangeRepositoryImpl() {
        super(AuditChange.class);
    }

    @Override
    public AuditChange create(AuditEntry auditEntry, String propertyName, String propertyType, String oldValue,
            String newValue, Boolean isFlexField) {
        AuditChange auditChange = new AuditChange();
        // The id is a new GUID built here rather than by a database generator.
        auditChange.setId(GuidKey.newKey("adtc").getGuid());
        auditChange.setPropertyName(propertyName);
        auditChange.setPropertyType(propertyType);
        auditChange.setOldValue(oldValue);
        auditChange.setNewValue(newValue);
        auditChange.setFlexField(isFlexField);
        auditChange.setAuditEntry(auditEntry);
        // persist makes the object managed in the current persistence context; the row is written
        // when the context flushes.
        this.getEntityManager().persist(auditChange);
        return auditChange;
    }

    @Override
    public List<AuditChangeData> findAuditChanges(String objectId, Set<String> txnIds) {
        // Results come back untyped and are returned as AuditChangeData without a check.
        Query query = this.getEntityManager().createNamedQuery("AuditChange.findAuditChangesByTxnIds");
        query.setParameter("txnIds", txnIds);
        query.setParameter("objectId", objectId);
        return query.getResultList();
    }

    @Override
    public AuditChange findLatestAuditChangeForObject(String objectId, String propertyName) {
        TypedQuery<AuditChange> query = this.getEntityManager()
                .createNamedQuery("AuditChange.findLatestAuditChangeForObject", AuditChange.class);
        query.setParameter("objectId", objectId);
        query.setParameter("propertyName", propertyName);
        try {
            // Limiting to one row lets getSingleResult succeed when several changes match. Which
            // row is taken depends on the named query's ordering.
            query.setMaxResults(1);
            return query.getSingleResult();
        }
        catch (NoResultException e) {
            // When no change matches, the method returns null rather than throwing.
            return null;
        }
    }
}
