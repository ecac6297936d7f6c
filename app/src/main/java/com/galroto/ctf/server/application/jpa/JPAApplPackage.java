/*
 * Maps application packages to the appl_package table and declares the JPQL queries that read
 * them. Mapping annotations sit on getters, so the provider reads and writes state through these
 * accessors, setSurrogateId included. A package row shares its string id with an Item row, and
 * most named queries here join on that id and drop packages whose Item is marked deleted. The
 * integer key comes from a database sequence, and the string id is derived from it.
 */
package com.galroto.ctf.server.application.jpa;

import com.galroto.ctf.common.server.application.domain.ApplPackage;

import java.io.Serializable;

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

/**
 * Five queries join JPAApplPackage to Item on the shared id and keep only rows whose Item.deleted
 * is false. listApplPackagesByProjectId returns Item titles and findApplPackageIdByName returns
 * package ids, not entities. getApplPackageDetailsForApplication matches ap.applicationId against
 * a Folder id and builds SimpleApplPackageDO objects, so its select list must keep that
 * constructor's parameter order. isFieldUsedApplPackage reads package attributes, not packages: a
 * non-empty result means some undeleted attribute uses the given field type.
 */
@NamedQueries ({
    @NamedQuery(name = "findApplPackageById",
            query = "SELECT ap FROM JPAApplPackage ap, Item i " +
                    "WHERE ap.id = :packageId " +
                    " AND ap.id = i.id AND i.deleted = false"),

    @NamedQuery(name = "doesApplPackageExists",
            query = "SELECT i FROM Item i, JPAApplPackage p " +
                    "WHERE p.id = :id AND i.id = p.id AND i.deleted = FALSE "),
                    
    @NamedQuery(name = "listApplPackagesByProjectId",
            query = "SELECT i.title FROM Item i, Folder f, JPAApplPackage p " +
                    "WHERE i.id = p.id AND i.folder = f.id " +
                    "AND f.project.id = :projectId AND f.deleted = FALSE AND i.deleted = FALSE "),       


    @NamedQuery(name = "findApplPackageIdByName",
            query = "SELECT p.id FROM JPAApplPackage p, Item i, Folder f " +
                    "WHERE p.id = i.id AND i.folder = f.id " +
                    "AND i.title = :name AND i.deleted = FALSE AND " +
                    "f.project.id = :projectId"),
                    
    @NamedQuery(name = "getApplPackageDetailsForApplication",
            query = "SELECT new com.galroto.ctf.common.server.application.domain.SimpleApplPackageDO(i.id, i.title, ap.description, " +
                    "f.id, f.title, ap.environmentId, ap.releaseFolderId, ap.status, ap.isLocked, i.version) " +
                    "FROM Item i, JPAApplPackage ap, Folder f " +
                    "WHERE i.id = ap.id  AND f.id = ap.applicationId AND " +
                    "ap.applicationId = :applicationId AND f.deleted = FALSE AND i.deleted = FALSE "),

    @NamedQuery(name = "isFieldUsedApplPackage",
            query = "SELECT o FROM JPAApplPackageAttribute o where o.attrTypeId = :fieldId " +
                    "AND o.isDeleted = FALSE")                                            		    		    		
})

@Entity
@Cacheable
@Table(name="appl_package")

public class JPAApplPackage implements ApplPackage, Serializable {
	private static final long serialVersionUID = 1L;
	// Holds "pckg" followed by surrogateId once setSurrogateId runs; the queries join it to
	// Item.id.
	private String id;
	private String status;
	// Compared with Folder.id in getApplPackageDetailsForApplication.
	private String applicationId;
	private String environmentId;
	private String description;
	private String releaseFolderId;	
	private boolean isLocked;
	private int surrogateId;
	
    @Basic
    @Column(name="id")	
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
	
    @Basic
    @Column(name="status")	
	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
	
    @Basic
    @Column(name="application_id")	
	public String getApplicationId() {
		return applicationId;
	}

	public void setApplicationId(String applicationId) {
		this.applicationId = applicationId;
	}
	
    @Basic
    @Column(name="environment_id")	
	public String getEnvironmentId() {
		return environmentId;
	}

	public void setEnvironmentId(String environmentId) {
		this.environmentId = environmentId;
	}
	
    @Basic
    @Column(name="description")	
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
	
    @Basic
    @Column(name="release_folder_id")	
	public String getReleaseFolderId() {
		return releaseFolderId;
	}

	public void setReleaseFolderId(String releaseFolderId) {
		this.releaseFolderId = releaseFolderId;
	}	
	
    // The getter is named getIsLocked, so the persistent property, the JPQL path ap.isLocked and
    // the metamodel entry are all called isLocked.
    @Basic
    @Column(name="is_locked")	
	public boolean getIsLocked() {
		return isLocked;
	}

	public void setIsLocked(boolean locked) {
		this.isLocked = locked;
	}	

 	// allocationSize=1 makes the provider take one value from appl_pkg_key_seq for each new row
 	// instead of reserving a block in memory.
 	@Column(name="surrogate_id")
	@Id
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "pkg_seq_gen")
	@SequenceGenerator(name = "pkg_seq_gen", sequenceName = "appl_pkg_key_seq",
	                    allocationSize=1)
	public int getSurrogateId() {
		return surrogateId;
	}

	// Also rewrites id, so 42 gives "pckg42". The provider calls this setter when it assigns the
	// generated key on persist and when it loads a row, which keeps id in step with the key; a
	// later setId call replaces the derived value.
	public void setSurrogateId(int surrogateId) {
		this.surrogateId = surrogateId;
		//Also set the id
		setId("pckg"+surrogateId);
	}		
}
