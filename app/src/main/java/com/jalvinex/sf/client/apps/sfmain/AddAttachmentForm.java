/*
 * Struts form bean that holds one uploaded file for an attachment submission. Struts calls reset
 * before it fills the form from each request, which clears the file so that an upload from an
 * earlier request does not carry over, and then supplies the new file through setAttachment.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.jalvinex.sf.client.common.validator.SfValidatorForm;
import com.jalvinex.sf.client.struts.CtfCommonsMultipartRequestHandler;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

/**
 * Form for AddAttachmentAction.
 */
public class AddAttachmentForm extends SfValidatorForm {
    private static final long serialVersionUID = -868721781302841214L;

    /**
     * Null until a request supplies a file, and set back to null by reset.
     */
    private CtfCommonsMultipartRequestHandler.CtfCommonsFormFile mAttachment;


    @Override
    public void reset(ActionMapping actionMapping, HttpServletRequest httpServletRequest) {
        setAttachment(null);
    }

    /**
     * Gets the attachment
     * 
     * @return attached file
     */
    public CtfCommonsMultipartRequestHandler.CtfCommonsFormFile getAttachment() {
        return mAttachment;
    }

    /**
     * Sets the attachment file
     * 
     * @param attachment
     *            attached file
     */
    public void setAttachment(CtfCommonsMultipartRequestHandler.CtfCommonsFormFile attachment) {
        mAttachment = attachment;
    }
    
    
}
