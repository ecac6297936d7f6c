package com.jalvinex.sf.client.apps.global;

import com.jalvinex.sf.client.common.validator.SfValidatorForm;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

/**
 * Form bean for approving or rejecting a project request.
 */
public class ProjectRequestForm extends SfValidatorForm {

    private static final long serialVersionUID = 8494571156306932082L;

    /**
     * The default here is lower case "approve"; reset must restore the same value.
     */
    private String mSelectedAction = "approve";

    private String mComment;

    private String mRequestId;

    private String mTemplateId;

    /**
     * Getter for property templateId.
     *
     * @return value of property templateId
     */
    public String getTemplateId() {
        return mTemplateId;
    }

    /**
     * Setter for property templateId.
     *
     * @param templateId New value of property templateId
     */
    public void setTemplateId(String templateId) {
        mTemplateId = templateId;
    }

    /**
     * Getter for property requestId.
     *
     * @return value of property requestId
     */
    public String getRequestId() {
        return mRequestId;
    }

    /**
     * Setter for property requestId.
     *
     * @param requestId New value of property requestId
     */
    public void setRequestId(String requestId) {
        this.mRequestId = requestId;
    }

    public String getSelectedAction() {
        return mSelectedAction;
    }

    public void setSelectedAction(String selectedAction) {
        this.mSelectedAction = selectedAction;
    }

    public String getComment() {
        return mComment;
    }

    public void setComment(String comment) {
        this.mComment = comment;
    }

    /**
     * Clears every field, including templateId, and restores the default action.
     */
    @Override
    public void reset(ActionMapping mapping, HttpServletRequest request) {
        this.mComment = null;
        this.mSelectedAction = "approve";
        this.mRequestId = null;
        this.mTemplateId = null;
    }
}
