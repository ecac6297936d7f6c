/*
 * Declares the persistence operations for relationship records that link an origin object to a
 * target object under a named type. Lookups take string identifiers, which the implementation
 * fills from key GUIDs, plus a type name. The Map-returning finders yield two-column query results
 * keyed by the first column, while the Collection finders yield entities. Creation takes ObjectKey
 * values and a server-side relationship type, and getRelationshipType turns a stored type name
 * back into that type object.
 */
package com.galroto.ctf.relationship.repository;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.repository.BaseRepository;
import com.galroto.ctf.relationship.model.Relationship;
import com.jalvinex.sf.server.types.ObjectKey;

import java.util.Collection;
import java.util.Date;
import java.util.Map;

public interface RelationshipRepository extends BaseRepository<Relationship> {
	/**
	 * RelationshipRepositoryImpl keeps the given titles only for keys that are
	 * GlobalPlugComponentKey instances and nulls them otherwise.
	 */
	public Relationship create(ObjectKey originObjectKey, String origTitle, ObjectKey targetObjectKey, String targetTitle, com.jalvinex.sf.server.relationships.Relationship type,
			String forwardDescription, String backDescription, String createdBy, String lastModifiedBy, Date dateCreated, Date dateLastModified, String targetTypeId,
			String userId);

	public Collection<Relationship> findRelationshipsByOriginAndType(String originId, String typeName);

	public Collection<Relationship> findRelationshipsByTargetAndType(String targetId, String typeName);

	public Collection<Relationship> findRelationshipsByType(String typeName);

	/**
	 * The implementation reports an empty match with NoSuchObjectException instead of returning
	 * null.
	 */
	public Relationship findRelationship(String originId, String targetId, String typeName) throws NoSuchObjectException;

	public Collection<Relationship> findAllRelationships(String objectId);

	public Collection<Relationship> findRelationshipForIntegratedApp(String originId, String targetId, String typeName, String targetTypeId);

	public Collection<Relationship> findRelationshipForTargetType(String targetTypeId);

	public com.jalvinex.sf.server.relationships.Relationship getRelationshipType(Relationship relationship);

	public int getRelationshipCount(String id, String relationshipType);

	public Map<String, String> findByOriginOrTarget(String originId, String targetId);
	
	public Map<String, String> findByTarget(String targetId);
	
	public Map<String, String> findByOrigin(String originId);
	
	public Map<String, String> findByOriginOrTargetWithTypeName(String originId, String targetId, String typeName);

	public Map<String, String> findByOriginWithTypeName(String originId, String typeName);

	public Map<String, String> findByTargetWithTypeName(String targetId, String typeName);
}
