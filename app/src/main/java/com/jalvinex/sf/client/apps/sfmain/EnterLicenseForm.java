/*
 * Form bean holding the license text typed into the popup, read through getLicense by the license
 * action; reset clears it before each request fills the form.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.jalvinex.sf.client.common.validator.SfValidatorForm;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

/**
 * This is the form bean for the enter license popup.
 *
 */
public class EnterLicenseForm extends SfValidatorForm {

    private static final long serialVersionUID = 1115408492389121081L;

    private String mLicenseKey;

    @Override
    public void reset(ActionMapping mapping, HttpServletRequest request) {
        // Clearing the key here means a submit that omits the field leaves it null instead of
        // keeping a stale value.
        setLicense(null);
    }

    public String getLicense() {
        return mLicenseKey;
    }

    public void setLicense(String license) {
        mLicenseKey = license;
    }

}
