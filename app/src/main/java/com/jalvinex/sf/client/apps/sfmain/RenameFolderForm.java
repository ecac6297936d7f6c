package com.jalvinex.sf.client.apps.sfmain;

import com.jalvinex.sf.client.common.validator.SfValidatorForm;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

/**
 * Form bean for renaming a folder.
 *
 * @see RenameFolderAction
 * @see SfValidatorForm
 */
public class RenameFolderForm extends SfValidatorForm
{
    private static final long serialVersionUID = -4797428137793790126L;

    private String mTitle;

    /**
     * The folder version shown with the page and sent back on submit for the mismatch check.
     */
    private int mVersion;

    public void setVersion(int theVersion)
    {
        mVersion = theVersion;
    }

    public int getVersion()
    {
        return mVersion;
    }

    /**
     * Reset fields and checkboxes to their default values.
     *
     * @param mapping the action mapping
     * @param request the servlet request
     */
    public void reset(ActionMapping mapping, HttpServletRequest request)
    {
        // Only the title is cleared; the version keeps whatever value it held.
        setTitle(null);
    }

    public String getTitle()
    {
        return mTitle;
    }

    public void setTitle(String title)
    {
        mTitle = title;
    }
}
