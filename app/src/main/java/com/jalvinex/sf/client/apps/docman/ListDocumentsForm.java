/*
 * Struts form bean with seven string properties, one per document listing column: id, title, file
 * name, file type, editor, edit date and size. reset clears every property to null so that values
 * left from an earlier request do not carry over.
 */
package com.jalvinex.sf.client.apps.docman;

import com.jalvinex.sf.client.common.validator.SfValidatorForm;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

public class ListDocumentsForm extends SfValidatorForm
{
    private static final long serialVersionUID = 3419980811497974740L;

    /**
     * Every property, including the edit date and the size, is kept as a String with no parsing or
     * validation in this class.
     */
    private String mDocumentId;
    private String mDocumentTitle;
    private String mDocumentFileName;
    private String mFileType;
    private String mEditedByUser;
    private String mEditedDate;
    private String mSize;

    /**
     * Struts calls reset before it fills the form from request parameters, so any property without
     * a parameter stays null.
     */
    public void reset(ActionMapping actionMapping, HttpServletRequest httpServletRequest)
    {
        setDocumentId(null);
        setDocumentTitle(null);
        setDocumentFileName(null);
        setFileType(null);
        setEditedByUser(null);
        setEditedDate(null);
        setSize(null);
    }

    public String getDocumentId()
    {
        return mDocumentId;
    }

    public void setDocumentId(String id)
    {
        mDocumentId = id;
    }

    public String getDocumentTitle()
    {
        return mDocumentTitle;
    }

    public void setDocumentTitle(String title)
    {
        mDocumentTitle = title;
    }

    public String getDocumentFileName()
    {
        return mDocumentFileName;
    }

    public void setDocumentFileName(String filename)
    {
        mDocumentFileName = filename;
    }

    public String getFileType()
    {
        return mFileType;
    }

    public void setFileType(String filetype)
    {
        mFileType = filetype;
    }

    public String getEditedByUser()
    {
        return mEditedByUser;
    }

    public void setEditedByUser(String username)
    {
        mEditedByUser = username;
    }
    
    public String getEditedDate()
    {
        return mEditedDate;
    }

    public void setEditedDate(String editedDate)
    {
        mEditedDate = editedDate;
    }
    
    public String getSize()
    {
        return mSize;
    }

    public void setSize(String fileSize)
    {
        mSize = fileSize;
    }

}
