/*
 * Maps one numbered version of a document in DOCUMENT_VERSION: its comment, creation time, status,
 * stored-file reference, creator and soft-deletion details, tied to its Document through a
 * many-to-one link. Besides the version lookup, the named queries return distinct document ids
 * whose version status points at an undeleted FieldValue with a given field and value, and the
 * subscribed object keys of a user for items in a given folder. The result-set mapping turns
 * native query rows into StoredFileData through its constructor, passing documentVersionId,
 * mimeType, fileSize as Long and fileName in that order, so such a query must supply columns with
 * those names.
 */
package com.galroto.tf.server.apps.document.domain;

import com.galroto.ctf.dataobject.storedfile.StoredFileData;
import com.galroto.ctf.domain.Base;
import com.galroto.teamforge.core.annotation.CtfEntityProperty;

import java.util.Date;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.ColumnResult;
import javax.persistence.ConstructorResult;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.SqlResultSetMapping;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Parameter;

/**
 * Represents a Document Version
 */
@Entity
@Table(name = "DOCUMENT_VERSION")
@NamedQueries({
	// Finds versions by document entity and version number; with version = 2 it matches the row
	// whose VERSION column is 2 for that document.
	@NamedQuery(name = "findByVersion", query = "SELECT o FROM DocumentVersion o " +  
			"WHERE o.document = :document " + 
	        "AND o.versionNumber = :version")   
,
	@NamedQuery(
            name="DocumentVersion.findByStatus",
            query="SELECT DISTINCT o.document.id FROM DocumentVersion o, Item i, FieldValue fv WHERE o.document.id = i.id AND " +
                    "o.status = fv.id AND " +
                    "fv.field.id = :fieldId AND " +
                    "fv.value = :fieldValue AND " + 
                    "fv.field.deleted = FALSE AND " + 
                    "fv.deleted = FALSE AND " + 
                    "i.deleted = :deleted"),
	 @NamedQuery(
	            name = "DocumentVersion.findByUserIdAndFolderId",
	            query = " select" +
	                    "    ms.objectKey" +
	                    "  from" +
	                    "      MonitoringSubscription ms," +
	                    "            Item i" +
	                    " where" +
	                    "     ms.userId = :userId and" +
	                    "            i.id = ms.objectKey and" +
	                    "            i.folder.id = :folderId ")
	                                      
})

@SqlResultSetMapping(
        name="DocumentVersion.findByFolderIdResult",
        classes =
        {
               @ConstructorResult(
                       targetClass = StoredFileData.class,
                       columns =
                       {
                            @ColumnResult(name="documentVersionId", type = String.class),
                            @ColumnResult(name="mimeType", type = String.class),
                            @ColumnResult(name="fileSize", type = Long.class),
                            @ColumnResult(name="fileName", type = String.class)                        
                       }
               )
        }
                          
    )

public class DocumentVersion extends Base{

	// Filled on first persist by the DOCUMENT_VERSION_SEQ generator with the
	// document_version_key_seq sequence; both constructors leave it null.
	@GenericGenerator(name = "DOCUMENT_VERSION_SEQ", strategy = "com.galroto.ctf.idgeneration.StringSequenceGenerator", parameters = {
			@Parameter(name = "sequence", value = "document_version_key_seq")
			})
	@Id
	@GeneratedValue(generator = "DOCUMENT_VERSION_SEQ")
	@CtfEntityProperty(type = "DocumentVersionKey")
	private String id; 

	@Column(name = "VERSION_COMMENT")
	@CtfEntityProperty(type="String")
	private String versionComment;

	// Primitive int, so a version never given a number is stored as 0; the four-argument
	// constructor does not set it, leaving that to setVersionNumber.
	@Column(name = "VERSION")
	@CtfEntityProperty(type="Integer")
	private int versionNumber;
	
	// The four-argument constructor stamps this with the JVM clock at construction time, not at
	// persist time.
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "DATE_CREATED") 
	@CtfEntityProperty(type="Date")
	private Date dateVersionCreated;
	
	// The findByStatus query compares this column with a FieldValue id, so it holds that id rather
	// than the status text.
	@Column(name = "STATUS")
	@CtfEntityProperty(type="String")
	private String status;
	
	// With these cascade types on this side, persisting, merging, refreshing or detaching a version
	// also does the same to its document. Removing one version leaves the document in place.
	@ManyToOne(cascade = {CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REFRESH, CascadeType.DETACH})
	@JoinColumn(name = "DOCUMENT_ID", insertable = true, updatable = true, nullable = true)
	@CtfEntityProperty(type="DocumentKey", relation = "DocMan.Document.id")
	private Document document;
	
	// Kept as a plain string key with no JPA relationship, so no join, fetch or cascade reaches
	// the stored file.
	@Column(name = "STORED_FILE_ID")
	@CtfEntityProperty(type="StoredFileKey", relation = "SfMain.StoredFile.id")
	private String storedFileId;

	@Column(name = "STORED_FILE_URL")
	@CtfEntityProperty(type="String")
	private String storedFileUrl;

	// Holds the creator's user key as a string, while the deleter below is stored as an integer
	// surrogate id.
	@Column(name = "CREATED_BY_ID")
	@CtfEntityProperty(type="UserKey", relation = "SfMain.User.id")
	private String versionCreatedBy;

	// Primitive int, so a version that was never deleted reads back 0 here.
	@Column(name = "DELETED_BY_ID")
	@CtfEntityProperty(type="Integer", relation = "SfMain.User.surrogateId")
	private int versionDeletedBy;

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "DATE_DELETED") 
	@CtfEntityProperty(type="Date")
	private Date dateVersionDeleted;
	
	// Field access applies because @Id is on a field, so the mapping uses this field name and the
	// getIsVersionDeleted accessor name has no effect on it; being primitive, it defaults to
	// false.
	@Column(name = "IS_DELETED")
	@CtfEntityProperty(type="Boolean")
	private boolean isVersionDeleted;

	// No-argument constructor that JPA needs to instantiate the rows it loads.
	public DocumentVersion(){
	
	}
	// Leaves the id, document, stored file id, creator and version number unset, so callers set
	// these before persisting; the deletion fields keep their defaults of null, 0 and false.
	public DocumentVersion(String versionComment, String status, String storeFileURL){
		this.versionComment = versionComment;
		this.dateVersionCreated = new Date();
		this.status = status;
		this.storedFileUrl = storeFileURL;
	}

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }
  
	public String getPrefix() {
		return "docv";
	}
	
	public String getVersionComment(){
		return this.versionComment;
	}
	
	public void setVersionComment(String versionComment){
		this.versionComment = versionComment;
	}
	
	public int getVersionNumber(){
		return this.versionNumber;
	}
	
	public void setVersionNumber(int version){
		this.versionNumber = version;
	}

	public Date getDateVersionCreated(){
		return this.dateVersionCreated;
	}

	public void setDateVersionCreated(Date creationDate){
		this.dateVersionCreated = creationDate;
	}

	public String getStatus(){
		return this.status;
	}

	public void setStatus(String status){
		this.status = status;
	}

	public Document getDocument(){
		return this.document;
	}

	public void setDocument(Document document){
		this.document = document;
	}

	public String getStoredFileId(){
		return this.storedFileId;
	}

	public void setStoredFileId(String storedFileId){
		this.storedFileId = storedFileId;
	}

	public String getStoredFileUrl(){
		return this.storedFileUrl;
	}

	public void setStoredFileUrl(String storedFileURL){
		this.storedFileUrl = storedFileURL;
	}

	public String getVersionCreatedBy(){
		return this.versionCreatedBy;
	}

	public void setVersionCreatedBy(String createdById){
		this.versionCreatedBy = createdById;
	}
		
	public int getVersionDeletedBy(){
		return this.versionDeletedBy;
	}

	public void setVersionDeletedBy(int deletedById){
		this.versionDeletedBy = deletedById;
	}

	public boolean getIsVersionDeleted(){
		return this.isVersionDeleted;
	}

	public void setIsVersionDeleted(boolean isDeleted){
		this.isVersionDeleted = isDeleted;
	}

	public Date getDateVersionDeleted(){
		return this.dateVersionDeleted;
	}

	public void setDateVersionDeleted(Date dateDeleted){
		this.dateVersionDeleted = dateDeleted;
	}

}
