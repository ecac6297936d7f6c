/*
 * Form bean that collects uploaded files and a comment for the attachment popup. Struts calls the
 * indexed setFile once per file input, and each non-empty file is appended to the list. getFile
 * ignores its index and returns the last accepted file. reset must run before population, because
 * it creates the list that setFormFiles appends to.
 */
package com.jalvinex.sf.client.apps.tracker;

import com.jalvinex.sf.client.common.validator.SfValidatorForm;
import com.jalvinex.sf.client.struts.CtfCommonsMultipartRequestHandler;
import com.jalvinex.sf.client.util.ObjectUtil;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

/**
 * Add attachment form
 */
public class AddAttachmentForm extends SfValidatorForm {

    private static final long serialVersionUID = -3336910858245877093L;
    private CtfCommonsMultipartRequestHandler.CtfCommonsFormFile mFile;

    /**
     * form file list
     */
    private List<CtfCommonsMultipartRequestHandler.CtfCommonsFormFile> mFormFiles;

    /**
     * comment text
     */
    private String mComment;

    @Override
    public void reset(ActionMapping mapping, HttpServletRequest request) {

        // Clearing both file fields and the list keeps files from one submit from carrying into
        // the next.
        mFile = null;
        mFormFiles = new ArrayList<CtfCommonsMultipartRequestHandler.CtfCommonsFormFile>();
        setComment(null);
    }

    /**
     * The index is ignored, so every index yields the most recently accepted file.
     */
    public CtfCommonsMultipartRequestHandler.CtfCommonsFormFile getFile(int index) {
        return mFile;
    }

    public void setFile(int index, CtfCommonsMultipartRequestHandler.CtfCommonsFormFile file) {
        // Empty files are dropped, so a blank file input does not count toward the
        // required-attachment check.
        if (!ObjectUtil.isEmptyFile(file)) {
            mFile = file;
            setFormFiles(file);
        }
    }

    public List<CtfCommonsMultipartRequestHandler.CtfCommonsFormFile> getFormFiles() {
        return mFormFiles;
    }

    /**
     * Appends rather than replaces, despite the setter name. It needs the list created by reset.
     */
    public void setFormFiles(CtfCommonsMultipartRequestHandler.CtfCommonsFormFile formFile) {
        mFormFiles.add(formFile);
    }

    public String getComment() {
        return mComment;
    }

    public void setComment(String comment) {
        mComment = comment;
    }
}
