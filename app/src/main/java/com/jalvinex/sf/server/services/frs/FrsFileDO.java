package com.jalvinex.sf.server.services.frs;

import com.jalvinex.sf.server.services.core.ItemDO;
import com.jalvinex.sf.server.types.FrsFileKey;
import com.jalvinex.sf.server.types.GuidKey;
import com.jalvinex.sf.server.types.ObjectKey;

/**
 * Data object of a file of a release.
 */
public class FrsFileDO extends ItemDO {

    private static final long serialVersionUID = -1902282155881670095L;

    private String mDescription;

    private String mStatus;

    private String mFilename;

    private String mMimeType;

    private long mSize;

    private GuidKey mContentKey;

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public String getStatus() {
        return mStatus;
    }

    public void setStatus(String status) {
        mStatus = status;
    }

    /**
     * @return the name of the file
     */
    public String getFilename() {
        return mFilename;
    }

    /**
     * @param filename the name of the file
     */
    public void setFilename(String filename) {
        mFilename = filename;
    }

    public String getMimeType() {
        return mMimeType;
    }

    public void setMimeType(String mimeType) {
        mMimeType = mimeType;
    }

    /**
     * @return the size of the file in bytes
     */
    public long getSize() {
        return mSize;
    }

    /**
     * @param size the size of the file in bytes
     */
    public void setSize(long size) {
        mSize = size;
    }

    /**
     * @return the key of the stored content of the file
     */
    public GuidKey getContentKey() {
        return mContentKey;
    }

    /**
     * @param contentKey the key of the stored content of the file
     */
    public void setContentKey(GuidKey contentKey) {
        mContentKey = contentKey;
    }

    /**
     * @return the key of the file
     */
    @Override
    public FrsFileKey key() {
        ObjectKey id = getId();
        return id == null || id instanceof FrsFileKey ? (FrsFileKey) id : new FrsFileKey(id.getGuid());
    }
}
