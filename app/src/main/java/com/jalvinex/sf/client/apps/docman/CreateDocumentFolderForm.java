/*
 * Form bean with the single title used by the create-folder page; Struts calls reset before
 * populating it, clearing the title to null.
 */
package com.jalvinex.sf.client.apps.docman;

import com.jalvinex.sf.client.common.validator.SfValidatorForm;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

public class CreateDocumentFolderForm extends SfValidatorForm {

    private static final long serialVersionUID = 1744528591562028722L;
    private String mTitle;

    public void reset(ActionMapping mapping, HttpServletRequest req) {
        setTitle(null);
    }

    public String getTitle() { return mTitle; }

    public void setTitle(String title) { mTitle = title; }
}
