/*
 * Implements RoleOperationRepository over JPA. Creation fills a RoleOperation under a fresh GUID
 * and persists it at once. Lookups bind parameters into named queries of two kinds: typed queries
 * on the entity manager that return entities or strings, and untyped queries from the cached
 * helper whose rows are handed back as RoleOperationData.
 */
package com.galroto.ctf.rbac.repository.impl;

import com.galroto.ctf.common.repository.BaseRepositoryImpl;
import com.galroto.ctf.dataobject.rbac.RoleOperationData;
import com.galroto.ctf.rbac.model.OperationCluster;
import com.galroto.ctf.rbac.model.Role;
import com.galroto.ctf.rbac.model.RoleOperation;
import com.galroto.ctf.rbac.repository.RoleOperationRepository;
import com.jalvinex.sf.server.types.GuidKey;
import com.jalvinex.sf.server.types.ObjectType;

import java.util.Collection;
import java.util.List;

import javax.enterprise.context.Dependent;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

@Dependent
public class RoleOperationRepositoryImpl extends BaseRepositoryImpl<RoleOperation> implements
		RoleOperationRepository {

	public RoleOperationRepositoryImpl() {
		super(RoleOperation.class);
	}

	@Override
	public RoleOperation create(Role role, String operationName, String operationCategory,
            ObjectType objectType, String resourceName, String resourceValue, OperationCluster operationCluster) {
        RoleOperation operation = new RoleOperation();
        operation.setId(GuidKey.newKey().getGuid());
        operation.setOperationName(operationName);
        operation.setOperationCategory(operationCategory);
        // objectType must be non-null, because toString is called on it, and the entity keeps only
        // that string form.
        operation.setObjectTypeId((objectType.toString()));
        operation.setResourceName(resourceName);
        operation.setResourceValue(resourceValue);
        operation.setRole(role);
        operation.setOperationCluster(operationCluster);
        // Persisted directly, so the returned operation is already managed and the persistence
        // context tracks later changes to its fields.
        getEntityManager().persist(operation);
        return operation;
    }

	@Override
	public RoleOperation findByName(String operationName, String operationCategory,
            String objectId, String resourceName, String resourceValue, String roleId, OperationCluster operationCluster) {
        TypedQuery<RoleOperation> query = getEntityManager().createNamedQuery(
                "RoleOperation.findByName", RoleOperation.class);
        query.setParameter("operationName", operationName);
        query.setParameter("operationCategory", operationCategory);
        query.setParameter("objectId", objectId);
        query.setParameter("resourceName", resourceName);
        query.setParameter("resourceValue", resourceValue);
        query.setParameter("roleId", roleId);
        // The cluster is bound as an entity, not as an id, while roleId and objectId are bound as
        // strings.
        query.setParameter("operationCluster", operationCluster);
        // Throws when no operation, or more than one, matches all seven values.
        return query.getSingleResult();
    }

	@Override
	public Collection<RoleOperation> findByRole(String roleId) {
		TypedQuery<RoleOperation> query = getEntityManager().createNamedQuery(
				"RoleOperation.findByRole", RoleOperation.class);
		query.setParameter("roleId", roleId);
		return query.getResultList();
	}
	
    @Override
    public List<String> findEventqOperationsByRole(String roleId) {
        // Created with String.class, so the named query must select a single string value per row
        // rather than whole entities.
        TypedQuery<String> query = getEntityManager().createNamedQuery(
                "RoleOperation.findEventqOperationsByRole", String.class);
        query.setParameter("roleId", roleId);
        return query.getResultList();
    }
    
    @Override
    public List<RoleOperationData> findAllOperations(String roleId) {
        // Untyped Query: getResultList gives a raw List that is returned as
        // List<RoleOperationData> without a check. The named query must therefore produce
        // RoleOperationData rows, or callers get a ClassCastException when they read the elements.
        Query query = createNamedQueryWithCache("RoleOperation.findAllOperations");
        query.setParameter("roleId", roleId);
        return query.getResultList();
    }

    @Override
    public List<RoleOperationData> findOperations(String roleId, String cluster) {
        Query query = createNamedQueryWithCache("RoleOperation.findOperations");
        query.setParameter("roleId", roleId);
        // Same as findAllOperations, with an extra clusterName parameter taken from cluster.
        query.setParameter("clusterName", cluster);
        return query.getResultList();
    }
}
