package com.jalvinex.sf.server.services.docman;

import com.jalvinex.sf.server.services.core.CustomDataRow;
import com.jalvinex.sf.server.types.DocumentKey;
import com.jalvinex.sf.server.types.DocumentReviewKey;
import com.jalvinex.sf.server.types.DocumentVersionKey;

import java.util.Date;

/**
 * One row of a {@link DocumentReviewList}: a review of a version of a document, with the reviewers
 * who have not responded yet (filled after the query).
 */
public class DocumentReviewRow extends CustomDataRow {

    private static final long serialVersionUID = -2337235990746959788L;

    private DocumentReviewKey mId;

    private DocumentKey mDocumentId;

    private DocumentVersionKey mDocumentVersionKey;

    private Integer mDocumentVersion;

    private String mTitle;

    private String mDescription;

    private Date mDueDate;

    private Date mEndDate;

    private String mStatus;

    private String[] mRequiredReviewersUsernames;

    private String[] mRequiredReviewersFullnames;

    private String[] mOptionalReviewersUsernames;

    private String[] mOptionalReviewersFullnames;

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
     * @return the reviewed document
     */
    public DocumentKey getDocumentId() {
        return mDocumentId;
    }

    /**
     * @param documentId the reviewed document
     */
    public void setDocumentId(DocumentKey documentId) {
        mDocumentId = documentId;
    }

    /**
     * @return the reviewed version
     */
    public DocumentVersionKey getDocumentVersionKey() {
        return mDocumentVersionKey;
    }

    /**
     * @param documentVersionKey the reviewed version
     */
    public void setDocumentVersionKey(DocumentVersionKey documentVersionKey) {
        mDocumentVersionKey = documentVersionKey;
    }

    /**
     * @return the number of the reviewed version
     */
    public Integer getDocumentVersion() {
        return mDocumentVersion;
    }

    /**
     * @param documentVersion the number of the reviewed version
     */
    public void setDocumentVersion(Integer documentVersion) {
        mDocumentVersion = documentVersion;
    }

    /**
     * @return the title
     */
    public String getTitle() {
        return mTitle;
    }

    /**
     * @param title the title
     */
    public void setTitle(String title) {
        mTitle = title;
    }

    /**
     * @return the description
     */
    public String getDescription() {
        return mDescription;
    }

    /**
     * @param description the description
     */
    public void setDescription(String description) {
        mDescription = description;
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
     * @return the status
     */
    public String getStatus() {
        return mStatus;
    }

    /**
     * @param status the status
     */
    public void setStatus(String status) {
        mStatus = status;
    }

    /**
     * @return the usernames of the required reviewers who have not responded
     */
    public String[] getRequiredReviewersUsernames() {
        return mRequiredReviewersUsernames;
    }

    /**
     * @param requiredReviewersUsernames the usernames of the required reviewers who have not
     *        responded
     */
    public void setRequiredReviewersUsernames(String[] requiredReviewersUsernames) {
        mRequiredReviewersUsernames = requiredReviewersUsernames;
    }

    /**
     * @return the full names of the required reviewers who have not responded
     */
    public String[] getRequiredReviewersFullnames() {
        return mRequiredReviewersFullnames;
    }

    /**
     * @param requiredReviewersFullnames the full names of the required reviewers who have not
     *        responded
     */
    public void setRequiredReviewersFullnames(String[] requiredReviewersFullnames) {
        mRequiredReviewersFullnames = requiredReviewersFullnames;
    }

    /**
     * @return the usernames of the optional reviewers who have not responded
     */
    public String[] getOptionalReviewersUsernames() {
        return mOptionalReviewersUsernames;
    }

    /**
     * @param optionalReviewersUsernames the usernames of the optional reviewers who have not
     *        responded
     */
    public void setOptionalReviewersUsernames(String[] optionalReviewersUsernames) {
        mOptionalReviewersUsernames = optionalReviewersUsernames;
    }

    /**
     * @return the full names of the optional reviewers who have not responded
     */
    public String[] getOptionalReviewersFullnames() {
        return mOptionalReviewersFullnames;
    }

    /**
     * @param optionalReviewersFullnames the full names of the optional reviewers who have not
     *        responded
     */
    public void setOptionalReviewersFullnames(String[] optionalReviewersFullnames) {
        mOptionalReviewersFullnames = optionalReviewersFullnames;
    }
}
