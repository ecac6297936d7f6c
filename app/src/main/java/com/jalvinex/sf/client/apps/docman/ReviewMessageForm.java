package com.jalvinex.sf.client.apps.docman;

import com.jalvinex.sf.client.common.validator.SfValidatorForm;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

/**
 * 
 * ReviewMessageForm provides a simple form for a user completing a short
 * message to be sent with a review email.
 * 
 * Documents can optionally be attached to the message.
 * 
 */
public class ReviewMessageForm extends SfValidatorForm {
    private static final long serialVersionUID = -8080667970442756581L;

    private String mDescription;

    /**
     * Holds the raw checkbox value. The sending action only tests whether it is empty.
     */
    private String mAttachDocument;

    public String getAttachDocument() {
        return mAttachDocument;
    }

    public void setAttachDocument(String attachDocument) {
        mAttachDocument = attachDocument;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    /**
     * Both fields are cleared before the superclass reset, so a reused form does not carry a
     * previous message or attach choice into the next request.
     */
    public void reset(ActionMapping mapping, HttpServletRequest request) {
        setAttachDocument(null);
        setDescription(null);
        super.reset(mapping, request);
    }
}
