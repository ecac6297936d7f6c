/*
 * Form bean that collects the files of a multi-file upload. Each call to the indexed setter with a
 * non-empty file appends that file to a list, and reset starts a fresh list.
 */
package com.jalvinex.sf.client.apps.wiki;

import com.jalvinex.sf.client.common.validator.SfValidatorForm;
import com.jalvinex.sf.client.struts.CtfCommonsMultipartRequestHandler;
import com.jalvinex.sf.client.util.ObjectUtil;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

public class AddAttachmentForm extends SfValidatorForm {
    private static final long serialVersionUID = 6723564164582740302L;
    private CtfCommonsMultipartRequestHandler.CtfCommonsFormFile mFile;
    private List<CtfCommonsMultipartRequestHandler.CtfCommonsFormFile> mFormFiles;
    
    @Override
    public void reset(ActionMapping actionMapping, HttpServletRequest httpServletRequest) {
        // A new list on reset keeps files from an earlier submit out of this one.
        mFile = null;
        mFormFiles = new ArrayList<CtfCommonsMultipartRequestHandler.CtfCommonsFormFile>();
    }

    /**
     * Get the last attached file from the form.
     *
     * @return a form file
     */
    public CtfCommonsMultipartRequestHandler.CtfCommonsFormFile getFile(int index) {
        return mFile;
    }

    public void setFile(int index, CtfCommonsMultipartRequestHandler.CtfCommonsFormFile file) {
        // Files that ObjectUtil counts as empty are dropped, so they never reach the action's
        // duplicate check or storage; if every file is empty, the list stays empty.
        if (!ObjectUtil.isEmptyFile(file)) {
            mFile = file;
            setFormFiles(file);
        }   
    }

    /**
     * Get the attached files from the form.
     *
     * @return a list of form file
     */
    public List<CtfCommonsMultipartRequestHandler.CtfCommonsFormFile> getFormFiles() {
        return mFormFiles;
    }
    
    public void setFormFiles(CtfCommonsMultipartRequestHandler.CtfCommonsFormFile file){
            // Appends without checking for duplicates; the list must already exist, and reset
            // creates it.
            mFormFiles.add(file);
    }
}
