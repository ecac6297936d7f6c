/*
 * Maps the link between a package and an application component to appl_package_component, along
 * with per-package data for that component. Mappings sit on getters, so the provider works through
 * the accessors. A sequence supplies the key, setSurrogateId derives the string id, and a version
 * column supports optimistic locking. The no-argument constructor serves the provider's loading.
 * The eleven-argument constructor lets getApplPackageComponentsForApplication build objects that
 * also carry the component's name, which this table does not store.
 */
package com.galroto.ctf.server.application.jpa;

import com.galroto.ctf.common.server.application.domain.ApplPackageComponent;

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
 * findPkgComponentsByPkgId and findPkgComponentById return a link only when the link, the
 * referenced JPAApplicationComponent and the package's Item are all undeleted.
 * findPkgCompsByPkgIdNoCheck joins nothing else and filters only on the link's own isDeleted flag.
 * getApplPackageComponentsForApplication gathers links across all packages whose applicationId
 * matches and adds ac.componentName.
 */
@NamedQueries ({
    @NamedQuery(name = "findPkgComponentsByPkgId", query = "" +
            "SELECT apc FROM JPAApplicationComponent ac, JPAApplPackageComponent apc, " +
            "Item item, JPAApplPackage ap WHERE " +
            "apc.applPackageId = :pkgId AND " +
            "apc.isDeleted = false AND " +
            "apc.applPackageId = ap.id AND " +
            "ap.id = item.id AND " +
            "item.deleted = false AND " +
            "apc.applCompId = ac.id AND " +
            "ac.isDeleted = false " +
            ""),

    @NamedQuery(name = "findPkgCompsByPkgIdNoCheck", query = "" +
            "SELECT apc FROM JPAApplPackageComponent apc " +
            "WHERE apc.applPackageId = :pkgId AND " +
            "apc.isDeleted = false "
            ),

    @NamedQuery(name = "findPkgComponentById", query = "" +
            "SELECT apc FROM JPAApplicationComponent ac, JPAApplPackageComponent apc, " +
            "Item item, JPAApplPackage ap WHERE " +
            "apc.id = :pkgCompId AND " +
            "apc.isDeleted = false AND " +
            "apc.applPackageId = ap.id AND " +
            "ap.id = item.id AND " +
            "item.deleted = false AND " +
            "apc.applCompId = ac.id AND " +
            "ac.isDeleted = false " +
            ""),
                    
    @NamedQuery(name = "getApplPackageComponentsForApplication",
            query = "SELECT " +
            "new com.galroto.ctf.server.application.jpa.JPAApplPackageComponent(" +
            "apc.id, apc.applCompId, apc.applPackageData, apc.dateCreated," +
            "apc.createdById, apc.dateLastModified, apc.lastModifiedById, " +
            "apc.isDeleted, apc.applPackageId, apc.version, ac.componentName) " +
            "FROM JPAApplicationComponent ac, JPAApplPackageComponent apc, " +
            "Item item, JPAApplPackage ap WHERE " +
            "ap.applicationId = :applicationId AND " +
            "ap.id = item.id AND " +
            "item.deleted = false AND " +                        
            "ap.id = apc.applPackageId AND " +
            "apc.isDeleted = false AND " +
            "apc.applCompId = ac.id AND " +
            "ac.isDeleted = false ")
})

@Entity
@Cacheable
@Table(name="appl_package_component")
public class JPAApplPackageComponent implements ApplPackageComponent {
	private static final long serialVersionUID = -456010899753970730L;

	private int surrogateId;
	private String id;
	private String applCompId;
	// Stored in column package_data, but the property is named applPackageData after its getter,
	// so JPQL and the metamodel must use that name.
	private String packageData;
	private Date dateCreated;
	private String createdById;
	private Date dateLastModified;
	private String lastModifiedById;
	private boolean isDeleted;
	private String applPackageId;	
	private int version;
	// Set only by the eleven-argument constructor or setComponentName. Being @Transient, it is
	// null on entities loaded by the other queries.
	private String componentName;
	
	// Lets the provider create instances when it loads rows.
	public JPAApplPackageComponent() { }

    // The SELECT NEW expression in getApplPackageComponentsForApplication passes values in exactly
    // this parameter order, so reordering either side breaks the query. surrogateId is not passed
    // and stays 0. Objects made by a constructor expression are not managed by the persistence
    // context, so changes to them are not saved automatically.
    public JPAApplPackageComponent(String id, String applCompId, 
            String packageData, Date dateCreated, String createdById, 
            Date dateLastModified, String lastModifiedById, boolean isDeleted,
            String applPackageId, int version, String componentName) 
    {	                    
        this.id = id;
        this.applCompId = applCompId;
        this.packageData = packageData;
        this.dateCreated = dateCreated;
        this.createdById = createdById;
        this.dateLastModified = dateLastModified;
        this.lastModifiedById = lastModifiedById;
        this.isDeleted = isDeleted;
        this.applPackageId = applPackageId;     
        this.version = version;
        this.componentName = componentName;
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
		
	@Basic
	@Column(name="package_data") 
	public String getApplPackageData() {
		return packageData;
	}

	public void setApplPackageData(String packageData) {
		this.packageData = packageData;
	}
	
	@Basic
	@Column(name="appl_comp_id") 
	public String getApplCompId() {
		return applCompId;
	}

	public void setApplCompId(String applCompId) {
		this.applCompId = applCompId;
	}	

 	// allocationSize=1 takes one value from appl_pkg_comp_seq for each inserted row.
 	@Column(name="surrogate_id")
	@Id
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "package_comp_seq_gen")
	@SequenceGenerator(name = "package_comp_seq_gen", sequenceName = "appl_pkg_comp_seq",
	                    allocationSize=1)	
	public int getSurrogateId() {
		return surrogateId;
	}

	// Also derives id as "pckgComp" plus the number, so 15 gives "pckgComp15", whenever the
	// provider assigns or loads the key.
	public void setSurrogateId(int surrogateId) {
		this.surrogateId = surrogateId;
		//Set id also
		setId("pckgComp"+surrogateId);
	}	

    // The provider raises this on each update and refuses an update whose version no longer
    // matches the row.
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
	public String getComponentName() {
		return componentName;
	}

	public void setComponentName(String componentName) {
		this.componentName = componentName;
	}	
}
