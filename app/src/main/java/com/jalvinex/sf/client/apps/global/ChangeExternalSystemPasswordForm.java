/*
 * Holds the one password field posted to the external-system password change action; reset sets it
 * back to null each time Struts reuses the form, so no earlier password remains.
 */
package com.jalvinex.sf.client.apps.global;

import com.jalvinex.sf.client.common.validator.SfValidatorForm;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

public class ChangeExternalSystemPasswordForm extends SfValidatorForm {
    private static final long serialVersionUID = -8395220108760470549L;
    private String mPassword;

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    @Override
    public void reset(ActionMapping actionMapping, HttpServletRequest httpServletRequest) {
        setPassword(null);
    }
}
