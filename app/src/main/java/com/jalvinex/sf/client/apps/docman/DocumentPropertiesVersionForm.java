/*
 * Struts form bean holding the chosen document version numbers as an int array, filled through
 * setSelectedVersions from a selectedVersions request parameter. reset runs only the inherited
 * reset and leaves the array untouched.
 */
package com.jalvinex.sf.client.apps.docman;

import com.jalvinex.sf.client.common.validator.SfValidatorForm;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

public class DocumentPropertiesVersionForm extends SfValidatorForm {

    private static final long serialVersionUID = -75779713669855800L;

    private int[] mSelectedVersions;

    public int[] getSelectedVersions() {
        return mSelectedVersions;
    }

    public void setSelectedVersions(int[] selectedVersions) {
        mSelectedVersions = selectedVersions;
    }

    @Override
    public void reset(ActionMapping mapping, HttpServletRequest request) {
        super.reset(mapping, request);

    }
}
