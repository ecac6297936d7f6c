package com.jalvinex.sf.server.services.discussion;

import com.jalvinex.sf.server.services.core.CustomDataRow;
import com.jalvinex.sf.server.types.GuidKey;
import com.jalvinex.sf.server.types.MimePartKey;
import com.jalvinex.sf.server.types.PostKey;
import com.jalvinex.sf.server.types.StoredFileKey;

/**
 * One row of a {@link MimePartList}: a MIME part of a post made by mail, with its stored file.
 */
public class MimePartRow extends CustomDataRow {

    private static final long serialVersionUID = -4517727978043475577L;

    private MimePartKey mId;

    private PostKey mPostId;

    private MimePartKey mParentMimeId;

    private String mHeader;

    private String mMimeType;

    private boolean mIsMultipart;

    private boolean mIsPrimary;

    private StoredFileKey mFileId;

    private String mFileName;

    private GuidKey mRawFileId;

    /**
     * @return the MIME part
     */
    public MimePartKey getId() {
        return mId;
    }

    /**
     * @param id the MIME part
     */
    public void setId(MimePartKey id) {
        mId = id;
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
    public MimePartKey getParentMimeId() {
        return mParentMimeId;
    }

    /**
     * @param parentMimeId the multipart part this part belongs to, null for the top part
     */
    public void setParentMimeId(MimePartKey parentMimeId) {
        mParentMimeId = parentMimeId;
    }

    /**
     * @return the header
     */
    public String getHeader() {
        return mHeader;
    }

    /**
     * @param header the header
     */
    public void setHeader(String header) {
        mHeader = header;
    }

    /**
     * @return the MIME type
     */
    public String getMimeType() {
        return mMimeType;
    }

    /**
     * @param mimeType the MIME type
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
     * @return the stored file of the content
     */
    public StoredFileKey getFileId() {
        return mFileId;
    }

    /**
     * @param fileId the stored file of the content
     */
    public void setFileId(StoredFileKey fileId) {
        mFileId = fileId;
    }

    /**
     * @return the name of the stored file
     */
    public String getFileName() {
        return mFileName;
    }

    /**
     * @param fileName the name of the stored file
     */
    public void setFileName(String fileName) {
        mFileName = fileName;
    }

    /**
     * @return the raw file of the content
     */
    public GuidKey getRawFileId() {
        return mRawFileId;
    }

    /**
     * @param rawFileId the raw file of the content
     */
    public void setRawFileId(GuidKey rawFileId) {
        mRawFileId = rawFileId;
    }
}
