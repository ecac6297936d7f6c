/*
 * Holds the subject and body bound from the send mail page, which SendMailAction trims and sends.
 * Validation is inherited from SfValidatorForm.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.jalvinex.sf.client.common.validator.SfValidatorForm;

/**
 * Action form for sending mail.
 *
 */
public class SendMailForm extends SfValidatorForm {
    private static final long serialVersionUID = -924203641922128461L;

    private String mSubject;
    private String mMailContent;

    public String getSubject() {
        return mSubject;
    }

    public void setSubject(String subject) {
        mSubject = subject;
    }

    public String getMailContent() {
        return mMailContent;
    }

    public void setMailContent(String mailContent) {
        mMailContent = mailContent;
    }
}
