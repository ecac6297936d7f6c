package com.jalvinex.sf.client.apps.global;

import com.jalvinex.sf.client.common.validator.SfValidatorForm;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

/** 
 * Form bean for user requests.
 * 
 */
public class UserRequestForm extends SfValidatorForm  {
    
    private static final long serialVersionUID = 5103010948499923496L;
    
    /**
     * Lower case default; reset restores the same value.
     */
    private String mSelectedAction = "approve";
    private String mComment;
    private String mRequestId;
    /**
     * Not cleared by reset, so it keeps its last value.
     */
    private String mLicenseType;
    
    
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

    /**
     * Getter for property selectedAction.
     *
     * @return value of property selectedAction
     */
    public String getSelectedAction() {
        return mSelectedAction;
    }

    /**
     * Setter for property selectedAction.
     *
     * @param selectedAction New value of property selectedAction
     */
    public void setSelectedAction(String selectedAction) {
        this.mSelectedAction = selectedAction;
    }

    /**
     * Getter for property comment.
     *
     * @return value of property comment
     */
    public String getComment() {
        return mComment;
    }

    /**
     * Setter for property comment.
     *
     * @param comment New value of property comment
     */
    public void setComment(String comment) {
        this.mComment = comment;
    }

    /**
     * Getter for property licenseType
     *
     * @return value of property licenseType
     */
    public String getLicenseType() {
        return mLicenseType;
    }

    /**
     * Setter for property licenseType
     *
     * @param licenseType New value of property licenseType
     */
    public void setLicenseType(String licenseType) {
        this.mLicenseType = licenseType;
    }
    
    /**
     * Clears comment and requestId and restores the default action; licenseType is left as it is.
     */
    @Override
    public void reset(ActionMapping mapping, HttpServletRequest request) {
        this.mComment = null;
        this.mSelectedAction = "approve";
        this.mRequestId = null;
    }
}
