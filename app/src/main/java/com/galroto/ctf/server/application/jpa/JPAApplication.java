/*
 * Maps a row of the application table to an Application, and declares named queries that find,
 * list and count applications through the Folder that shares their id. The provider generates the
 * integer primary key from a sequence and passes it to setSurrogateId, which also fills the string
 * id that every query matches against. The other columns are plain strings, read and written
 * through their getter and setter pairs.
 */
package com.galroto.ctf.server.application.jpa;

import com.galroto.ctf.common.server.application.domain.Application;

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
 * An application shares its id with a Folder, and deletion is read from that folder's deleted
 * flag. These queries never check a flag on the application row itself.
 */
@NamedQueries ({
    // The queries return different shapes. findApplicationById returns the JPAApplication entity,
    // and doesApplicationExists returns the Folder. The list query returns folder titles.
    // findApplicationIdByName returns the string id and matches the title only within one project.
    // getApplicationDetailsForProject returns Folder and application pairs as Object arrays.
    // findByApplicationStatus returns a single count.
    @NamedQuery(name = "findApplicationById",
            query = "SELECT o FROM JPAApplication o, Folder f " +
                    " WHERE o.id = :applicationId AND " +
                    " o.id = f.id AND " +
                    " f.deleted = false "
                    ),
                    
    @NamedQuery(name = "listApplicationsByProjectId",
            query = "SELECT f.title FROM Folder f, JPAApplication a " +
                    "WHERE f.id = a.id " +
                    "AND f.project.id = :projectId AND f.deleted = FALSE "),           


    @NamedQuery(name = "doesApplicationExists",
            query = "SELECT f FROM Folder f, JPAApplication a " +
                    "WHERE a.id = :id AND f.id = a.id AND f.deleted = FALSE "),

    @NamedQuery(name = "findApplicationIdByName",
            query = "SELECT a.id FROM JPAApplication a, Folder f " +
                    "WHERE a.id = f.id AND " +
                    "f.title = :name AND f.deleted = FALSE AND " +
                    "f.project.id = :projectId"),
                    
    @NamedQuery(name = "getApplicationDetailsForProject",
            query = "SELECT f, a FROM Folder f, JPAApplication a WHERE " +
                    "f.id = a.id AND f.project.id = :projectId AND " +
                    "f.deleted = FALSE"),   
                    
    @NamedQuery(name = "findByApplicationStatus",
            query = "SELECT count(a.id) FROM Folder f, JPAApplication a " +
                    " WHERE a.status = :applStatusId AND " +
                    "f.id = a.id AND f.deleted = FALSE")                                                  		    		    		
})

@Entity
@Cacheable
@Table(name="application")
public class JPAApplication implements Application, Serializable {
	private static final long serialVersionUID = 1L;
	// This is the string key that the queries join to Folder.id. It is not the primary key, which
	// is surrogateId.
	private String id;
	private String status;
	private String folderType;
	// This column is separate from id, and none of the queries here read it.
	private String folderId;
	private String icon;
	private String sourceKey;
	private String orchSourceId;
	private int surrogateId;

	 // Annotations on the getters select property access for this entity.
	 @Basic
    @Column(name="id")	
		public String getId() {
		return id;
	}

	// A value set here is replaced whenever setSurrogateId runs later, because that setter
	// rebuilds id from the key.
	public void setId(String id) {
		this.id = id;
	}
	
    @Basic
    @Column(name="status")	
	public String getStatus() {
		return status;
	}

	@Basic
	public void setStatus(String status) {
		this.status = status;
	}
	
    @Basic
    @Column(name="folder_type")	
	public String getFolderType() {
		return folderType;
	}

	public void setFolderType(String folderType) {
		this.folderType = folderType;
	}
	
    @Basic
    @Column(name="folder_id")	
	public String getFolderId() {
		return folderId;
	}

	public void setFolderId(String folderId) {
		this.folderId = folderId;
	}
	
    @Basic
    @Column(name="icon")	
	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}
	
    @Basic
    @Column(name="source_key")	
	public String getSourceKey() {
		return sourceKey;
	}

	public void setSourceKey(String sourceKey) {
		this.sourceKey = sourceKey;
	}
	
    // The property orchSourceId maps to column orch_id, so queries must say orchSourceId.
    @Basic
    @Column(name="orch_id")	
	public String getOrchSourceId() {
		return orchSourceId;
	}
	
	public void setOrchSourceId(String orchSourceId) {
		this.orchSourceId = orchSourceId;
	}

	// The surrogate key comes from appl_key_seq, one value per insert because allocationSize is 1.
	@Column(name="surrogate_id")
	@Id
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "application_seq_gen")
	@SequenceGenerator(name = "application_seq_gen", sequenceName = "appl_key_seq",
	                    allocationSize=1)
	public int getSurrogateId() {
		// This holds 0 until the provider sets a sequence value or a loaded key.
		return surrogateId;
	}

	// Derives the string id from the key. For example, 3 gives "appl3".
	public void setSurrogateId(int surrogateId) {
		this.surrogateId = surrogateId;
		//Also set the id
		setId("appl"+surrogateId);
	}		
}
