/*
 * Struts form bean that carries either an uploaded image file or the name of an already stored
 * image, and it is read by both the page image popup and the logo change action.
 */
package com.jalvinex.sf.client.apps.page;

import com.jalvinex.sf.client.common.validator.SfValidatorForm;
import com.jalvinex.sf.client.struts.CtfCommonsMultipartRequestHandler;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

/**
 * The form bean for adding an attachment.
 *
 */
public class AddAttachmentForm extends SfValidatorForm {

    private static final long serialVersionUID = 1837585941771246138L;

    private CtfCommonsMultipartRequestHandler.CtfCommonsFormFile mAttachment;

    // The selected image if no new image is loaded.
    private String mSelectedImage;

    /**
     * Clears both fields before Struts populates the form, so a file or selection from an earlier
     * request cannot be carried over.
     */
    public void reset(ActionMapping actionMapping, HttpServletRequest httpServletRequest) {
        setAttachment(null);
        setSelectedImage(null);
    }
    public CtfCommonsMultipartRequestHandler.CtfCommonsFormFile getAttachment() {
        return mAttachment;
    }

    public void setAttachment(CtfCommonsMultipartRequestHandler.CtfCommonsFormFile attachment) {
        mAttachment = attachment;
    }

    public String getSelectedImage() {
		return mSelectedImage;
	}

	public void setSelectedImage(String selectedImage) {
		mSelectedImage = selectedImage;
	}
 }
