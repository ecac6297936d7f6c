/*
 * Form bean for the create-review page. Required and optional reviewers are held as
 * comma-separated user id strings, and the due date as display text; CreateDocumentReviewAction
 * splits and parses them. The attach flag and description come from the parent ReviewMessageForm.
 */
package com.jalvinex.sf.client.apps.docman;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

public class CreateDocumentReviewForm extends ReviewMessageForm {

    private static final long serialVersionUID = 6660789387572701141L;
    private String mTitle;
    private String mDueDate;
    private String mRequiredReviewers;
    private String mOptionalReviewers;

    public String getTitle() { return mTitle; }
    public void setTitle(String title) { mTitle = title; }
    public String getOptionalReviewers() { return mOptionalReviewers; }
    public void setOptionalReviewers(String optionalReviewers) { mOptionalReviewers = optionalReviewers; }
    public String getRequiredReviewers() { return mRequiredReviewers; }
    public void setRequiredReviewers(String requiredReviewers) { mRequiredReviewers = requiredReviewers; }
    public String getDueDate() { return mDueDate; }
    public void setDueDate(String dueDate) { mDueDate = dueDate; }

    /**
     * Clears this form's own fields to null and then delegates to the parent reset, so inherited
     * fields are reset as well.
     */
    public void reset(ActionMapping mapping, HttpServletRequest req) {
        setDueDate(null);
        setOptionalReviewers(null);
        setRequiredReviewers(null);
        setTitle(null);
        super.reset(mapping, req);
    }
}
