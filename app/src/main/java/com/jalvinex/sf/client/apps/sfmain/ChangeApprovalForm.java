package com.jalvinex.sf.client.apps.sfmain;

import com.jalvinex.sf.client.common.validator.SfValidatorForm;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

/**
 * Base class for action forms that handle approval of transaction
 */
public class ChangeApprovalForm extends SfValidatorForm {

    private static final long serialVersionUID = -5775189395726819102L;

    /**
     * id of the change transaction to approve or reject
     */
    private String mTransactionId;

    private String mComment;

    public String getComment() {

        return mComment;
    }

    public void setComment(String comment) {

        mComment = comment;
    }

    public String getTransactionId() {

        return mTransactionId;
    }

    public void setTransactionId(String transactionId) {

        mTransactionId = transactionId;
    }

    /**
     * Struts calls reset before populating a form, so clearing both fields stops values from an
     * earlier request from carrying over when the form is reused.
     */
    @Override
    public void reset(ActionMapping actionMapping, HttpServletRequest httpServletRequest) {

        setTransactionId(null);
        setComment(null);
    }

}
