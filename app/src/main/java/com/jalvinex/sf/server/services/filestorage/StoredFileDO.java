package com.jalvinex.sf.server.services.filestorage;

import com.jalvinex.sf.server.services.core.ObjectDO;
import com.jalvinex.sf.server.types.GuidKey;
import com.jalvinex.sf.server.types.StoredFileKey;

/**
 * Data object of a stored file: the record of a file kept in the file storage (its raw file, name,
 * content type and size).
 */
public class StoredFileDO extends ObjectDO {

    private static final long serialVersionUID = -511552394987796098L;

    private GuidKey mRawFileId;

    private String mFileName;

    private String mMimeType;

    private long mFileSize;

    private boolean mDeleted;

    /**
     * @return the key of the stored file
     */
    @Override
    public StoredFileKey getId() {
        return (StoredFileKey) super.getId();
    }

    /**
     * @return the key of the stored file
     */
    @Override
    public StoredFileKey key() {
        return getId();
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
