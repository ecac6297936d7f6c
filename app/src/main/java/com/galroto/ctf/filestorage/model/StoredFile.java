package com.galroto.ctf.filestorage.model;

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
 * A stored file: the name, type and size of a file whose content is kept in the file storage.
 */
@Entity
@Table(name = "stored_file")
@NamedQueries({
        @NamedQuery(name = "StoredFile.findByRawFileId", query = "SELECT sf FROM StoredFile sf WHERE sf.rawFileId = :rawFileId") })
public class StoredFile extends CTFObject implements Serializable {
    private static final long serialVersionUID = 1L;

    // The id is generated from stored_file_key_seq when the row is first persisted, after the prefix
    // of getPrefix.
    @Id
    @NotNull
    @GenericGenerator(name = "STOREDFILE_SEQ", strategy = "com.galroto.ctf.idgeneration.StringSequenceGenerator", parameters = @Parameter(name = "sequence", value = "stored_file_key_seq"))
    @GeneratedValue(generator = "STOREDFILE_SEQ")
    @Column(name = "id")
    private String id;

    // The id of the file content in the file storage; unique.
    @Column(name = "raw_file_id")
    private String rawFileId;

    @Column(name = "file_name")
    private String fileName;

    @Column(name = "mime_type")
    private String mimeType;

    @Column(name = "file_size")
    private long fileSize;

    @Column(name = "is_deleted")
    private boolean isDeleted;

    @Override
    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getRawFileId() {
        return this.rawFileId;
    }

    public void setRawFileId(String rawFileId) {
        this.rawFileId = rawFileId;
    }

    public String getFileName() {
        return this.fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getMimeType() {
        return this.mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public long getFileSize() {
        return this.fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    @Override
    public boolean getDeleted() {
        return this.isDeleted;
    }

    @Override
    public void setDeleted(boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    // Version and audit values are not stored for this table. The setters discard their input, and
    // the getters always return 0 or null.
    @Override
    public int getVersion() {
        return 0;
    }

    @Override
    public void setVersion(int version) {
    }

    @Override
    public void setDateLastModified(Date modified) {
    }

    @Override
    public void setLastModifiedBy(String userId) {
    }

    @Override
    public Date getDateCreated() {
        return null;
    }

    @Override
    public Date getDateLastModified() {
        return null;
    }

    @Override
    public String getCreatedBy() {
        return null;
    }

    @Override
    public String getLastModifiedBy() {
        return null;
    }

    public String getPrefix() {
        return "file";
    }
}
