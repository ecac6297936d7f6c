package com.jalvinex.sf.server.services.attachment;

import com.jalvinex.sf.server.services.core.ObjectDO;
import com.jalvinex.sf.server.types.AttachmentKey;
import com.jalvinex.sf.server.types.GuidKey;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.StoredFileKey;

import java.util.Date;

/**
 * Data object of an attachment: a stored file attached to an object (an artifact, a post, a
 * document review ...).
 */
public class AttachmentDO extends ObjectDO {

    private static final long serialVersionUID = -3664023718184383722L;

    private ObjectKey mObjectId;

    private StoredFileKey mStoredFileId;

    private GuidKey mRawFileId;

    private String mFileName;

    private String mMimeType;

    private long mFileSize;

    private Date mDateCreated;

    private boolean mDeleted;


    /**
     * @return the key of the attachment
     */
    @Override
    public AttachmentKey getId() {
        return (AttachmentKey) super.getId();
    }
    /**
     * @return the key of the attachment
     */
    @Override
    public AttachmentKey key() {
        return getId();
    }

    /**
     * @return the object the file is attached to
     */
    public ObjectKey getObjectId() {
        return mObjectId;
    }

    /**
     * @param objectId the object the file is attached to
     */
    public void setObjectId(ObjectKey objectId) {
        mObjectId = objectId;
    }

    /**
     * @return the stored file
     */
    public StoredFileKey getStoredFileId() {
        return mStoredFileId;
    }

    /**
     * @param storedFileId the stored file
     */
    public void setStoredFileId(StoredFileKey storedFileId) {
        mStoredFileId = storedFileId;
    }

    /**
     * @return the key of the raw file in the file storage
     */
    public GuidKey getRawFileId() {
        return mRawFileId;
    }

    /**
     * @param rawFileId the key of the raw file in the file storage
     */
    public void setRawFileId(GuidKey rawFileId) {
        mRawFileId = rawFileId;
    }

    /**
     * @return the name of the file
     */
    public String getFileName() {
        return mFileName;
    }

    /**
     * @param fileName the name of the file
     */
    public void setFileName(String fileName) {
        mFileName = fileName;
    }

    /**
     * @return the content type of the file
     */
    public String getMimeType() {
        return mMimeType;
    }

    /**
     * @param mimeType the content type of the file
     */
    public void setMimeType(String mimeType) {
        mMimeType = mimeType;
    }

    /**
     * @return the size of the file in bytes
     */
    public long getFileSize() {
        return mFileSize;
    }

    /**
     * @param fileSize the size of the file in bytes
     */
    public void setFileSize(long fileSize) {
        mFileSize = fileSize;
    }

    /**
     * @return when the file was attached
     */
    public Date getDateCreated() {
        return mDateCreated;
    }

    /**
     * @param dateCreated when the file was attached
     */
    public void setDateCreated(Date dateCreated) {
        mDateCreated = dateCreated;
    }

    /**
     * @return true if the stored file was deleted
     */
    public boolean getDeleted() {
        return mDeleted;
    }

    /**
     * @param deleted true if the stored file was deleted
     */
    public void setDeleted(boolean deleted) {
        mDeleted = deleted;
    }
}
