/*
 * Implements the relationship repository on JPA: each finder binds its arguments to a named query
 * and returns entities, a single entity, a count or a key/value map. Some queries are built
 * directly on the entity manager and others through the base class's createNamedQueryWithCache
 * helper. New rows are persisted through the base create. The Map results share the private
 * getDataMap step, which turns two-column rows into a HashMap.
 */
package com.galroto.ctf.relationship.repository.impl;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.repository.BaseRepositoryImpl;
import com.galroto.ctf.relationship.model.Relationship;
import com.galroto.ctf.relationship.repository.RelationshipRepository;
import com.jalvinex.sf.server.relationships.RelationshipFactory;
import com.jalvinex.sf.server.types.GlobalPlugComponentKey;
import com.jalvinex.sf.server.types.ObjectKey;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.enterprise.context.Dependent;
import javax.persistence.NoResultException;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

@Dependent
public class RelationshipRepositoryImpl extends BaseRepositoryImpl<Relationship> implements RelationshipRepository {
	public RelationshipRepositoryImpl() {
		super(Relationship.class);
	}

	/**
	 * Builds a new, non-deleted relationship entity from the two keys' GUIDs and the type's name,
	 * persists it, and returns the same instance that was passed to super.create.
	 */
	public Relationship create(ObjectKey originObjectKey, String originTitle, ObjectKey targetObjectKey, String targetTitle, com.jalvinex.sf.server.relationships.Relationship type,
			String forwardDescription, String backDescription, String createdBy, String lastModifiedBy, Date dateCreated, Date dateLastModified, String targetTypeId,
			String userId) {
		Relationship relationship = new Relationship();
		// A null key is not an instance of GlobalPlugComponentKey, so it counts as non-pluggable,
		// but the later getGuid call on it throws NullPointerException.
		boolean isPluggableTarget = targetObjectKey instanceof GlobalPlugComponentKey;
		boolean isPluggableOrigin = originObjectKey instanceof GlobalPlugComponentKey;
		// For example, a plain ObjectKey origin with a GlobalPlugComponentKey target leaves
		// originTitle null and keeps targetTitle as given.
		if (!isPluggableOrigin) {
			originTitle = null; // store title for only integrated app objects
		}
		if (!isPluggableTarget) {
			targetTitle = null; // store title for only integrated app objects
		}
		relationship.setVersion(0);
		relationship.setOriginId(originObjectKey.getGuid());
		relationship.setOriginTitle(originTitle);
		relationship.setTargetId(targetObjectKey.getGuid());
		relationship.setTargetTitle(targetTitle);
		relationship.setRelationshipTypeName(type.getName());
		relationship.setForwardDescription(forwardDescription);
		relationship.setBackDescription(backDescription);
		relationship.setDateCreated(dateCreated);
		relationship.setDateLastModified(dateLastModified);
		relationship.setDeleted(false);
		relationship.setTargetTypeId(targetTypeId);
		relationship.setTargetTypeId(targetTypeId);
		// With a null userId, createdBy and lastModifiedBy keep whatever value the fresh entity
		// holds.
		if (userId != null) {
			relationship.setCreatedBy(userId);
			relationship.setLastModifiedBy(userId);
		}
		// The entity reaches super.create with version 100.
		relationship.setVersion(100);
		super.create(relationship);
		return relationship;
	}

	/**
	 * This query is built directly on the entity manager, unlike findRelationshipsByTargetAndType,
	 * which goes through createNamedQueryWithCache.
	 */
	public Collection findRelationshipsByOriginAndType(String originId, String relationshipTypeName) {
		TypedQuery<Relationship> query = getEntityManager().createNamedQuery("RelationShip.findRelationshipsByOriginAndType", Relationship.class);
		query.setParameter("originId", originId);
		query.setParameter("relationshipTypeName", relationshipTypeName);
		return query.getResultList();
	}

	public Collection findRelationshipsByTargetAndType(String targetId, String relationshipTypeName) {
		// This uses the base class's createNamedQueryWithCache, the same helper that
		// findRelationship and every Map-returning finder use.
		TypedQuery<Relationship> query = createNamedQueryWithCache("RelationShip.findRelationshipsByTargetAndType", Relationship.class);
		query.setParameter("targetId", targetId);
		query.setParameter("relationshipTypeName", relationshipTypeName);
		return query.getResultList();
	}

	public Collection findRelationshipsByType(String relationshipTypeName) {
		TypedQuery<Relationship> query = getEntityManager().createNamedQuery("RelationShip.findRelationshipsByType", Relationship.class);
		query.setParameter("relationshipTypeName", relationshipTypeName);
		return query.getResultList();
	}

	/**
	 * getSingleResult raises NoResultException when nothing matches, and that becomes a
	 * NoSuchObjectException whose message lists the three keys, e.g.
	 * originId:a,targetId:b,typeName:c. A NonUniqueResultException for several matches is not
	 * caught and propagates.
	 */
	public Relationship findRelationship(String originId, String targetId, String relationshipTypeName) throws NoSuchObjectException {
		TypedQuery<Relationship> query = createNamedQueryWithCache("RelationShip.findRelationship", Relationship.class);
		query.setParameter("originId", originId);
		query.setParameter("targetId", targetId);
		query.setParameter("relationshipTypeName", relationshipTypeName);
		try {
			return query.getSingleResult();
		} catch (NoResultException e) {
			throw new NoSuchObjectException("originId:" + originId + ",targetId:" + targetId + ",typeName:" + relationshipTypeName);
		}
	}

	public Collection findAllRelationships(String objectId) {
		TypedQuery<Relationship> query = getEntityManager().createNamedQuery("RelationShip.findAllRelationships", Relationship.class);
		query.setParameter("objectId", objectId);
		return query.getResultList();
	}

	public Collection findRelationshipForIntegratedApp(String originId, String targetId, String typeName, String targetTypeId) {
		TypedQuery<Relationship> query = getEntityManager().createNamedQuery("RelationShip.findRelationshipForIntegratedApp", Relationship.class);
		query.setParameter("originId", originId);
		query.setParameter("targetId", targetId);
		query.setParameter("relationshipTypeName", typeName);
		query.setParameter("targetTypeId", targetTypeId);
		return query.getResultList();
	}

	/**
	 * The argument is bound to the targetTypeId parameter, so it is matched against the
	 * targetTypeId that create stores.
	 */
	public Collection findRelationshipForTargetType(String integratedAppAssociationId) {
		TypedQuery<Relationship> query = getEntityManager().createNamedQuery("RelationShip.findRelationshipForTargetType", Relationship.class);
		query.setParameter("targetTypeId", integratedAppAssociationId);
		return query.getResultList();
	}

	/**
	 * The stored type name is resolved through RelationshipFactory rather than the database, so
	 * the result depends on that factory knowing the name.
	 */
	public com.jalvinex.sf.server.relationships.Relationship getRelationshipType(Relationship relationship) {
		return RelationshipFactory.getRelationship(relationship.getRelationshipTypeName());
	}

	/**
	 * The single result of this untyped query is read through Number so any numeric result type
	 * converts; intValue truncates counts above Integer.MAX_VALUE.
	 */
	public int getRelationshipCount(String id, String relationshipType) {
		Query query = getEntityManager().createNamedQuery("RelationShip.findRelationshipCount");
		query.setParameter("id", id);
		query.setParameter("type", relationshipType);
		return ((Number) query.getSingleResult()).intValue();
	}

	/**
	 * The parameters go to the named query as given; how the origin and target conditions combine
	 * is decided by the query definition.
	 */
	public Map<String, String> findByOriginOrTarget(String originId, String targetId) {
		Query query = createNamedQueryWithCache("RelationShip.findByOriginOrTarget");
		query.setParameter("originId", originId);
		query.setParameter("targetId", targetId);
		return getDataMap(query);
	}
	
	public Map<String, String> findByTarget(String targetId) {
		Query query = createNamedQueryWithCache("RelationShip.findByTarget");
		query.setParameter("targetId", targetId);
		return getDataMap(query);
	}
	
	public Map<String, String> findByOrigin(String originId) {
		Query query = createNamedQueryWithCache("RelationShip.findByOrigin");
		query.setParameter("originId", originId);
		return getDataMap(query);
	}
	
	public Map<String, String> findByOriginOrTargetWithTypeName(String originId, String targetId, String typeName) {
		Query query = createNamedQueryWithCache("RelationShip.findByOriginOrTargetWithTypeName");
		query.setParameter("originId", originId);
		query.setParameter("targetId", targetId);
		query.setParameter("relationshipTypeName", typeName);
		return getDataMap(query);
	}

	public Map<String, String> findByOriginWithTypeName(String originId, String typeName) {
		Query query = createNamedQueryWithCache("RelationShip.findByOriginWithTypeName");
		query.setParameter("originId", originId);
		query.setParameter("relationshipTypeName", typeName);
		return getDataMap(query);
	}
	
	

	public Map<String, String> findByTargetWithTypeName(String targetId, String typeName) {
		Query query = createNamedQueryWithCache("RelationShip.findByTargetWithTypeName");
		query.setParameter("targetId", targetId);
		query.setParameter("relationshipTypeName", typeName);
		return getDataMap(query);
	}

	/**
	 * Each row must hold String values in its first two columns, or the casts throw
	 * ClassCastException. When keys repeat, the last row read wins: rows (g1,a) then (g1,b) give
	 * {g1=b}. No rows give an empty map, never null.
	 */
	private Map<String, String> getDataMap(Query query) {
		List<Object[]> dataList = query.getResultList();
		Map<String, String> map = new HashMap<String, String>();
		for (Object[] row : dataList) {
			// first column is the key, second column the value
			map.put((String) row[0], (String) row[1]);
		}
		return map;
	}

}
