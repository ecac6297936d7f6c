/*
 * Maps package attribute values to appl_package_attribute and declares JPQL lookups by package, by
 * attribute id and by application. Each row points to its package through applPackageId. The
 * queries hide a row when its own isDeleted flag is set or when the package's Item is marked
 * deleted. As with packages, mappings sit on getters, a sequence supplies the key, setSurrogateId
 * derives the string id, and a version column guards concurrent updates.
 */
package com.galroto.ctf.server.application.jpa;

import com.galroto.ctf.common.server.application.domain.ApplPackageAttribute;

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
import javax.persistence.Transient;
import javax.persistence.Version;

/**
 * All three queries join attribute, package and Item and require both apa.isDeleted and
 * item.deleted to be false. Soft-deleting either the attribute or the owning package's Item
 * therefore removes the row from their results. getApplPackageAttributesForApplication selects by
 * the package's applicationId, so it can return attributes from several packages.
 */
@NamedQueries ({
    @NamedQuery(name = "findPkgAttrByPkgId", query = "" +
            "SELECT apa FROM JPAApplPackageAttribute apa, JPAApplPackage ap, " +
            "Item item WHERE " +
            " apa.applPackageId = :pkgId AND " +
            " apa.isDeleted = false AND " +
            " apa.applPackageId = ap.id AND " +
            " ap.id = item.id AND " +
            " item.deleted = false" +
            ""),

    @NamedQuery(name = "findPkgAttrById", query = "" +
            "SELECT apa FROM JPAApplPackageAttribute apa, JPAApplPackage ap, " +
            "Item item WHERE " +
            " apa.id = :pkgAttrId AND " +
            " apa.isDeleted = false AND " +
            " apa.applPackageId = ap.id AND " +
            " ap.id = item.id AND " +
            " item.deleted = false" +
            ""),
                    
    @NamedQuery(name = "getApplPackageAttributesForApplication",
            query = "SELECT apa FROM JPAApplPackageAttribute apa, JPAApplPackage ap, " +
            "Item item WHERE " +
            " ap.applicationId = :applicationId AND " +
            " ap.id = apa.applPackageId AND " +
            " apa.isDeleted = false AND " +
            " ap.id = item.id AND " +
            " item.deleted = false")
})

@Entity
@Cacheable
@Table(name="appl_package_attribute")


public class JPAApplPackageAttribute implements ApplPackageAttribute {
	private static final long serialVersionUID = 1L;
	private int surrogateId;
	private String id;
	// isFieldUsedApplPackage compares this with :fieldId to tell whether any undeleted attribute
	// uses a field type.
	private String attrTypeId;
	private String attrValue;
	private Date dateCreated;
	private String createdById;
	private Date dateLastModified;
	private String lastModifiedById;
	// Soft-delete flag: rows stay in the table, and the queries filter them out.
	private boolean isDeleted;
	private String applPackageId;	
	private int version;
	// fieldName and fieldValue are @Transient, so they are never read from or written to the table
	// and stay null on loaded entities until a caller sets them.
	private String fieldName;
	private String fieldValue;

 	// allocationSize=1 draws one value from appl_pkg_attr_seq for each inserted row.
 	@Column(name="surrogate_id")
	@Id
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "package_attr_seq_gen")
	@SequenceGenerator(name = "package_attr_seq_gen", sequenceName = "appl_pkg_attr_seq",
	                    allocationSize=1)
	public int getSurrogateId() {
		return surrogateId;
	}

	// Also derives id as "pckgAttr" plus the number, so 7 gives "pckgAttr7". The provider reaches
	// this when it assigns the sequence value or loads a row.
	public void setSurrogateId(int surrogateId) {
		this.surrogateId = surrogateId;
		//Also set the id
		setId("pckgAttr"+surrogateId);
	}	

    @Basic
    @Column(name="id")	
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
	
    @Basic
    @Column(name="attr_type_id")	
	public String getAttrTypeId() {
		return attrTypeId;
	}

	public void setAttrTypeId(String attrTypeId) {
		this.attrTypeId = attrTypeId;
	}
	
    @Basic
    @Column(name="attr_value")	
	public String getAttrValue() {
		return attrValue;
	}

	public void setAttrValue(String attrValue) {
		this.attrValue = attrValue;
	}
	
    @Basic
    @Column(name="date_created")	
	public Date getDateCreated() {
		return dateCreated;
	}

	public void setDateCreated(Date dateCreated) {
		this.dateCreated = dateCreated;
	}
	
    @Basic
    @Column(name="created_by_id")	
	public String getCreatedById() {
		return createdById;
	}

	public void setCreatedById(String createdById) {
		this.createdById = createdById;
	}
	
    @Basic
    @Column(name="date_last_modified")	
	public Date getDateLastModified() {
		return dateLastModified;
	}

	public void setDateLastModified(Date dateLastModified) {
		this.dateLastModified = dateLastModified;
	}
	
	public void setLastModifiedById(String lastModifiedById) {
		this.lastModifiedById = lastModifiedById;
	}

    @Basic
    @Column(name="last_modified_by_id")		
	public String getLastModifiedById() {
		return lastModifiedById;
	}
	
    @Basic
    @Column(name="is_deleted")		
	public boolean getIsDeleted() {
		return isDeleted;
	}

	public void setIsDeleted(boolean isDeleted) {
		this.isDeleted = isDeleted;
	}
	
	@Basic
	@Column(name="appl_package_id")	
	public String getApplPackageId() {
		return applPackageId;
	}

	public void setApplPackageId(String applPackageId) {
		this.applPackageId = applPackageId;
	}	

	// Optimistic-lock counter: the provider raises it on each update and rejects an update whose
	// version no longer matches the row with an OptimisticLockException.
	@Basic
	@Column(name="version")
	@Version
	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}	

	@Transient
	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}
	
	@Transient
	public String getFieldValue() {
		return fieldValue;
	}

	public void setFieldValue(String fieldValue) {
		this.fieldValue = fieldValue;
	}
}
