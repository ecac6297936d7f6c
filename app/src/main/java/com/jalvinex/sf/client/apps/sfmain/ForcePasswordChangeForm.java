package com.jalvinex.sf.client.apps.sfmain;

import com.jalvinex.sf.client.common.validator.SfValidatorForm;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

/**
 * Form bean of the page that makes a user with an expired password choose a new one: the new
 * password and its confirmation. The current credentials are kept in the session by the login.
 *
 * @see ForcePasswordChangeAction
 */
public class ForcePasswordChangeForm extends SfValidatorForm {

    private static final long serialVersionUID = -1480653129634226150L;

    private String mNewPassword;
    private String mConfirmNewPassword;

    public String getNewPassword() {
        return mNewPassword;
    }

    public void setNewPassword(String newPassword) {
        mNewPassword = newPassword;
    }

    public String getConfirmNewPassword() {
        return mConfirmNewPassword;
    }

    public void setConfirmNewPassword(String confirmNewPassword) {
        mConfirmNewPassword = confirmNewPassword;
    }

    /**
     * Clears both password fields.
     */
    @Override
    public void reset(ActionMapping actionMapping, HttpServletRequest httpServletRequest) {
        super.reset(actionMapping, httpServletRequest);
        setNewPassword(null);
        setConfirmNewPassword(null);
    }
}
