/*
 * Implements OperationClusterRepository on the entity manager that BaseRepositoryImpl provides.
 * create builds a new cluster under a fresh GUID and persists it at once. The finders bind their
 * arguments into named queries: two go through createNamedQueryWithCache and one calls the entity
 * manager directly. With CDI's Dependent scope, each injection point gets its own instance.
 */
package com.galroto.ctf.rbac.repository.impl;

import com.galroto.ctf.common.repository.BaseRepositoryImpl;
import com.galroto.ctf.rbac.model.OperationCluster;
import com.galroto.ctf.rbac.model.Role;
import com.galroto.ctf.rbac.model.RoleOperation;
import com.galroto.ctf.rbac.repository.OperationClusterRepository;
import com.jalvinex.sf.server.types.GuidKey;

import java.util.Collection;

import javax.enterprise.context.Dependent;
import javax.persistence.TypedQuery;

@Dependent
public class OperationClusterRepositoryImpl extends BaseRepositoryImpl<OperationCluster> implements
		OperationClusterRepository {

	public OperationClusterRepositoryImpl() {
		super(OperationCluster.class);
	}

	@Override
	public OperationCluster create(String clusterName, Role role, String resourceName, String resourceValue) {
		OperationCluster operationCluster = new OperationCluster();
		// A new GUID is generated on every call, so two create calls with identical arguments give
		// two distinct clusters rather than reusing one.
		operationCluster.setId(GuidKey.newKey().getGuid());
		operationCluster.setClusterName(clusterName);
		operationCluster.setResourceName(resourceName);
		operationCluster.setResourceValue(resourceValue);
		operationCluster.setRole(role);
		// persist makes the new entity managed in the current persistence context, so the returned
		// instance is the tracked one and later changes to it are saved with the context.
		getEntityManager().persist(operationCluster);
		return operationCluster;
	}

	@Override
	public Collection<OperationCluster> findDefaultByName(String clusterName) {

		TypedQuery<OperationCluster> query = createNamedQueryWithCache(
				"OperationCluster.findDefaultByName", OperationCluster.class);
		query.setParameter("clusterName", clusterName);
		// Returns an empty list, not null, when no cluster has this name.
		return query.getResultList();
	}

	@Override
	public OperationCluster findByCluster(Role role, String clusterName, String resourceName, String resourceValue) {
		
        TypedQuery<OperationCluster> query = createNamedQueryWithCache(
                "OperationCluster.findByCluster", OperationCluster.class);
        query.setParameter("role", role);
        query.setParameter("clusterName", clusterName);
        query.setParameter("resourceName", resourceName);
        query.setParameter("resourceValue", resourceValue);
        // getSingleResult throws NoResultException when nothing matches and
        // NonUniqueResultException when several rows match, so callers must expect both.
        return query.getSingleResult();
	}
	
	@Override
	public Collection<OperationCluster> findByRoleAndResourceValue(Role role, String resourceValue) {
		// Unlike the other two finders, this query is created straight on the entity manager,
		// without the cache helper.
		TypedQuery<OperationCluster> query = getEntityManager().createNamedQuery(
				"OperationCluster.findByRoleAndResourceValue", OperationCluster.class);
		query.setParameter("role", role);
		query.setParameter("resourceValue", resourceValue);
		return query.getResultList();
	}
	
	@Override
	public Collection<RoleOperation> getRoleOperation() {
		return null;
	}

}
