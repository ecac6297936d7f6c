package com.jalvinex.sf.server.services.docman;

import com.jalvinex.sf.server.services.attachment.AttachmentDO;
import com.jalvinex.sf.server.services.core.CustomDataRow;
import com.jalvinex.sf.server.types.DocumentReviewKey;

import java.util.Date;

/**
 * One row of a {@link ReviewResponseList}: a response of a reviewer to a review, its comment and
 * the files attached to it.
 */
public class ReviewResponseRow extends CustomDataRow {

    private static final long serialVersionUID = 4447250514408982245L;

    private DocumentReviewKey mId;

    private String mCreatedBy;

    private String mCreatedByFullname;

    private Date mDateCreated;

    private String mComment;

    private AttachmentDO[] mAttachmentDOs;

    /**
     * @return the review
     */
    public DocumentReviewKey getId() {
        return mId;
    }

    /**
     * @param id the review
     */
    public void setId(DocumentReviewKey id) {
        mId = id;
    }

    /**
     * @return the username of the reviewer
     */
    public String getCreatedBy() {
        return mCreatedBy;
    }

    /**
     * @param createdBy the username of the reviewer
     */
    public void setCreatedBy(String createdBy) {
        mCreatedBy = createdBy;
    }

    /**
     * @return the full name of the reviewer
     */
    public String getCreatedByFullname() {
        return mCreatedByFullname;
    }

    /**
     * @param createdByFullname the full name of the reviewer
     */
    public void setCreatedByFullname(String createdByFullname) {
        mCreatedByFullname = createdByFullname;
    }

    /**
     * @return when the response was made
     */
    public Date getDateCreated() {
        return mDateCreated;
    }

    /**
     * @param dateCreated when the response was made
     */
    public void setDateCreated(Date dateCreated) {
        mDateCreated = dateCreated;
    }

    /**
     * @return the comment, null if the response has none
     */
    public String getComment() {
        return mComment;
    }

    /**
     * @param comment the comment, null if the response has none
     */
    public void setComment(String comment) {
        mComment = comment;
    }

    /**
     * @return the attached files, null if none
     */
    public AttachmentDO[] getAttachmentDOs() {
        return mAttachmentDOs;
    }

    /**
     * @param attachmentDOs the attached files, null if none
     */
    public void setAttachmentDOs(AttachmentDO[] attachmentDOs) {
        mAttachmentDOs = attachmentDOs;
    }
}
