package com.jalvinex.sf.server.services.docman;

import com.jalvinex.sf.server.services.core.CustomDataRow;
import com.jalvinex.sf.server.types.DocumentKey;
import com.jalvinex.sf.server.types.DocumentReviewKey;

import java.util.Date;

/**
 * One row of an {@link OutstandingReviewList}: an open review that a user was asked for and has not
 * responded to, with the user who asked.
 */
public class OutstandingReviewRow extends CustomDataRow {

    private static final long serialVersionUID = 1763057205803768629L;

    private DocumentReviewKey mId;

    private DocumentKey mDocumentId;

    private String mTitle;

    private Date mDueDate;

    private String mRequestedBy;

    private String mRequestedByFullName;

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
     * @return when the response is due
     */
    public Date getDueDate() {
        return mDueDate;
    }

    /**
     * @param dueDate when the response is due
     */
    public void setDueDate(Date dueDate) {
        mDueDate = dueDate;
    }

    /**
     * @return the username of the user who asked for the review
     */
    public String getRequestedBy() {
        return mRequestedBy;
    }

    /**
     * @param requestedBy the username of the user who asked for the review
     */
    public void setRequestedBy(String requestedBy) {
        mRequestedBy = requestedBy;
    }

    /**
     * @return the full name of the user who asked for the review
     */
    public String getRequestedByFullName() {
        return mRequestedByFullName;
    }

    /**
     * @param requestedByFullName the full name of the user who asked for the review
     */
    public void setRequestedByFullName(String requestedByFullName) {
        mRequestedByFullName = requestedByFullName;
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
