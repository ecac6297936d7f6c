/*
 * Form bean for approving or rejecting a request. It has a selected action that defaults to
 * "Approve", a comment and a request id, all plain strings with matching getters and setters.
 */
package com.jalvinex.sf.client.apps.global;

import com.jalvinex.sf.client.common.validator.SfValidatorForm;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

public class RequestForm extends SfValidatorForm  {
    
    private static final long serialVersionUID = 8094110156113159270L;
    private String mSelectedAction = "Approve";
    private String mComment;
    private String mRequestId;

    
    /**
     * Getter for property requestId.
     *
     * @return  value of property requestId
     */
    public String getRequestId() {
        return mRequestId;
    }

    /**
     * Setter for property requestId.
     *
     * @param   requestId New value of property requestId
     */
    public void setRequestId(String requestId) {
        this.mRequestId = requestId;
    }

    public String getComment() {
        return mComment;
    }

    public void setComment(String comment) {
        this.mComment = comment;
    }

    public String getSelectedAction() {
        return mSelectedAction;
    }

    public void setSelectedAction(String selectedAction) {
        this.mSelectedAction = selectedAction;
    }
    
    @Override
    public void reset(ActionMapping mapping, HttpServletRequest request) {
        // Puts back the "Approve" default and clears the comment; mRequestId is not touched, so it
        // keeps its last value.
        this.mSelectedAction = "Approve";
        this.mComment = null;
    }
}
