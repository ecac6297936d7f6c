/*
 * Struts form carrying the preference names selected on the column-preference delete page. reset
 * sets them to null before super.reset, so a request without selections arrives with null, which
 * the calling action treats as nothing selected.
 */
package com.jalvinex.sf.client.apps.tracker;

import com.jalvinex.sf.client.common.validator.SfValidatorForm;

import javax.servlet.ServletRequest;

import org.apache.struts.action.ActionMapping;

public class DeleteFolderPreferencesForm extends SfValidatorForm {

    private static final long serialVersionUID = -6086690596094797889L;

    private String[] mFolderPreferenceNames;

    @Override
    public void reset( ActionMapping mapping, ServletRequest request ) {
        setFolderPreferenceNames( null );
        super.reset( mapping, request );
    }

    /**
     * @return Returns the folderPreferenceNames.
     */
    public String[] getFolderPreferenceNames() {
        return mFolderPreferenceNames;
    }

    /**
     * @param folderPreferenceNames
     *            The folderPreferenceNames to set.
     */
    public void setFolderPreferenceNames( String[] folderPreferenceNames ) {
        mFolderPreferenceNames = folderPreferenceNames;
    }

}
