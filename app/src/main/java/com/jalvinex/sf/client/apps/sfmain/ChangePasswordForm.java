package com.jalvinex.sf.client.apps.sfmain;

import com.jalvinex.sf.client.common.validator.SfValidatorForm;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

/**
 * Form bean for changing the password of the logged in user: the old password, the new one and
 * its confirmation.
 *
 * @see ChangePasswordAction
 */
public class ChangePasswordForm extends SfValidatorForm {

    private static final long serialVersionUID = 2813416795528380431L;

    private String mOldPassword;
    private String mNewPassword;
    private String mConfirmNewPassword;

    public String getOldPassword() {
        return mOldPassword;
    }

    public void setOldPassword(String oldPassword) {
        mOldPassword = oldPassword;
    }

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
     * Clears the three password fields.
     */
    @Override
    public void reset(ActionMapping actionMapping, HttpServletRequest httpServletRequest) {
        super.reset(actionMapping, httpServletRequest);
        setOldPassword(null);
        setNewPassword(null);
        setConfirmNewPassword(null);
    }
}
