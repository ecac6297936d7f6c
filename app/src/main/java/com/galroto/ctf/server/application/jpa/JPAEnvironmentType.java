package com.galroto.ctf.server.application.jpa;

import com.galroto.ctf.common.server.application.domain.EnvironmentType;

import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Cacheable;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Version;

/**
 * JPA representation of environment types
 */
@Entity
@Cacheable
@Table(name = "environment_type")
@NamedQueries( {
		// Every query except isEnvironmentTypeHasRelation filters on isDeleted = false, so
		// soft-deleted types are invisible. A name only has to be unique within a project.
		// isEnvironmentTypeHasRelation counts live JPAEnvironment rows that point at the type. The
		// project listing is sorted by displayOrder.
		@NamedQuery(name = "isEnvironmentTypeNameExits", query = "SELECT COUNT(o.envrTypeName) FROM JPAEnvironmentType o WHERE o.envrTypeName = :envrTypeName AND o.isDeleted = false AND o.projectId = :projectId "),
		@NamedQuery(name = "findEnvironmentTypeById", query = "SELECT o FROM JPAEnvironmentType o WHERE  o.envrTypeId = :envrTypeId AND  o.isDeleted = false "),
		@NamedQuery(name = "isEnvironmentTypeHasRelation", query = "SELECT COUNT(o.environmentId) FROM JPAEnvironment o WHERE  o.envrTypeId = :envrTypeId AND  o.isDeleted = false "),
		@NamedQuery(name = "findEnvrTypeIdByName", query = "SELECT o.envrTypeId FROM JPAEnvironmentType o WHERE  o.envrTypeName = :envrTypeName AND  o.isDeleted = false AND o.projectId = :projectId"),
		@NamedQuery(name = "findAllEnvironmentTypesByProjectId", query = "SELECT o FROM JPAEnvironmentType o WHERE  o.projectId = :projectId AND  o.isDeleted = false ORDER BY o.displayOrder") })
public class JPAEnvironmentType implements EnvironmentType {
	// Changing this value stops previously serialized instances from being read back, including
	// any held by a cache.
	private static final long serialVersionUID = 5370062840570698582L;
	// The mapping annotations sit on the getters, so the provider uses property access. Property
	// names therefore come from the getter names, not from these fields.
	private int surrogateId;
	private String envrTypeId;
	private String envrTypeName;
	private String envrTypeClass;
	private int displayOrder;
	private String iconFileId;
	private Date dateCreated;
	private String createdById;
	private Date dateLastModified;
	private String lastModifiedById;
	private boolean isDeleted;
	private String projectId;
	private int version;

	/**
	 * @return the surrogateId
	 */
	@Id
	@Column(name = "surrogate_id")
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "EnvironmentType_seq_gen")
	@SequenceGenerator(name = "EnvironmentType_seq_gen", sequenceName = "envr_type_key_seq", allocationSize = 1)
	public int getSurrogateId() {
		// With allocationSize 1, every insert fetches its own value from envr_type_key_seq.
		return surrogateId;
	}

	/**
	 * @param surrogateId
	 *            the surrogateId to set
	 */
	public void setSurrogateId(int surrogateId) {
		this.surrogateId = surrogateId;
		// Derives the public id from the key and overwrites any id set earlier. For example,
		// surrogateId 42 gives "envrType42".
		setEnvrTypeId("envrType" + surrogateId);
	}

	/**
	 * @return the envrTypeId
	 */
	@Basic
	@Column(name = "id")
	public String getEnvrTypeId() {
		return envrTypeId;
	}

	/**
	 * @param environmentTypeId
	 *            the environmentTypeId to set
	 */
	public void setEnvrTypeId(String environmentTypeId) {
		this.envrTypeId = environmentTypeId;
	}

	/**
	 * @return the envrTypeName
	 */
	@Basic
	@Column(name = "envr_type_name")
	public String getEnvrTypeName() {
		return envrTypeName;
	}

	/**
	 * @param envTypeName
	 *            the envTypeName to set
	 */
	public void setEnvrTypeName(String envTypeName) {
		this.envrTypeName = envTypeName;
	}

	/**
	 * @return the envrTypeClass
	 */
	@Basic
	@Column(name = "envr_type_class")
	public String getEnvrTypeClass() {
		return envrTypeClass;
	}

	/**
	 * @param envrTypeClass
	 *            the envrTypeClass to set
	 */
	public void setEnvrTypeClass(String envrTypeClass) {
		this.envrTypeClass = envrTypeClass;
	}

	/**
	 * @return the iconFileId
	 */
	@Column(name = "icon")
	@Basic
	public String getIconFileId() {
		return iconFileId;
	}

	/**
	 * @param iconFileId
	 *            the iconFileId to set
	 */
	public void setIconFileId(String iconFileId) {
		this.iconFileId = iconFileId;
	}

	/**
	 * @return the displayOrder
	 */
	@Column(name = "display_order")
	@Basic
	public int getDisplayOrder() {
		return displayOrder;
	}

	/**
	 * @param displayOrder
	 *            the displayOrder to set
	 */
	public void setDisplayOrder(int displayOrder) {
		this.displayOrder = displayOrder;
	}

	/**
	 * @return the version
	 */
	@Column(name = "version")
	@Basic
	@Version
	public int getVersion() {
		// This is the optimistic-lock counter. The provider increments it and rejects an update
		// whose value no longer matches the row.
		return version;
	}

	/**
	 * @param version
	 *            the version to set
	 */
	public void setVersion(int version) {
		this.version = version;
	}

	/**
	 * @return the dateCreated
	 */
	@Column(name = "date_created")
	@Basic
	@Temporal(value = TemporalType.TIMESTAMP)
	public Date getDateCreated() {
		return dateCreated;
	}

	/**
	 * @param dateCreated
	 *            the dateCreated to set
	 */
	public void setDateCreated(Date dateCreated) {
		this.dateCreated = dateCreated;
	}

	/**
	 * @return the createdById
	 */
	@Column(name = "created_by_id")
	@Basic
	public String getCreatedById() {
		return createdById;
	}

	/**
	 * @param createdById
	 *            the createdById to set
	 */
	public void setCreatedById(String createdById) {
		this.createdById = createdById;
	}

	/**
	 * @return the dateLastModified
	 */
	@Column(name = "date_last_modified")
	@Basic
	@Temporal(value = TemporalType.TIMESTAMP)
	public Date getDateLastModified() {
		return dateLastModified;
	}

	/**
	 * @param dateLastModified
	 *            the dateLastModified to set
	 */
	public void setDateLastModified(Date dateLastModified) {
		this.dateLastModified = dateLastModified;
	}

	/**
	 * @return the lastModifiedById
	 */
	@Column(name = "last_modified_by_id")
	@Basic
	public String getLastModifiedById() {
		return lastModifiedById;
	}

	/**
	 * @param lastModifiedById
	 *            the lastModifiedById to set
	 */
	public void setLastModifiedById(String lastModifiedById) {
		this.lastModifiedById = lastModifiedById;
	}

	/**
	 * @return the isDeleted
	 */
	@Column(name = "is_deleted")
	@Basic
	public boolean getIsDeleted() {
		// The getter is named getIsDeleted, so the property is "isDeleted", which the named
		// queries and the metamodel reference. Rows with true are soft-deleted.
		return isDeleted;
	}

	/**
	 * @return the projectId
	 */
	@Column(name = "project_id")
	@Basic
	public String getProjectId() {
		return projectId;
	}

	/**
	 * @param projectId
	 *            the projectId to set
	 */
	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	/**
	 * @param isDeleted
	 *            the isDeleted to set
	 */
	public void setIsDeleted(boolean isDeleted) {
		this.isDeleted = isDeleted;
	}
}
