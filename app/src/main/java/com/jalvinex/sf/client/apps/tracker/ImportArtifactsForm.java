package com.jalvinex.sf.client.apps.tracker;

import com.jalvinex.sf.client.common.validator.SfValidatorForm;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;
import org.apache.struts.upload.FormFile;

/**
 * Form class for Import of artifacts from an xml file.
 */
public class ImportArtifactsForm extends SfValidatorForm {
    /** This is generated version id */
    private static final long serialVersionUID = 1L;

    /**
     * The uploaded XML file of artifacts to import.
     */
    private FormFile mFile;

    // set to true to actually save the document
    private boolean mSaveDocument;

    public FormFile getFile() {
        return this.mFile;
    }

    public void setFile(FormFile file) {
        this.mFile = file;
    }

    public boolean getSaveDocument() {
        return this.mSaveDocument;
    }

    public void setSaveDocument(boolean saveDocument) {
        this.mSaveDocument = saveDocument;
    }

    /**
     * Struts calls reset before populating the form. The uploaded file and the save flag are
     * cleared here, so the save flag is true only when the request sets it.
     */
    @Override
    public void reset(ActionMapping actionMapping,
                      HttpServletRequest httpServlet) {
        setFile(null);
        setSaveDocument(false);
    }

}
