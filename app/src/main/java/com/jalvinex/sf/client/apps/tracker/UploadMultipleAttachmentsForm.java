/*
 * Adds to the attachment upload form the cache key that ties successive multi-file uploads to one
 * cached list.
 */
package com.jalvinex.sf.client.apps.tracker;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

/**
 * Form bean used for multiple attachments upload.
 */
public class UploadMultipleAttachmentsForm extends AddAttachmentForm {
    private String mAttachmentsId;


    /**
     * @see org.apache.struts.action.ActionForm#reset(ActionMapping, HttpServletRequest)
     */
    @Override
    public void reset(ActionMapping actionMapping, HttpServletRequest httpServletRequest) {
        super.reset(actionMapping, httpServletRequest);
        // Clearing the key on reset stops an earlier key from carrying over into a request that
        // does not send one.
        setAttachmentsId(null);
    }


    public String getAttachmentsId() {
        return this.mAttachmentsId;
    }

    public void setAttachmentsId(String mAttachmentsId) {
        this.mAttachmentsId = mAttachmentsId;
    }
}
