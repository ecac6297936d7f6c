package com.jalvinex.sf.server.services.docman;

import com.jalvinex.sf.server.services.core.ObjectDO;
import com.jalvinex.sf.server.types.DocumentReviewKey;
import com.jalvinex.sf.server.types.DocumentVersionKey;
import com.jalvinex.sf.server.types.ObjectKey;

import java.util.Date;

/**
 * Data object of a review of a document version: a request to reviewers to respond to the version
 * by a due date. A review is open until it is closed (its end date).
 */
public class DocumentReviewDO extends ObjectDO {

    private static final long serialVersionUID = 1621960372852594661L;

    private String mTitle;

    private String mDescription;

    private String mStatus;

    private Date mDueDate;

    private Date mEndDate;

    private DocumentVersionKey mDocumentVersionKey;

    private int mDocumentVersion;

    /**
     * @return the key of the review
     */
    @Override
    public DocumentReviewKey key() {
        ObjectKey id = getId();
        return id == null || id instanceof DocumentReviewKey ? (DocumentReviewKey) id
            : new DocumentReviewKey(id.getGuid());
    }

    /**
     * @return the title of the review
     */
    public String getTitle() {
        return mTitle;
    }

    /**
     * @param title the title of the review
     */
    public void setTitle(String title) {
        mTitle = title;
    }

    /**
     * @return the description of the review
     */
    public String getDescription() {
        return mDescription;
    }

    /**
     * @param description the description of the review
     */
    public void setDescription(String description) {
        mDescription = description;
    }

    /**
     * @return the status of the review
     */
    public String getStatus() {
        return mStatus;
    }

    /**
     * @param status the status of the review
     */
    public void setStatus(String status) {
        mStatus = status;
    }

    /**
     * @return when the responses are due
     */
    public Date getDueDate() {
        return mDueDate;
    }

    /**
     * @param dueDate when the responses are due
     */
    public void setDueDate(Date dueDate) {
        mDueDate = dueDate;
    }

    /**
     * @return when the review was closed, null while it is open
     */
    public Date getEndDate() {
        return mEndDate;
    }

    /**
     * @param endDate when the review was closed, null while it is open
     */
    public void setEndDate(Date endDate) {
        mEndDate = endDate;
    }

    /**
     * @return the reviewed document version
     */
    public DocumentVersionKey getDocumentVersionKey() {
        return mDocumentVersionKey;
    }

    /**
     * @param documentVersionKey the reviewed document version
     */
    public void setDocumentVersionKey(DocumentVersionKey documentVersionKey) {
        mDocumentVersionKey = documentVersionKey;
    }

    /**
     * @return the number of the reviewed document version
     */
    public int getDocumentVersion() {
        return mDocumentVersion;
    }

    /**
     * @param documentVersion the number of the reviewed document version
     */
    public void setDocumentVersion(int documentVersion) {
        mDocumentVersion = documentVersion;
    }
}
