/*
 * Maps one row of the relationship table: a typed link from an origin object to a target object,
 * with stored titles, type ids, a description for each direction, audit fields and a delete flag.
 * Every named query filters on deleted = FALSE, so setDeleted(true) hides a row from all of them
 * while leaving it in the table. The id is filled in by a custom string sequence generator when
 * the entity is persisted.
 */
package com.galroto.ctf.relationship.model;

import com.galroto.ctf.common.CTFObject;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Parameter;

@Entity
@Table(name = "relationship")
@NamedQueries({
      // Every query name starts with "RelationShip." with a capital S, so lookups must use that
      // exact spelling. findAllRelationships and findRelationshipCount bind one parameter
      // (:objectId or :id) to both ends, so they match an object whether it is the origin or the
      // target. findByOriginOrTarget and findByOriginOrTargetWithTypeName take separate :originId
      // and :targetId instead. findRelationshipCount returns a single Long, and the six findBy
      // queries return Object[] rows of relationshipTypeName and originId rather than entities.
      @NamedQuery(name = "RelationShip.findRelationshipsByOriginAndType", query = "SELECT r FROM Relationship r  WHERE r.originId = :originId AND r.relationshipTypeName = :relationshipTypeName AND r.deleted =FALSE"),
      @NamedQuery(name = "RelationShip.findRelationshipsByTargetAndType", query = "SELECT r FROM Relationship r WHERE r.targetId = :targetId AND r.relationshipTypeName = :relationshipTypeName AND r.deleted =FALSE"),
      @NamedQuery(name = "RelationShip.findRelationshipsByType", query = "SELECT r FROM Relationship r WHERE r.relationshipTypeName = :relationshipTypeName  AND r.deleted = FALSE"),
      @NamedQuery(name = "RelationShip.findRelationship", query = "SELECT r FROM Relationship r WHERE r.originId = :originId AND r.targetId = :targetId AND r.relationshipTypeName =:relationshipTypeName AND r.deleted = FALSE"),
      @NamedQuery(name = "RelationShip.findAllRelationships", query = "SELECT r FROM Relationship r WHERE (r.originId = :objectId OR r.targetId = :objectId) AND r.deleted = FALSE"),
      @NamedQuery(name = "RelationShip.findRelationshipForIntegratedApp", query = "SELECT r FROM Relationship r  WHERE r.originId = :originId  AND r.targetId = :targetId AND r.relationshipTypeName = :relationshipTypeName AND r.targetTypeId = :targetTypeId AND r.deleted = FALSE"),
      @NamedQuery(name = "RelationShip.findRelationshipForTargetType", query = "SELECT r FROM Relationship r WHERE r.targetTypeId = :targetTypeId AND r.deleted = FALSE"),
      @NamedQuery(name = "RelationShip.findRelationshipCount", query = "SELECT COUNT(r.id) as associationCount from " +
    		  "Relationship r WHERE ((r.originId=:id OR r.targetId=:id) AND r.relationshipTypeName=:type AND r.deleted = FALSE)"),
       @NamedQuery(name = "RelationShip.findByOriginOrTarget", query = " select r.relationshipTypeName,         r.originId  from " +
	    	  "  Relationship r  where  ((r.originId = :originId or r.targetId = :targetId) and         r.deleted = FALSE)"),
	    	  @NamedQuery(name = "RelationShip.findByTarget", query = " select r.relationshipTypeName,         r.originId  from " +
	    	      	    	  "  Relationship r  where  r.targetId = :targetId and         r.deleted = FALSE"),
	    	      	    	  @NamedQuery(name = "RelationShip.findByOrigin", query = " select r.relationshipTypeName,         r.originId  from " +
	    	  	    	    	  "  Relationship r where  r.originId = :originId and         r.deleted = FALSE"),
	    	  	    	    	  @NamedQuery(name = "RelationShip.findByOriginOrTargetWithTypeName", query = " select r.relationshipTypeName,         r.originId  from " +
	  	  	    	    	  "  Relationship r where  ((r.originId = :originId or r.targetId = :targetId) and         r.relationshipTypeName = :relationshipTypeName and         r.deleted = FALSE)"),
	  	  	    	    	  @NamedQuery(name = "RelationShip.findByTargetWithTypeName", query = " select r.relationshipTypeName,         r.originId  from " +
	  	  	    	    	  "  Relationship r  where  r.targetId = :targetId and         r.relationshipTypeName = :relationshipTypeName and         r.deleted = FALSE"),
	  	  	    	    	  @NamedQuery(name = "RelationShip.findByOriginWithTypeName", query = " select r.relationshipTypeName,         r.originId  from " +
	 	  	    	    	  "  Relationship r  where  r.originId = :originId and        r.relationshipTypeName = :relationshipTypeName and         r.deleted = FALSE")})

public class Relationship extends CTFObject implements Serializable {

	private static final long serialVersionUID = 1L;

	// A new instance has a null id, and the named generator class fills it from the
	// relationship_key_seq sequence when the entity is persisted.
	@Id
	@GenericGenerator(name = "RELATIONSHIP_SEQ", strategy = "com.galroto.ctf.idgeneration.StringSequenceGenerator", parameters = { @Parameter(name = "sequence", value = "relationship_key_seq") })
	@GeneratedValue(generator = "RELATIONSHIP_SEQ")
	@NotNull
	@Column(name = "id")
	private String id;

	// Plain string ids compared directly in the queries; no association mapping links them to the
	// objects they name.
	@Column(name = "origin_id")
	private String originId;

	@Column(name = "origin_title")
	private String originTitle;

	@Column(name = "target_id")
	private String targetId;

	@Column(name = "target_title")
	private String targetTitle;

	// The queries match this by exact string equality, and nothing in this class limits it to
	// particular values.
	@Column(name = "relationship_type_name")
	private String relationshipTypeName;

	@Column(name = "date_created")
	private Date dateCreated;

	@Column(name = "date_last_modified")
	private Date dateLastModified;

	@Column(name = "created_by_id")
	private String createdById;

	@Column(name = "last_modified_by_id")
	private String lastModifiedById;

	// Two description strings, one for each direction, and no code here ties one to the other.
	@Column(name = "forward_description")
	private String forwardDescription;

	@Column(name = "back_description")
	private String backDescription;

	// A plain column without @Version, so JPA does not use it for optimistic locking and it
	// changes only through setVersion.
	@Column(name = "version")
	private int version;

	// JPA accesses fields directly, as the @Id on a field implies, so the getDeleted and
	// setDeleted names do not affect how this column is persisted.
	@Column(name = "is_deleted")
	private boolean deleted;

	// findRelationshipForIntegratedApp and findRelationshipForTargetType filter on targetTypeId,
	// while no named query uses originTypeId.
	@Column(name = "target_type_id")
	private String targetTypeId;

	@Column(name = "origin_type_id")
	private String originTypeId;

	@Override
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getOriginId() {
		return originId;
	}

	public void setOriginId(String originId) {
		this.originId = originId;
	}

	public String getOriginTitle() {
		return originTitle;
	}

	public void setOriginTitle(String originTitle) {
		this.originTitle = originTitle;
	}

	public String getTargetId() {
		return targetId;
	}

	public void setTargetId(String targetId) {
		this.targetId = targetId;
	}

	public String getTargetTitle() {
		return targetTitle;
	}

	public void setTargetTitle(String targetTitle) {
		this.targetTitle = targetTitle;
	}

	public String getRelationshipTypeName() {
		return relationshipTypeName;
	}

	public void setRelationshipTypeName(String relationshipTypeName) {
		this.relationshipTypeName = relationshipTypeName;
	}

	@Override
	public Date getDateCreated() {
		return dateCreated;
	}

	public void setDateCreated(Date dateCreated) {
		this.dateCreated = dateCreated;
	}

	// The CTFObject accessor names differ from the field: getCreatedBy and setCreatedBy read and
	// write createdById.
	@Override
	public String getCreatedBy() {
		return createdById;
	}

	public void setCreatedBy(String createdById) {
		this.createdById = createdById;
	}

	public String getForwardDescription() {
		return forwardDescription;
	}

	public void setForwardDescription(String forwardDescription) {
		this.forwardDescription = forwardDescription;
	}

	public String getBackDescription() {
		return backDescription;
	}

	public void setBackDescription(String backDescription) {
		this.backDescription = backDescription;
	}

	public String getOriginTypeId() {
		return originTypeId;
	}

	public void setOriginTypeId(String originTypeId) {
		this.originTypeId = originTypeId;
	}

	public String getTargetTypeId() {
		return targetTypeId;
	}

	public void setTargetTypeId(String targetTypeId) {
		this.targetTypeId = targetTypeId;
	}

	@Override
	public Date getDateLastModified() {
		return dateLastModified;
	}

	@Override
	public void setDateLastModified(Date dateLastModified) {
		this.dateLastModified = dateLastModified;
	}

	@Override
	public int getVersion() {
		return version;
	}

	@Override
	public void setVersion(int version) {
		this.version = version;

	}

	// Connects CTFObject's last-modified-by accessors to the lastModifiedById column.
	@Override
	public void setLastModifiedBy(String userId) {
		lastModifiedById = userId;
	}

	@Override
	public String getLastModifiedBy() {
		return this.lastModifiedById;
	}

	@Override
	public boolean getDeleted() {
		return deleted;
	}

	@Override
	public void setDeleted(boolean isDeleted) {
		deleted = isDeleted;
	}

	// Returns the same constant for every instance, and the value is not stored in any column.
	public String getPrefix() {
		return "reln";
	}

}
