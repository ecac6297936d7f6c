/*
 * Maps one row of the attachment table, linking a stored file (fileId) to the object it is
 * attached to (objectId) and to the transaction that added it, with its creator, timestamps, a
 * soft-delete flag and a version number. The named queries declared here are run by the attachment
 * repository. One returns the entities themselves, one counts rows, and three build AttachmentData
 * views by joining each attachment to its StoredFile row and to the JPAUser who created it. The
 * queries differ mainly in whether rows with the deleted flag set are included.
 */
package com.galroto.ctf.attachment.model;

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

/**
 * The last two AttachmentData queries differ only in filtering and order. findAttachments drops
 * rows with deleted = true and sorts newest first, breaking ties by file name ascending;
 * findAllAttachments keeps deleted rows and sorts by creation date alone. All three AttachmentData
 * queries join through WHERE conditions, so an attachment whose stored file or creator row is
 * absent does not appear in their results.
 */
@Entity
@NamedQueries({
    // Returns full entities for the object, deleted ones included, in no specified order.
    @NamedQuery(name = "Attachment.findObjectAttachments", query = "SELECT a FROM Attachment a WHERE a.objectId = :objectId"),

    @NamedQuery(name = "Attachment.findAttachmentCount", query = "SELECT COUNT(a.id) as attachmentCount FROM Attachment a where a.objectId = :objectId AND a.deleted = FALSE"),

    @NamedQuery(name = "Attachment.findAttachmentsForGivenTxnIds", query = " select   new com.galroto.ctf.dataobject.attachment.AttachmentData(" +
            "           a.id, " +
            "           a.objectId, " +
            "           a.transactionId, " +
            "           a.fileId, " +
            "           sf.rawFileId, " +
            "           sf.fileName, " +
            "           sf.mimeType, " +
            "           sf.fileSize, " +
            "           a.deleted, " +
            "           a.dateCreated , " +
            "           u.username, " +
            "           u.fullName) " +
            " from     StoredFile sf, " +
            "          JPAUser u, " +
            "          Attachment a " +
            " where    a.transactionId in (:txnIds) " +
            "          and a.fileId = sf.id " +
            "          and a.createdBy = u.id " +
            "          and a.objectId = :objectId " +
            " order by a.dateCreated desc, sf.fileName asc"),

    @NamedQuery(name = "Attachment.findAttachments", query = " select new com.galroto.ctf.dataobject.attachment.AttachmentData( " +
            "       attachment.id, " +
            "        attachment.objectId, " +
            "        attachment.transactionId, " +
            "        attachment.fileId, " +
            "        storedFile.rawFileId, " +
            "        storedFile.fileName, " +
            "        storedFile.mimeType, " +
            "        storedFile.fileSize, " +
            "        attachment.deleted, " +
            "        attachment.dateCreated, " +
            "        user.username, " +
            "        user.fullName) " +
            " from   StoredFile storedFile, " +
            "        JPAUser user, " +
            "        Attachment attachment " +
            " where  attachment.fileId = storedFile.id and " +
            "        attachment.createdBy = user.id and " +
            "        attachment.objectId = :objectId and " +
            "        attachment.deleted = false " +
            "        order by attachment.dateCreated desc, storedFile.fileName asc"),

    @NamedQuery(name = "Attachment.findAllAttachments", query = " select new com.galroto.ctf.dataobject.attachment.AttachmentData( " +
            "       attachment.id, " +
            "        attachment.objectId, " +
            "        attachment.transactionId, " +
            "        attachment.fileId, " +
            "        storedFile.rawFileId, " +
            "        storedFile.fileName, " +
            "        storedFile.mimeType, " +
            "        storedFile.fileSize, " +
            "        attachment.deleted, " +
            "        attachment.dateCreated, " +
            "        user.username, " +
            "        user.fullName) " +
            " from   StoredFile storedFile, " +
            "        JPAUser user, " +
            "        Attachment attachment " +
            " where  attachment.fileId = storedFile.id and " +
            "        attachment.createdBy = user.id and " +
            "        attachment.objectId = :objectId " +
            "        order by attachment.dateCreated desc")
})
@Table(name = "attachment")
public class Attachment extends CTFObject implements Serializable {

	private static final long serialVersionUID = 1L;

	// Fixed type prefix; getPrefix returns it for every attachment.
	public static final String ATTACHMENT_PREFIX = "atch";

	// The string key comes from a custom generator fed by the attachment_key_seq sequence and is
	// filled in when the entity is persisted; the repository's create never sets it.
	@Id
	@NotNull
	@GenericGenerator(name = "ATTACHMENT_SEQ", strategy = "com.galroto.ctf.idgeneration.StringSequenceGenerator", parameters = @Parameter(name = "sequence", value = "attachment_key_seq"))
	@GeneratedValue(generator = "ATTACHMENT_SEQ")
	private String id;

	@Column(name = "created_by_id")
	private String createdBy;

	@Column(name = "date_created")
	@NotNull
	private Date dateCreated;

	@Column(name = "date_last_modified")
	private Date dateLastModified;

	public String getId() {
		return this.id;
	}

	public void setId(final String id) {
		this.id = id;
	}
	public String getCreatedBy() {
		return this.createdBy;
	}

	public void setCreatedBy(final String createdBy) {
		this.createdBy = createdBy;
	}

	public Date getDateCreated() {
		return this.dateCreated;
	}

	public void setDateCreated(final Date dateCreated) {
		this.dateCreated = dateCreated;
	}

	public Date getDateLastModified() {
		return this.dateLastModified;
	}

	public void setDateLastModified(final Date dateLastModified) {
		this.dateLastModified = dateLastModified;
	}

	@Column(name = "file_id")
	private String fileId;

	public String getFileId() {
		return this.fileId;
	}

	public void setFileId(final String fileId) {
		this.fileId = fileId;
	}

	// Soft-delete flag. Being primitive, it defaults to false and can never be null, so the
	// NotNull constraint always passes.
	@Column(name = "is_deleted")
	@NotNull
	private boolean deleted;

	public boolean getDeleted() {
		return this.deleted;
	}

	public void setDeleted(final boolean isDeleted) {
		this.deleted = isDeleted;
	}

	// Holds the id of the user who last modified the row, not a time; setLastModified and the
	// overridden setLastModifiedBy both write this one field.
	@Column(name = "last_modified_by_id")
	@NotNull
	private String lastModified;

	public String getLastModified() {
		return this.lastModified;
	}

	public void setLastModified(final String lastModified) {
		this.lastModified = lastModified;
	}

	@Column(name = "object_id")
	@NotNull
	private String objectId;

	public String getObjectId() {
		return this.objectId;
	}

	public void setObjectId(final String objectId) {
		this.objectId = objectId;
	}

	@Column(name = "transaction_id")
	@NotNull
	private String transactionId;

	public String getTransactionId() {
		return this.transactionId;
	}

	public void setTransactionId(final String transactionId) {
		this.transactionId = transactionId;
	}

	// Mapped to a column named version by default. It carries no JPA Version annotation, so the
	// provider neither increments it nor uses it for optimistic locking. The repository starts it
	// at 100.
	@NotNull
	private int version;

	public int getVersion() {
		return this.version;
	}

	public void setVersion(final int version) {
		this.version = version;
	}
	@Override
	public void setLastModifiedBy(String userId) {
		this.lastModified = userId;

	}
	@Override
	public String getLastModifiedBy() {
		return lastModified;
	}

	public String getPrefix() {
		return ATTACHMENT_PREFIX;
	}
}
