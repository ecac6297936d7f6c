package com.jalvinex.sf.client.apps.sfmain;

import com.jalvinex.sf.client.common.validator.SfValidatorForm;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;
import org.apache.struts.upload.FormFile;

/**
 * Form for AddCommentAction.
 */
public class AddCommentForm extends SfValidatorForm {

    private static final long serialVersionUID = 2476782643712367585L;

    private String mComment;

    private FormFile mFile;


    /**
     * Gets the comment string
     * 
     * @return the comment
     */
    public String getComment() {
        return mComment;
    }


    /**
     * Sets the comment string
     * 
     * @param comment
     */
    public void setComment(String comment) {
        mComment = comment;
    }


    /**
     * Gets the attachment for comment
     * 
     * @return attachment file for comment
     */
    public FormFile getFile() {
        return mFile;
    }


    /**
     * Sets the attachment file
     * 
     * @param file
     *            attached file for comment
     */
    public void setFile(FormFile file) {
        mFile = file;
    }


    @Override
    public void reset(ActionMapping actionMapping, HttpServletRequest httpServletRequest) {
        setComment(null);
        setFile(null);
    }

}
