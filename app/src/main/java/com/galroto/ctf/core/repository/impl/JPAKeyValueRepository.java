/*
 * Reads, bulk-deletes and inserts configuration key/value entries grouped by ConfigType. Reads
 * wrap the JPAKeyValue rows so callers see them as KeyValue. Deletion is a single bulk statement
 * per type, and insertion persists each entry one at a time.
 */
package com.galroto.ctf.core.repository.impl;

import com.galroto.ctf.base.util.IterableAdapter;
import com.galroto.ctf.common.server.common.domain.KeyValue;
import com.galroto.ctf.common.server.types.ConfigType;
import com.galroto.ctf.core.repository.KeyValueRepository;
import com.galroto.ctf.ejb.common.domain.JPARepository;
import com.galroto.ctf.server.common.jpa.JPAKeyValue;

import java.util.List;

import javax.enterprise.context.Dependent;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

/*
 * Config Repository to manage Configuration settings for server
 */
@Dependent
public class JPAKeyValueRepository extends JPARepository implements KeyValueRepository {
    
    public JPAKeyValueRepository() {}

    public Iterable<KeyValue> findKeyValuesByType(ConfigType type) {
        TypedQuery<JPAKeyValue> authConfigTypedQuery = getEntityManager().createNamedQuery("findKeyValuesByType", JPAKeyValue.class);
        authConfigTypedQuery.setParameter("type",type);
        // Adapts the typed JPAKeyValue result list to an Iterable of the KeyValue interface,
        // without copying it into a new collection here.
        return new IterableAdapter<KeyValue>(authConfigTypedQuery.getResultList());
    }

    public void deleteKeyValuesByType(ConfigType type) {
        Query authConfigTypedQuery = getEntityManager().createNamedQuery("deleteKeyValuesByType");
        authConfigTypedQuery.setParameter("type",type);
        // A bulk delete needs an active transaction and works in the database directly, so
        // KeyValue entities already loaded in this persistence context are not removed from it.
        authConfigTypedQuery.executeUpdate();
    }

    public void createKeyValues(List<KeyValue> keyValues) {
        // An empty list persists nothing, and each entry must be an entity type the entity manager
        // can persist.
        for (KeyValue config : keyValues) {
            getEntityManager().persist(config);
        }
    }

}
