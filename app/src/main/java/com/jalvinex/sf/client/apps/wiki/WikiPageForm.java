/*
 * Struts form bean for a wiki page: it holds the page name, source, id, version comment and
 * uploaded files. reset clears the source, comment and file and starts a fresh file list, but
 * keeps the page name and id. The indexed file setter lets Struts bind file inputs. It skips empty
 * uploads and records each accepted file both as the single current file and in the file list.
 */
package com.jalvinex.sf.client.apps.wiki;

import com.jalvinex.sf.client.common.validator.SfValidatorForm;
import com.jalvinex.sf.client.struts.CtfCommonsMultipartRequestHandler;
import com.jalvinex.sf.client.util.ObjectUtil;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

public class WikiPageForm extends SfValidatorForm {
    private static final long serialVersionUID = 9174349236716826663L;

    private String mPageName;

    private String mPageSource;

    private String mVersionComment;

    private String mPageId;

    private CtfCommonsMultipartRequestHandler.CtfCommonsFormFile mFile;

    private List<CtfCommonsMultipartRequestHandler.CtfCommonsFormFile> mFormFiles;


    public String getPageName() {
        return mPageName;
    }

    public void setPageName(String pPageName) {
        mPageName = pPageName;
    }

    public String getPageSource() {
        return mPageSource;
    }

    public void setPageSource(String pPageSource) {
        mPageSource = pPageSource;
    }

    /**
     * Struts calls reset before populating the form, so the file list starts empty for each
     * request.
     */
    @Override
    public void reset(ActionMapping mapping, HttpServletRequest request) {
        mPageSource = null;
        mVersionComment = null;
        mFile = null;
        mFormFiles = new ArrayList<CtfCommonsMultipartRequestHandler.CtfCommonsFormFile>();
    }

    public String getVersionComment() {
        return mVersionComment;
    }

    public void setVersionComment(String pVersionComment) {
        mVersionComment = pVersionComment;
    }

    public String getPageId() {
        return mPageId;
    }

    public void setPageId(String pPageId) {
        mPageId = pPageId;
    }

    /**
     * The index is ignored, so every index returns the last accepted file.
     */
    public CtfCommonsMultipartRequestHandler.CtfCommonsFormFile getFile(int index) {
        return mFile;
    }

    public void setFile(int index, CtfCommonsMultipartRequestHandler.CtfCommonsFormFile pFile) {
        // we are only allowed one file for now, so ignore the index
        if (ObjectUtil.isEmptyFile(pFile)) {
            return;
        }
        mFile = pFile;
        setFormFiles(pFile);
    }


    public List<CtfCommonsMultipartRequestHandler.CtfCommonsFormFile> getFormFiles() {
        return mFormFiles;
    }

    /**
     * Despite its setter name, this appends, so each accepted file is added after the earlier
     * ones.
     */
    public void setFormFiles(CtfCommonsMultipartRequestHandler.CtfCommonsFormFile pFile) {
        mFormFiles.add(pFile);
    }

}
