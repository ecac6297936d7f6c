package com.jalvinex.sf.server.services.docman;

import com.jalvinex.sf.server.services.core.CustomDataRow;
import com.jalvinex.sf.server.types.DocumentKey;
import com.jalvinex.sf.server.types.DocumentReviewKey;

import java.util.Date;

/**
 * One row of a {@link CreatedReviewList}: an open review that a user created, with the numbers of
 * its reviewers and of those who responded.
 */
public class CreatedReviewRow extends CustomDataRow {

    private static final long serialVersionUID = -2484631456990541043L;

    private DocumentReviewKey mId;

    private DocumentKey mDocumentId;

    private String mTitle;

    private Date mDueDate;

    private Integer mReviewerCount;

    private Integer mRespondedReviewerCount;

    private String mProjectPathString;

    private String mProjectTitle;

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
     * @return the title of the reviewed document
     */
    public String getTitle() {
        return mTitle;
    }

    /**
     * @param title the title of the reviewed document
     */
    public void setTitle(String title) {
        mTitle = title;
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
     * @return the number of reviewers
     */
    public Integer getReviewerCount() {
        return mReviewerCount;
    }

    /**
     * @param reviewerCount the number of reviewers
     */
    public void setReviewerCount(Integer reviewerCount) {
        mReviewerCount = reviewerCount;
    }

    /**
     * @return the number of reviewers who responded
     */
    public Integer getRespondedReviewerCount() {
        return mRespondedReviewerCount;
    }

    /**
     * @param respondedReviewerCount the number of reviewers who responded
     */
    public void setRespondedReviewerCount(Integer respondedReviewerCount) {
        mRespondedReviewerCount = respondedReviewerCount;
    }

    /**
     * @return the path of the project
     */
    public String getProjectPathString() {
        return mProjectPathString;
    }

    /**
     * @param projectPathString the path of the project
     */
    public void setProjectPathString(String projectPathString) {
        mProjectPathString = projectPathString;
    }

    /**
     * @return the title of the project
     */
    public String getProjectTitle() {
        return mProjectTitle;
    }

    /**
     * @param projectTitle the title of the project
     */
    public void setProjectTitle(String projectTitle) {
        mProjectTitle = projectTitle;
    }
}
