package com.jalvinex.sf.client.apps.discussion;

import com.jalvinex.sf.client.common.validator.SfValidatorForm;
import com.jalvinex.sf.client.struts.CtfCommonsMultipartRequestHandler.CtfCommonsFormFile;
import com.jalvinex.sf.client.util.ObjectUtil;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

/**
 * Form bean associated with the CreateTopic form
 */
public class CreateTopicForm extends SfValidatorForm {
    /**
     * Form bean for a new topic; reset() clears all fields between requests.
     */
    private String mCc, mContent, mTitle;
   
    private CtfCommonsFormFile mFile;
    
    private String mCaptcha;
    
    private List<CtfCommonsFormFile> mFormFiles;
    
    private static final long serialVersionUID = 8773837439248545408L;

    /**
     * A fresh list ensures files from an earlier request are not carried into this one.
     */
    public void reset(ActionMapping actionMapping, HttpServletRequest request) {
        setCc(null);
        setContent(null);
        setTitle(null);
        mFile = null;
        setCaptcha(null);
        mFormFiles = new ArrayList<CtfCommonsFormFile>();
    }

    /**
     * Called on every return to the input page so the old captcha answer is not shown again.
     */
    public void clearCaptchaField() {
        setCaptcha(null);
    }

    /**
     * Gets the Cc
     * @return Returns a String
     */
    public String getCc() {
        return mCc;
    }

    /**
     * Sets the Cc
     * @param cc The Cc to set
     */
    public void setCc(String cc) {
        this.mCc = cc;
    }
    
    /**
     * Gets the subject
     * 
     * @return Returns a String
     */
    public String getTitle() {
        return mTitle;
    }

    /**
     * Sets the subject
     * 
     * @param subject The subject to set
     */
    public void setTitle(String subject) {
        this.mTitle = subject;
    }

    /**
     * Gets the content
     * 
     * @return Returns a String
     */
    public String getContent() {
        return mContent;
    }

    /**
     * Sets the content
     * 
     * @param content The content to set
     */
    public void setContent(String content) {
        this.mContent = content;
    }

    /**
     * The index is ignored; this returns the last non-empty file set.
     */
    public CtfCommonsFormFile getFile(int index) {
        return mFile;
    } 
    
    /**
     * Empty uploads are dropped, so getFormFiles holds only non-empty files. Each call appends and
     * never replaces.
     */
    public void setFile(int index, CtfCommonsFormFile file) {
        if (!ObjectUtil.isEmptyFile(file)) {
            mFile = file;
            setFormFiles(file);
        }
    }
    
    public List<CtfCommonsFormFile> getFormFiles() {
        return mFormFiles;
    }
    
    /**
     * Appends one file; despite the name it does not replace the list.
     */
    public void setFormFiles(CtfCommonsFormFile file) {
        mFormFiles.add(file);
    }

    public String getCaptcha() {
        return mCaptcha;
    }
    
    public void setCaptcha(String captcha) {
        this.mCaptcha = captcha;
    }
}
