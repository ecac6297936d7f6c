package com.jalvinex.sf.server.services.discussion;

import com.jalvinex.sf.server.services.core.ObjectDO;
import com.jalvinex.sf.server.types.MimePartKey;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.PostKey;
import com.jalvinex.sf.server.types.StoredFileKey;

/**
 * Data object of a MIME part of a post made by mail: its header and MIME type, whether it is
 * multipart or the primary (text) part, the part it belongs to and the stored file of its content.
 */
public class MimePartDO extends ObjectDO {

    private static final long serialVersionUID = 3729675712648957562L;

    private PostKey mPostId;

    private ObjectKey mParentMimeId;

    private String mHeader;

    private String mMimeType;

    private boolean mIsMultipart;

    private boolean mIsPrimary;

    private StoredFileKey mStoredFileId;


    /**
     * @return the key of the mime part
     */
    @Override
    public MimePartKey getId() {
        return key();
    }
    /**
     * @return the key of the MIME part
     */
    @Override
    public MimePartKey key() {
        ObjectKey id = super.getId();
        return id == null || id instanceof MimePartKey ? (MimePartKey) id
            : new MimePartKey(id.getGuid());
    }

    /**
     * @return the post
     */
    public PostKey getPostId() {
        return mPostId;
    }

    /**
     * @param postId the post
     */
    public void setPostId(PostKey postId) {
        mPostId = postId;
    }

    /**
     * @return the multipart part this part belongs to, null for the top part
     */
    public ObjectKey getParentMimeId() {
        return mParentMimeId;
    }

    /**
     * @param parentMimeId the multipart part this part belongs to, null for the top part
     */
    public void setParentMimeId(ObjectKey parentMimeId) {
        mParentMimeId = parentMimeId;
    }

    /**
     * @return the header of the part
     */
    public String getHeader() {
        return mHeader;
    }

    /**
     * @param header the header of the part
     */
    public void setHeader(String header) {
        mHeader = header;
    }

    /**
     * @return the MIME type of the part
     */
    public String getMimeType() {
        return mMimeType;
    }

    /**
     * @param mimeType the MIME type of the part
     */
    public void setMimeType(String mimeType) {
        mMimeType = mimeType;
    }

    /**
     * @return true if the part holds other parts
     */
    public boolean getIsMultipart() {
        return mIsMultipart;
    }

    /**
     * @param isMultipart true if the part holds other parts
     */
    public void setIsMultipart(boolean isMultipart) {
        mIsMultipart = isMultipart;
    }

    /**
     * @return true if the part is the text of the post
     */
    public boolean getIsPrimary() {
        return mIsPrimary;
    }

    /**
     * @param isPrimary true if the part is the text of the post
     */
    public void setIsPrimary(boolean isPrimary) {
        mIsPrimary = isPrimary;
    }

    /**
     * @return the stored file holding the content of the part
     */
    public StoredFileKey getStoredFileId() {
        return mStoredFileId;
    }

    /**
     * @param storedFileId the stored file holding the content of the part
     */
    public void setStoredFileId(StoredFileKey storedFileId) {
        mStoredFileId = storedFileId;
    }
}
